package org.bukkit.entity;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's player, as a sender of commands.
 */
public interface Player extends CommandSender
{
    public String getName();

    public boolean hasPermission(String permission);
}
