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
    private final String name;
    private final File file;

    public PermissionUser(String name, File file)
    {
        this.name = name;
        this.file = file;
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
        String path = String.format("users.%s.group", name);
        List<String> groups = new ArrayList<>();
        try
        {
            if (file.exists())
                config.load(file);
            if (config.get(path) instanceof List)
                for (Object g : (List<?>) config.get(path))
                    groups.add(String.valueOf(g));
            groups.remove(group);
            if (add)
                groups.add(group);
            config.set(path, groups);
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException | InvalidConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
