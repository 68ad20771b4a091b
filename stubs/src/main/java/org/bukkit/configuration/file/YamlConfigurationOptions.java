// Stand-in for the Paper API: the save options of a YAML configuration (copy defaults, header comment).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;
    private String header;

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    boolean isCopyDefaults() {
        return copyDefaults;
    }

    String getHeader() {
        return header;
    }
}
