// Stand-in for the Paper API: a section of a configuration, nested keys in insertion (file) order, "a.b.c" paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    /** Creates a root section. */
    protected ConfigurationSection() {
        this.root = null;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private ConfigurationSection root() {
        return root == null ? this : root;
    }

    private String absolute(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }

    /** The value at the path among the values set here, ignoring defaults. */
    private Object own(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                return null;
            }
            section = (ConfigurationSection) child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    /** The default for an absolute path; a root with defaults overrides this. */
    protected Object getDefault(String absolutePath) {
        return null;
    }

    /** The value at the path, or the root's default for it, or null. */
    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : root().getDefault(absolute(path));
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.collectKeys(key + ".", true, keys);
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** True only when the value was set here (defaults do not count). */
    public boolean isSet(String path) {
        return own(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection section ? section : null;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return isScalar(value) ? String.valueOf(value) : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** The list at the path with its scalar items as strings; an empty list when absent. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (isScalar(item)) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. Maps become sections. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(root(), section.absolute(parts[i]));
                section.values.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.values.remove(last);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection(root(), section.absolute(last));
            child.putAll(map);
            section.values.put(last, child);
        } else if (value instanceof ConfigurationSection other) {
            ConfigurationSection child = new ConfigurationSection(root(), section.absolute(last));
            child.putAll(other.toMap());
            section.values.put(last, child);
        } else {
            section.values.put(last, value);
        }
    }

    /** Adds every entry of a map (nested maps become sections), keys as strings, in the map's order. */
    protected void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection child = new ConfigurationSection(root(), absolute(key));
                child.putAll(nested);
                values.put(key, child);
            } else if (value != null) {
                values.put(key, value);
            }
        }
    }

    /** This section as nested maps, in key order. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            map.put(entry.getKey(), value instanceof ConfigurationSection child ? child.toMap() : value);
        }
        return map;
    }

    /** Removes every value set here. */
    protected void clear() {
        values.clear();
    }
}
