/*
 * Sells permission groups through single-use codes: admins mint codes with /ed add, players redeem
 * them with /ed redeem, and the PermissionsEx group is added then and removed once its days run
 * out. Unredeemed codes live in codeList and active grants in timedCodeList; both are loaded from
 * YAML at enable, rewritten whole to code.yml and tcode.yml after each change, and shared by the
 * command handlers and the Checker task. onEnable writes the default config before reading it and
 * loads both lists before the command and timer start. Each redemption is also appended to
 * donators.txt.
 */
package calsalio.net.emeralddonation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class EmeraldDonation extends JavaPlugin
{
    /**
     * Codes minted but not yet redeemed; redeeming removes a code, so each key works once.
     */
    private List<Code>       codeList       = new ArrayList<>();
    /**
     * Grants with an expiry; a group the player already held on their own gets no entry, so
     * Checker never removes it.
     */
    private List<TimedCode>  timedCodeList  = new ArrayList<>();

    /**
     * Defaults: msg0 no permission, msg1 command done, msg2 code redeemed, msg3 unknown code;
     * config.yml can override them.
     */
    private String msg0 = "У вас нет прав на использование данной команды.";
    private String msg1 = "Данная команда успешно выполнена.";
    private String msg2 = "Ваш код успешно активирован.";
    private String msg3 = "Такого кода нет.";
    
    private static final String CONFIG_NAME         = "config.yml"; 
    private static final String CODE_FILE_NAME      = "code.yml"; 
    private static final String TCODE_FILE_NAME     = "tcode.yml"; 
    
    @Override
    public void onEnable()
    {
        this.writeConfig();
        this.readConfig();
        
        this.readCodeList();
        this.readTimedCodeList();
        
        this.getCommand("ed").setExecutor(this);
        
        // Delay and period are both 600 ticks, 30 seconds at the normal 20 ticks per second; a
        // sync task runs on the main server thread, the same thread as commands, so the shared
        // lists are not touched concurrently.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Checker(), 
                                                        20 * 30, 20 * 30);
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        String cmd = command.getName();
        
        if (!(cmd.equals("ed") )) { return false; }
        
        Player p = null;
        
        if (sender instanceof Player) { p = (Player)sender; }
        
        // Console and command blocks get false, which makes Bukkit print the command's usage.
        if (p == null) { return false; }
        
        // With no arguments the help is shown and the method goes on to the final return true.
        if (args.length == 0) { this.onCommandHelp(p); }
        
        if (args.length > 0 && args[0].equals("help")) { return this.onCommandHelp(p); }
        
        if (args.length > 1 && args[0].equals("list")) { return this.onCommandList(p, args[1]); }
        
        // A non-numeric count or time is answered with the usage line.
        if (args.length > 3 && args[0].equals("add"))
        {
            try
            {
                return this.onCommandGenerate(p, Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
            } catch (NumberFormatException e)
            {
                return false;
            }
        }
        
        if (args.length > 1 && args[0].equals("redeem")) { return this.onCommandRedeem(p, args[1]); }
        
        // Unmatched or too-short subcommands end here with true, so nothing more is printed.
        return true;
    }
    
    private boolean onCommandHelp(Player p)
    {
        if (!(p.hasPermission("emeralddonation.user")  || p.hasPermission("emeralddonation.admin")))
        {
            p.sendMessage(msg0);
            return false;
        }
        p.sendMessage("§b§l+++ +++ §aEmeraldDonation v 1.0 §b§l+++ +++");
        p.sendMessage("§e/ed redeem <код> §4- §6Активировать донат код");
        p.sendMessage("§e/ed list <группа> §4- §6Просмотреть лист кодов");
        p.sendMessage("§e/ed add <количество> <группа> <время> §4- §6добавить код услуги");
        p.sendMessage("§b§l=============================================");
        return true;
    }
    
    private boolean onCommandList(Player p,
                                  String group)
    {
         // Only admins may list; keys are sent one per message, and an unknown group prints
         // nothing.
         if (!p.hasPermission("emeralddonation.admin"))
        {
            p.sendMessage(msg0);
            return false;
        }
        List<Code> codes = this.getByGroup(group);
        for (Code c : codes)
            p.sendMessage(c.getKey());
        return true;
    }
    
    private boolean onCommandGenerate(Player p,
                                      int count,
                                      String group,
                                      int time)
    {
        if (!p.hasPermission("emeralddonation.admin"))
        {
            p.sendMessage(msg0);
            return false;
        }
        
        // A count of zero or less adds no codes but still saves the file and reports success; time
        // is a number of days.
        for (int i = 0; i < count; i++)
        {
            Code c = new Code(group, time);
            codeList.add(c);
        }
        this.writeCodeList();
        p.sendMessage(msg1);
        return true;
    }
    
    private boolean onCommandRedeem(Player p,
                                      String key)
    {
        if (!(p.hasPermission("emeralddonation.user") || p.hasPermission("emeralddonation.admin")))
        {
            p.sendMessage(msg0);
            return false;
        }

        // Matching is exact and case-sensitive, so a key typed in lowercase is not found, since
        // keys are uppercase hex.
        Code code = this.getByKey(key);
        if (code == null)
        {
            p.sendMessage(msg3);
            return true;
        }
        
        PermissionUser  pu = PermissionsEx.getUser(p);
        // A group held before with no grant for it is the player's own, so this code sets no expiry.
        boolean owned = pu.inGroup(code.getGroup()) && !this.hasGrant(p.getName(), code.getGroup(), Long.MIN_VALUE);
        // The owned check has to come first: after addGroup, inGroup would report the group as
        // held.
        pu.addGroup(code.getGroup());
        // The removal reaches disk only at writeCodeList below.
        codeList.remove(code);

        TimedCode tc = new TimedCode();
        long now = Calendar.getInstance().getTimeInMillis();
        tc.setTimeUsage(now);
        tc.setGroup(code.getGroup());
        // Days become milliseconds in long arithmetic because of 1000L; e.g. 30 days adds 30 ×
        // 86,400,000 = 2,592,000,000 ms, more than an int holds.
        tc.setTimeExpired(now + code.getCountDay() * 1000L * 24 * 60 * 60);
        tc.setPlayer(p.getName());
        
        // For an owned group no grant is kept, yet the code is still consumed and logged.
        if (!owned) { timedCodeList.add(tc); }
        p.sendMessage(msg2);
        
        // Each log line records player name, group, the local redemption timestamp and the number
        // of days.
        this.appendLogString(String.format("name:%s|group:%s|%s|time:%d", 
                                           p.getName(), code.getGroup(),
                                           new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), code.getCountDay()));
        this.writeCodeList();
        this.writeTimedCodeList();
        
        return true;
    }
    
    private void readConfig()
    {
        File f = new File(this.getDataFolder(), CONFIG_NAME);
        FileConfiguration config = new YamlConfiguration();
        
        try
        {
            // A failed load leaves the config empty, so the getString calls below keep the
            // defaults.
            config.load(f);
        } catch (IOException | InvalidConfigurationException e)
        {
            System.out.println(e.toString());
        }
        
        // '&' in the config becomes '§', the colour-code sign the client reads, so admins can
        // write colours as &a and the like.
        msg0 = config.getString("msg0", msg0).replace("&", "§");
        msg1 = config.getString("msg1", msg1).replace("&", "§");
        msg2 = config.getString("msg2", msg2).replace("&", "§");
        msg3 = config.getString("msg3", msg3).replace("&", "§");
    }
    
    private void writeConfig()
    {
        File f = new File(this.getDataFolder(), CONFIG_NAME);
        // Only a missing file is written, so admin edits survive restarts; § is stored as & to
        // make editing easier.
        if (!f.exists())
        {
            // Creates the plugin data folder on first start; the code and log files are written
            // into it too.
            f.getParentFile().mkdirs();

            YamlConfiguration config = new YamlConfiguration();

            config.set("msg0", msg0.replace("§", "&"));
            config.set("msg1", msg1.replace("§", "&"));
            config.set("msg2", msg2.replace("§", "&"));
            config.set("msg3", msg3.replace("§", "&"));

            try
            {
                config.save(f);
            } catch (IOException ex)
            {
                System.out.println(ex.toString());
            }
        }
    }
    
    private void readCodeList()
    {
        File f = new File(this.getDataFolder(), CODE_FILE_NAME);
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            // A missing file is the normal first-start case: load throws, the error is printed and
            // the list stays empty.
            config.load(f);
        } catch (IOException | InvalidConfigurationException e)
        {
            System.out.println(e.toString());
            // A file that is there but cannot be read stops the start rather than being overwritten.
            if (f.exists()) { throw new IllegalStateException(e); }
        }
        // Each top-level key is a code key whose children hold group and countDay.
        for (String key : config.getKeys(false))
        {
            codeList.add(Code.readFromConfig(config, key));
        }
    }
    
    private void writeCodeList()
    {
        File f = new File(this.getDataFolder(), CODE_FILE_NAME);
        // A fresh config is filled from the list each time, so redeemed codes disappear from the
        // file.
        YamlConfiguration config = new YamlConfiguration();
        for (Code code : codeList)
        {
            Code.writeToConfig(config, code);
        }
        
        try
        {
            config.save(f);
        } catch (IOException ex)
        {
            System.out.println(ex.toString());
        }
    }
    
    private void readTimedCodeList()
    {
        File f = new File(this.getDataFolder(), TCODE_FILE_NAME);
        YamlConfiguration config = new YamlConfiguration();
        try
        {
            config.load(f);
        } catch (IOException | InvalidConfigurationException e)
        {
            System.out.println(e.toString());
            // Same rule as for code.yml: an existing file that fails to load aborts enable.
            if (f.exists()) { throw new IllegalStateException(e); }
        }
        for (String key : config.getKeys(false))
        {
            timedCodeList.add(TimedCode.readFromConfig(config, key));
        }
    }
    
    private void writeTimedCodeList()
    {
        File f = new File(this.getDataFolder(), TCODE_FILE_NAME);
        YamlConfiguration config = new YamlConfiguration();
        // Sections are numbered 0, 1, 2 in list order; numbers shift after removals, which does no
        // harm since readTimedCodeList keeps no key.
        int i = 0;
        for (TimedCode tcode : timedCodeList)
        {
            TimedCode.writeToConfig(config, tcode, Integer.toString(i));
            i++;
        }
        
        try
        {
            config.save(f);
        } catch (IOException ex)
        {
            System.out.println(ex.toString());
        }
    }
    
    private void appendLogString(String logString)
    {
        try {
            File f = new File(this.getDataFolder(), "donators.txt");
            // Opened in append mode, so earlier lines are kept; a write failure only prints a
            // stack trace and never reaches the player.
            BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
            writer.write(logString);
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private Code getByKey(String key)
    {
        for (Code code : this.codeList)
            if (code.getKey().equals(key))
                return code;
        return null;
    }
    
    private List<Code> getByGroup(String group)
    {
        List<Code> cList = new ArrayList<>();
        for (Code code : this.codeList)
            if (code.getGroup().equals(group))
                cList.add(code);
        return cList;
    }
    
    /**
     * Whether the player has a grant of the group that expires at or after the given time.
     */
    private boolean hasGrant(String player, String group, long after)
    {
        for (TimedCode tc : this.timedCodeList)
            if (Objects.equals(tc.getPlayer(), player) && Objects.equals(tc.getGroup(), group) && tc.getTimeExpired() >= after)
                return true;
        return false;
    }
    
    // Periodically removes groups whose redeemed time has run out.
    private class Checker implements Runnable
    {
        @Override
        public void run()
        {
            // Expired entries are collected first and removed after the loop, since removing from
            // timedCodeList while iterating it would throw ConcurrentModificationException.
            List<TimedCode> expired = new ArrayList<>();
            for (TimedCode tc : timedCodeList)
            {
                long now = Calendar.getInstance().getTimeInMillis();
                if (now > tc.getTimeExpired())
                {
                    // The group stays while another grant of it runs on.
                    if (!hasGrant(tc.getPlayer(), tc.getGroup(), now))
                    {
                        PermissionUser pu = PermissionsEx.getUser(tc.getPlayer());
                        pu.removeGroup(tc.getGroup());
                    }
                    expired.add(tc);
                }
            }
            for (TimedCode tc : expired)
                timedCodeList.remove(tc);
            
            // The file is rewritten on every run, even when nothing expired.
            writeTimedCodeList();
        }
    }
}
