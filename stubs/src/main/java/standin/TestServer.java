// The stand-in server itself: the test harness: a server on a temporary folder that loads a plug-in from the class path.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class TestServer implements AutoCloseable {
    private final File root;
    private final Server server = new Server();
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final PluginLoader loader;
    private final World defaultWorld = new World("world");

    private TestServer(File root) {
        this.root = root;
        this.loader = new PluginLoader(server, new File(root, "plugins"), logLines);
    }

    /** A server on root (root/plugins is the plugins folder) with the world "world" and PlaceholderAPI, installed in Bukkit. */
    public static TestServer create(File root) {
        // bStats refuses to run unrelocated unless told otherwise; tests load it unrelocated from the class path.
        if (System.getProperty("bstats.relocatecheck") == null) {
            System.setProperty("bstats.relocatecheck", "false");
        }
        TestServer test = new TestServer(root);
        new File(root, "plugins").mkdirs();
        Bukkit.setServer(test.server);
        test.server.addWorld(test.defaultWorld);
        test.server.getPluginManager().enablePlugin(test.loader.loadBuiltins());
        return test;
    }

    /** root/plugins/<pluginName>, created, so a test can put files there before loading. */
    public File dataFolder(String pluginName) {
        File folder = new File(new File(root, "plugins"), pluginName);
        folder.mkdirs();
        return folder;
    }

    /**
     * Loads and enables the plug-in: its plugin.yml is the one on mainClass's class loader whose main is
     * mainClass; a class without one gets a plain description named after the class.
     */
    public <T extends JavaPlugin> T load(Class<T> mainClass) {
        try {
            T plugin = loader.create(mainClass, describe(mainClass), true);
            server.getPluginManager().enablePlugin(plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load " + mainClass.getName(), e);
        }
    }

    private static PluginDescriptionFile describe(Class<?> mainClass) throws IOException {
        Enumeration<URL> urls = mainClass.getClassLoader().getResources("plugin.yml");
        while (urls.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                PluginDescriptionFile description = new PluginDescriptionFile(reader);
                if (description.getMain().equals(mainClass.getName())) {
                    return description;
                }
            }
        }
        return new PluginDescriptionFile(new StringReader("name: " + mainClass.getSimpleName()
                + "\nversion: '1.0'\nmain: " + mainClass.getName() + "\n"));
    }

    /** A new online player in the default world; PlayerJoinEvent is fired for it. */
    public Player addPlayer(String name) {
        Player player = new Player(name);
        player.setWorld(defaultWorld);
        player.setOnline(true);
        server.addPlayer(player);
        fire(new PlayerJoinEvent(player, ""));
        return player;
    }

    public World getDefaultWorld() {
        return defaultWorld;
    }

    public World addWorld(String name) {
        World world = new World(name);
        server.addWorld(world);
        return world;
    }

    public Villager spawnVillager(World world, Villager.Profession profession) {
        return new Villager(world, profession);
    }

    public ConsoleCommandSender console() {
        return server.getConsoleSender();
    }

    /** Runs the command line as the sender; false when no such command exists. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** Runs that many scheduler ticks on the calling thread. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
    }

    /** Waits until the async tasks already started (and those they start) have finished. */
    public void awaitAsync() {
        server.getScheduler().awaitAsync();
    }

    /** Every line the plug-ins' loggers printed so far, "[HH:mm:ss LEVEL]: [Name] message". */
    public List<String> logLines() {
        synchronized (logLines) {
            return new ArrayList<>(logLines);
        }
    }

    /** Disables the plug-ins (last loaded first), stops the scheduler and uninstalls the server from Bukkit. */
    @Override
    public void close() {
        List<JavaPlugin> plugins = new ArrayList<>(server.getPluginManager().getPlugins());
        Collections.reverse(plugins);
        for (JavaPlugin plugin : plugins) {
            server.getPluginManager().disablePlugin(plugin);
        }
        server.getScheduler().shutdown();
        if (Bukkit.getServer() == server) {
            Bukkit.setServer(null);
        }
    }
}
