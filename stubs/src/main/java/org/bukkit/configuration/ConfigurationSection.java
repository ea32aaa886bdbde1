// Stand-in for Bukkit's ConfigurationSection: parsed YAML, read by dotted paths.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, ?> values;

    public ConfigurationSection(Map<String, ?> values) { this.values = values; }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(key) : null;
        }
        return value;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return Objects.toString(get(path), def); }
    public int getInt(String path, int def) { return (int) getLong(path, def); }
    public long getLong(String path, long def) { return get(path) instanceof Number number ? number.longValue() : def; }
    /**
     * deep is ignored and only top-level keys are returned, unlike Bukkit, where true also lists
     * nested paths.
     */
    public Set<String> getKeys(boolean deep) { return values.keySet(); }
    public List<String> getStringList(String path) { return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(); }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map map ? new ConfigurationSection(map) : null; }
}
