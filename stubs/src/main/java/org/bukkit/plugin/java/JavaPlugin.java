// Stand-in for Bukkit's JavaPlugin: its data folder, config.yml, logger and declared commands.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    public String name;
    public File dataFolder;
    public Map<String, PluginCommand> commands = new HashMap<>();
    public boolean enabled;
    private ConfigurationSection config;
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            Bukkit.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
        }
    };

    public void onEnable() {}
    public void onDisable() {}
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /**
     * Null until saveDefaultConfig or reloadConfig runs, unlike Bukkit, which loads config.yml on
     * the first call.
     */
    public ConfigurationSection getConfig() { return config; }

    public void saveDefaultConfig() {
        try {
            dataFolder.mkdirs();
            Files.copy(getClass().getResourceAsStream("/config.yml"), dataFolder.toPath().resolve("config.yml"));
        } catch (IOException e) {
            // The file is there already: an admin's config.yml stays.
        }
        reloadConfig();
    }

    public void reloadConfig() {
        try {
            config = new ConfigurationSection(new Yaml().load(Files.readString(dataFolder.toPath().resolve("config.yml"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
