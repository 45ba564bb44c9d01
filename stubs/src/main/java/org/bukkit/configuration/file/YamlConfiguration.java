/*
 * Load turns a file into string-keyed nested maps, turning syntax errors and a non-map top level
 * into InvalidConfigurationException.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for Bukkit's YAML configuration; SnakeYAML reads and writes the UTF-8 files.
 */
public class YamlConfiguration extends FileConfiguration
{
    @Override
    public void load(File file) throws IOException, InvalidConfigurationException
    {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            Object data = new Yaml().load(reader);
            if (data != null && !(data instanceof Map))
                throw new InvalidConfigurationException(file + " is not a map");
            map = data == null ? new LinkedHashMap<>() : withStringKeys((Map<?, ?>) data);
        } catch (YAMLException e)
        {
            throw new InvalidConfigurationException(e.toString());
        }
    }

    @Override
    public void save(File file) throws IOException
    {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Unlike Bukkit's save, this one does not create missing parent folders, so the folder
        // must already exist.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            new Yaml(options).dump(map, writer);
        }
    }

    // Section keys are strings, even those that YAML reads as numbers.
    private static Map<String, Object> withStringKeys(Map<?, ?> data)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : data.entrySet())
        {
            Object value = e.getValue();
            result.put(String.valueOf(e.getKey()), value instanceof Map ? withStringKeys((Map<?, ?>) value) : value);
        }
        return result;
    }
}
