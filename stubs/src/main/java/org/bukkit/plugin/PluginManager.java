// Stand-in for the Paper API: keeps the plug-ins, registers their @EventHandler methods and dispatches events by priority.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.ConsoleOutput;

/**
 * Unlike Bukkit, where PluginManager is an interface, this stub is a concrete class, and each
 * event goes to every registered handler whose parameter type the event is an instance of, not
 * through a HandlerList declared on the event class.
 */
public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled, long order) {
    }

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private long registrations;

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Adds a loaded (not yet enabled) plug-in. */
    public void addPlugin(JavaPlugin plugin) {
        if (getPlugin(plugin.getName()) != null) {
            throw new IllegalArgumentException("A plug-in named " + plugin.getName() + " is already loaded");
        }
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    /** Every loaded plug-in, in load order. */
    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins);
    }

    /** Enables the plug-in; when onEnable throws, the error is logged and the plug-in disabled again. */
    public void enablePlugin(JavaPlugin plugin) {
        // Neither this nor disablePlugin fires PluginEnableEvent or PluginDisableEvent, which
        // Bukkit's plug-in loader calls when it enables or disables a plug-in.
        if (plugin.isEnabled()) {
            return;
        }
        ConsoleOutput.serverLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            ConsoleOutput.serverLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getName() + " v" + plugin.getDescription().getVersion(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in: onDisable, then its handlers and scheduled tasks are dropped. */
    public void disablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            ConsoleOutput.serverLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                ConsoleOutput.serverLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getName(), t);
            }
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, while this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            synchronized (this) {
                handlers.add(new Handler(plugin, listener, method, params[0], annotation.priority(),
                        annotation.ignoreCancelled(), registrations++));
            }
        }
    }

    /** Runs every matching handler, LOWEST to MONITOR; handler errors are logged and dispatch goes on. */
    public void callEvent(Event event) {
        // This stub makes no thread check, unlike Bukkit, which throws IllegalStateException when
        // a synchronous event is fired off the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventType().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(Handler::priority).thenComparingLong(Handler::order));
        for (Handler handler : matching) {
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                ConsoleOutput.serverLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getName() + " v" + handler.plugin().getDescription().getVersion(),
                        e.getCause());
            } catch (IllegalAccessException e) {
                ConsoleOutput.serverLogger().log(Level.SEVERE, "Could not call handler " + handler.method(), e);
            }
        }
    }
}
