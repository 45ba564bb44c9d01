package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

/**
 * Stand-in for Bukkit's base class of a plugin: the server gives it its data folder and the
 * commands of its plugin.yml, then enables it.
 */
public abstract class JavaPlugin implements CommandExecutor
{
    private File dataFolder;
    private Map<String, PluginCommand> commands;

    public final void init(File dataFolder, Map<String, PluginCommand> commands)
    {
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    public void onEnable()
    {
    }

    public File getDataFolder()
    {
        return dataFolder;
    }

    public PluginCommand getCommand(String name)
    {
        return commands.get(name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        return false;
    }
}
