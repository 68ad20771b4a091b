// Stand-in for the Paper API: a configuration root that is read from and saved to a file, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
    private final Defaults defaults = new Defaults();

    private static final class Defaults extends ConfigurationSection {
    }

    protected FileConfiguration() {
        super();
    }

    /** Sets a value used where this configuration has none of its own. */
    public void addDefault(String path, Object value) {
        defaults.set(path, value);
    }

    @Override
    protected Object getDefault(String absolutePath) {
        return defaults.get(absolutePath);
    }

    /** Sets every default value this configuration lacks (sections are created as needed). */
    protected void copyDefaults() {
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key) && !isSet(key)) {
                set(key, defaults.get(key));
            }
        }
    }

    public abstract String saveToString();

    /** Replaces the content with the parsed text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
