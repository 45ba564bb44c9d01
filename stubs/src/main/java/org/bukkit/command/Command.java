package org.bukkit.command;

/**
 * Stand-in for Bukkit's command: its name and the usage line that plugin.yml gives it.
 */
public class Command
{
    private final String name;
    private final String usage;

    public Command(String name, String usage)
    {
        this.name = name;
        this.usage = usage;
    }

    public String getName()
    {
        return name;
    }

    public String getUsage()
    {
        return usage;
    }
}
