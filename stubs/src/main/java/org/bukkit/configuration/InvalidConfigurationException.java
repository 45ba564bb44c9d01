package org.bukkit.configuration;

/**
 * Stand-in for Bukkit's error for a configuration file that is not valid YAML or not a map.
 */
public class InvalidConfigurationException extends Exception
{
    public InvalidConfigurationException(String message)
    {
        super(message);
    }
}
