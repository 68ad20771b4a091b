// Stand-in for the Paper API: the base class of a plug-in: config.yml, bundled resources, data folder, logger, commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Bukkit's JavaPlugin constructor throws unless the class came from a plug-in class loader, but
 * this stub's constructor accepts any class loader and all setup happens afterwards in init.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private final List<PluginCommand> commands = new ArrayList<>();
    private FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /** Called by the server's loader once, right after construction. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           ClassLoader classLoader, Logger logger) {
        if (this.server != null) {
            throw new IllegalStateException("Plug-in already initialised");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
        for (Map.Entry<String, PluginDescriptionFile.CommandInfo> entry : description.getCommands().entrySet()) {
            PluginDescriptionFile.CommandInfo info = entry.getValue();
            commands.add(new PluginCommand(info.name(), info.usage(), info.aliases(), this));
        }
    }

    /** Called by the plug-in manager: runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    /** The command declared in plugin.yml under this name or alias (any case), else null. */
    public PluginCommand getCommand(String name) {
        // Only the commands in this plug-in's own plugin.yml are searched, whereas Bukkit asks the
        // server and also accepts the "plugin:command" form.
        String wanted = name.toLowerCase(Locale.ROOT);
        for (PluginCommand command : commands) {
            if (command.getName().equalsIgnoreCase(wanted)) {
                return command;
            }
        }
        for (PluginCommand command : commands) {
            for (String alias : command.getAliases()) {
                if (alias.equalsIgnoreCase(wanted)) {
                    return command;
                }
            }
        }
        return null;
    }

    /** config.yml of the data folder, read on first use (empty when there is none). */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Bukkit's reloadConfig also sets the config.yml bundled in the jar as defaults, while
        // this stub reads only the data folder's file.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    /** A bundled resource from the plug-in's class loader, or null. */
    public InputStream getResource(String filename) {
        URL url = classLoader.getResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled resource into the data folder; an existing file is kept unless replace is true. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + getName());
            }
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile
                        + " because " + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }
}
