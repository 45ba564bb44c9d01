/*
 * Holds one redeemed grant: which player received which group, when, and when it ends, both times
 * in epoch milliseconds. readFromConfig and writeToConfig convert it to and from a YAML section
 * whose children are group, timeUsage, timeExpired and player.
 */
package calsalio.net.emeralddonation;

import org.bukkit.configuration.file.YamlConfiguration;

public class TimedCode
{
    private String group;
    private long timeUsage;
    private long timeExpired;
    private String player;

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public long getTimeUsage()
    {
        return timeUsage;
    }

    public void setTimeUsage(long timeUsage)
    {
        this.timeUsage = timeUsage;
    }

    public long getTimeExpired()
    {
        return timeExpired;
    }

    public void setTimeExpired(long timeExpired)
    {
        this.timeExpired = timeExpired;
    }

    public String getPlayer()
    {
        return player;
    }

    public void setPlayer(String player)
    {
        this.player = player;
    }

    public static TimedCode readFromConfig(YamlConfiguration config, String key)
    {
        // Missing children read as null strings and 0 times, so an incomplete section gives a
        // grant that is already expired.
        TimedCode tc = new TimedCode();
        tc.group = config.getString(String.format("%s.group", key));
        tc.timeUsage = config.getLong(String.format("%s.timeUsage", key));
        tc.timeExpired = config.getLong(String.format("%s.timeExpired", key));
        tc.player = config.getString(String.format("%s.player", key));
        return tc;
    }
    
    /**
     * The caller chooses the section key; EmeraldDonation passes list positions, so keys are
     * renumbered on every save.
     */
    public static void writeToConfig(YamlConfiguration config, TimedCode tc, String key)
    {
        config.set(String.format("%s.group", key), tc.group);
        config.set(String.format("%s.timeUsage", key), tc.timeUsage);
        config.set(String.format("%s.timeExpired", key), tc.timeExpired);
        config.set(String.format("%s.player", key), tc.player);
    }
}
