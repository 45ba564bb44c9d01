/*
 * Each call reloads the permissions file into a fresh configuration; addGroup and removeGroup
 * first drop the group, add it back at the end when adding, create the folder and save the whole
 * file.
 */
package ru.tehkode.permissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for a PermissionsEx user: its groups, under users.<name>.group in the permissions file,
 * which each change reads and saves.
 */
public class PermissionUser
{
    private final String path;
    private final File file;

    public PermissionUser(String name, File file)
    {
        this.path = String.format("users.%s.group", name);
        this.file = file;
    }

    public boolean inGroup(String group)
    {
        return groups(new YamlConfiguration()).contains(group);
    }

    public void addGroup(String group)
    {
        change(group, true);
    }

    public void removeGroup(String group)
    {
        change(group, false);
    }

    private void change(String group, boolean add)
    {
        YamlConfiguration config = new YamlConfiguration();
        List<String> groups = groups(config);
        groups.remove(group);
        if (add)
            groups.add(group);
        config.set(path, groups);
        file.getParentFile().mkdirs();
        try
        {
            config.save(file);
        } catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // Loads the permissions file into the config and returns the user's groups.
    private List<String> groups(YamlConfiguration config)
    {
        List<String> groups = new ArrayList<>();
        try
        {
            if (file.exists())
                config.load(file);
        } catch (IOException | InvalidConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
        Object list = config.get(path);
        if (list instanceof List)
            for (Object g : (List<?>) list)
                groups.add(String.valueOf(g));
        return groups;
    }
}
