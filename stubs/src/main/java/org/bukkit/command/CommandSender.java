package org.bukkit.command;

/**
 * Stand-in for Bukkit's command sender: whoever runs a command and is told its answers.
 */
public interface CommandSender
{
    public void sendMessage(String message);
}
