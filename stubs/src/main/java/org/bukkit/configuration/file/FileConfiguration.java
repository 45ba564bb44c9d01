/*
 * Keeps values in nested maps that get and set walk by dotted path, with load and save left to the
 * subclass.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;

/**
 * Stand-in for Bukkit's file configuration: values under dotted paths, each dot a nested section.
 */
public abstract class FileConfiguration
{
    protected Map<String, Object> map = new LinkedHashMap<>();

    public abstract void load(File file) throws IOException, InvalidConfigurationException;

    public abstract void save(File file) throws IOException;

    public Object get(String path)
    {
        Object value = map;
        for (String part : path.split("\\."))
            value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        return value;
    }

    public String getString(String path)
    {
        return getString(path, null);
    }

    public String getString(String path, String def)
    {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String path)
    {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value)
    {
        String[] parts = path.split("\\.");
        Map<String, Object> section = map;
        for (int i = 0; i < parts.length - 1; i++)
            section = (Map<String, Object>) section.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
        // Setting null keeps the key with a null value here, whereas Bukkit removes the entry.
        section.put(parts[parts.length - 1], value);
    }

    // Only the top-level keys: the plugin asks for no deeper ones.
    public Set<String> getKeys(boolean deep)
    {
        return map.keySet();
    }
}
