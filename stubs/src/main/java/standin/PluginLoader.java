// The stand-in server itself: creates plug-ins (from jars, the class path, or built in), initialises and registers them.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

final class PluginLoader {
    private final Server server;
    private final File pluginsFolder;
    private final List<String> logSink;

    /** logSink receives every line the plug-ins' loggers print (null: not kept). */
    PluginLoader(Server server, File pluginsFolder, List<String> logSink) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.logSink = logSink;
    }

    /** Constructs the plug-in, gives it its description, data folder, class loader and logger, and calls onLoad. */
    <T extends JavaPlugin> T create(Class<T> mainClass, PluginDescriptionFile description, boolean makeDataFolder)
            throws ReflectiveOperationException {
        File dataFolder = new File(pluginsFolder, description.getName());
        if (makeDataFolder) {
            dataFolder.mkdirs();
        }
        Constructor<T> constructor = mainClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        T plugin = constructor.newInstance();
        plugin.init(server, description, dataFolder, mainClass.getClassLoader(),
                ConsoleOutput.pluginLogger(description.getName(), logSink));
        server.getPluginManager().addPlugin(plugin);
        ConsoleOutput.serverLogger().info("Loading " + description.getName() + " v" + description.getVersion());
        plugin.onLoad();
        return plugin;
    }

    /** The PlaceholderAPI plug-in every stand-in server has. */
    PlaceholderAPIPlugin loadBuiltins() {
        try {
            PluginDescriptionFile description =
                    new PluginDescriptionFile(new StringReader(PlaceholderAPIPlugin.DESCRIPTION));
            return create(PlaceholderAPIPlugin.class, description, false);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create the built-in PlaceholderAPI", e);
        }
    }

    /** Loads a plug-in jar (its plugin.yml names the main class) with its own class loader under the server's. */
    JavaPlugin loadJar(File jar) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar.getName() + " has no plugin.yml");
            }
            try (Reader reader = new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8)) {
                description = new PluginDescriptionFile(reader);
            }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, PluginLoader.class.getClassLoader());
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException(description.getMain() + " does not extend JavaPlugin");
        }
        return create(main.asSubclass(JavaPlugin.class), description, true);
    }
}
