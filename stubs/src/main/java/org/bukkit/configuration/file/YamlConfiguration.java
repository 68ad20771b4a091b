// Stand-in for the Paper API: a configuration read and written as YAML through SnakeYAML, keys kept in file order.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

import standin.ConsoleOutput;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
        super();
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setIndicatorIndent(2);
        dumper.setIndentWithIndicator(true);
        dumper.setWidth(Integer.MAX_VALUE);
        dumper.setAllowUnicode(true);
        LoaderOptions loader = new LoaderOptions();
        // SafeConstructor builds only plain YAML types, so a map with a "==" type key stays a
        // section here. Paper would turn such a map into a ConfigurationSerializable object.
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        if (options.isCopyDefaults()) {
            copyDefaults();
        }
        StringBuilder out = new StringBuilder();
        String header = options.getHeader();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> map = toMap();
        if (!map.isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml().dump(map, writer);
            out.append(writer);
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // Comments in the text are dropped here, while Paper keeps them by default and writes
            // them back on save.
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        clear();
        if (loaded != null) {
            putAll((Map<?, ?>) loaded);
        }
    }

    /** Reads the file; a missing file gives an empty configuration, an unreadable one is logged and empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // Nothing to read yet.
        } catch (IOException | InvalidConfigurationException e) {
            ConsoleOutput.serverLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Reads everything from the reader; bad YAML is logged and gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            ConsoleOutput.serverLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
