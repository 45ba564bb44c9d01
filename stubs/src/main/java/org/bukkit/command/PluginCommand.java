package org.bukkit.command;

/**
 * Stand-in for Bukkit's command declared in a plugin's plugin.yml, run by the executor that the
 * plugin sets.
 */
public class PluginCommand extends Command
{
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, CommandExecutor executor)
    {
        super(name, usage);
        this.executor = executor;
    }

    public void setExecutor(CommandExecutor executor)
    {
        this.executor = executor;
    }

    public CommandExecutor getExecutor()
    {
        return executor;
    }
}
