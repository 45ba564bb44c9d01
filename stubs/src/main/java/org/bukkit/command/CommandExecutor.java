package org.bukkit.command;

/**
 * Stand-in for Bukkit's command executor; false sends the sender the command's usage.
 */
public interface CommandExecutor
{
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
