package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import ru.tehkode.permissions.PermissionUser;

/**
 * Stand-in for the PermissionsEx plugin: users' groups kept in
 * plugins/PermissionsEx/permissions.yml under the server's folder.
 */
public class PermissionsEx
{
    public static PermissionUser getUser(Player player)
    {
        return getUser(player.getName());
    }

    public static PermissionUser getUser(String name)
    {
        return new PermissionUser(name, new File(Bukkit.getServer().folder, "plugins/PermissionsEx/permissions.yml"));
    }
}
