/*
 * Loads plugins from their plugin.yml, routes each typed line to a command's executor as the
 * console or a named player, and advances the shared scheduler; unlike Bukkit, whose Server is an
 * interface, this is a class with its own console loop.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server: loads the plugins in plugins/, ticks 20 times a second and runs
 * the lines typed at its console between ticks, "op <player>", "<player> /<command> [args...]",
 * "<command> [args...]" for the console itself, or "stop".
 */
public class Server
{
    public final File folder;
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final CommandSender console;

    public Server(File folder, PrintStream out)
    {
        this.folder = folder;
        this.out = out;
        this.console = message -> out.println("[console] " + message);
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception
    {
        Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() ->
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try
            {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    lines.add(line);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true)
        {
            for (String line = lines.poll(); line != null; line = lines.poll())
            {
                if (line.trim().equals("stop"))
                    return;
                server.dispatch(line);
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    // Reads plugin.yml from the loader, creates the main class, gives it its folder and commands,
    // and enables it.
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception
    {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml"))
        {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        Map<String, PluginCommand> own = new HashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> e : declared.entrySet())
            own.put(e.getKey(), new PluginCommand(e.getKey(), (String) e.getValue().get("usage"), plugin));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Map<String, Object>> e : permissions.entrySet())
            if (Boolean.TRUE.equals(e.getValue().get("default")))
                defaultPermissions.add(e.getKey());
        plugin.init(new File(folder, "plugins/" + name), own);
        try
        {
            plugin.onEnable();
        } catch (RuntimeException e)
        {
            // A plugin that fails to enable stays disabled: its commands are not registered.
            e.printStackTrace(out);
            out.println("[server] Error occurred while enabling " + name);
            return;
        }
        commands.putAll(own);
        out.println("[server] Enabled " + name + " v" + description.get("version"));
    }

    public void tick(int ticks)
    {
        for (int i = 0; i < ticks; i++)
            scheduler.tick();
    }

    // Runs one console line.
    public void dispatch(String line)
    {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty())
            return;
        if (words.length == 2 && words[0].equals("op"))
        {
            operators.add(words[1]);
            out.println("[server] " + words[1] + " is now an operator");
            return;
        }
        CommandSender sender = console;
        if (words.length > 1 && words[1].startsWith("/"))
        {
            sender = player(words[0]);
            words = Arrays.copyOfRange(words, 1, words.length);
            words[0] = words[0].substring(1);
        }
        PluginCommand command = commands.get(words[0]);
        if (command == null)
        {
            sender.sendMessage("Unknown command.");
            return;
        }
        try
        {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
                sender.sendMessage(command.getUsage());
        } catch (RuntimeException e)
        {
            e.printStackTrace(out);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private Player player(String name)
    {
        return new Player()
        {
            @Override
            public void sendMessage(String message)
            {
                out.println("[to " + name + "] " + message);
            }

            @Override
            public String getName()
            {
                return name;
            }

            @Override
            public boolean hasPermission(String permission)
            {
                // An operator here holds every permission, and a plugin.yml default is honoured
                // only when it is true; Bukkit also applies the op, not op and false defaults, so
                // a permission defaulting to false is not given to an operator there.
                return operators.contains(name) || defaultPermissions.contains(permission);
            }
        };
    }
}
