// The stand-in server itself: the console server: loads plugins/*.jar, ticks 20 times a second, runs console commands.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String END_OF_INPUT = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Logger log = ConsoleOutput.serverLogger();
        long started = System.nanoTime();
        File pluginsFolder = new File("plugins").getAbsoluteFile();
        pluginsFolder.mkdirs();
        log.info("Starting the stand-in server in " + pluginsFolder.getParentFile());

        Server server = new Server();
        Bukkit.setServer(server);
        server.addWorld(new World("world"));
        PluginLoader loader = new PluginLoader(server, pluginsFolder, null);
        List<JavaPlugin> plugins = new ArrayList<>();
        plugins.add(loader.loadBuiltins());
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    plugins.add(loader.loadJar(jar));
                } catch (Throwable t) {
                    log.log(Level.SEVERE, "Could not load plugins/" + jar.getName(), t);
                }
            }
        }
        for (JavaPlugin plugin : plugins) {
            server.getPluginManager().enablePlugin(plugin);
        }
        log.info(String.format("Done (%.3fs)! Type 'stop' to shut down.", (System.nanoTime() - started) / 1e9));

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Console input failed", e);
            }
            lines.add(END_OF_INPUT);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        boolean running = true;
        while (running) {
            String line;
            while (running && (line = lines.poll()) != null) {
                String command = line.trim();
                if (line.equals(END_OF_INPUT) || command.equals("stop") || command.equals("/stop")) {
                    running = false;
                } else if (!command.isEmpty()) {
                    try {
                        server.dispatchCommand(server.getConsoleSender(), command);
                    } catch (Throwable t) {
                        log.log(Level.SEVERE, "Console command failed: " + command, t);
                    }
                }
            }
            if (!running) {
                break;
            }
            server.getScheduler().tick();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else {
                nextTick = System.nanoTime();
            }
        }

        log.info("Stopping the server");
        List<JavaPlugin> loaded = new ArrayList<>(server.getPluginManager().getPlugins());
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded) {
            server.getPluginManager().disablePlugin(plugin);
        }
        server.getScheduler().shutdown();
        Bukkit.setServer(null);
        log.info("Server stopped.");
        System.exit(0);
    }
}
