// Stand-in for the Paper API: a plug-in's plugin.yml (name, version, main class, commands).
package org.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    /** One command entry of plugin.yml. */
    public record CommandInfo(String name, String usage, List<String> aliases) {
    }

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, CommandInfo> commands;

    /** Parses plugin.yml text; name and main are required. */
    public PluginDescriptionFile(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text.toString());
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        this.name = string(map.get("name"));
        this.main = string(map.get("main"));
        // A missing name or main throws IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException.
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        String v = string(map.get("version"));
        // A missing version becomes an empty string here, whereas Bukkit rejects a plugin.yml
        // without one.
        this.version = v == null ? "" : v;
        Map<String, CommandInfo> cmds = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> declared) {
            for (Map.Entry<?, ?> entry : declared.entrySet()) {
                String cmdName = String.valueOf(entry.getKey());
                String usage = null;
                List<String> aliases = new ArrayList<>();
                if (entry.getValue() instanceof Map<?, ?> props) {
                    usage = string(props.get("usage"));
                    Object a = props.get("aliases");
                    if (a instanceof List<?> list) {
                        list.forEach(item -> aliases.add(String.valueOf(item)));
                    } else if (a != null) {
                        aliases.add(String.valueOf(a));
                    }
                }
                // Each command keeps only its name, usage and aliases, unlike Bukkit, whose
                // getCommands gives the full map of each command's properties.
                cmds.put(cmdName, new CommandInfo(cmdName, usage, aliases));
            }
        }
        this.commands = Collections.unmodifiableMap(cmds);
    }

    private static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, CommandInfo> getCommands() {
        return commands;
    }
}
