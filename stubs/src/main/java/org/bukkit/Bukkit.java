// Stand-in for the Paper API: static access to the one running server, as plug-ins and bStats use it.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    /** Installs the running server (null clears it). */
    public static void setServer(Server newServer) {
        // Replaces or clears any server already set. Bukkit's setServer throws once a server is
        // installed.
        server = newServer;
    }

    public static Server getServer() {
        return server;
    }

    private static Server server() {
        Server current = server;
        // With no server this throws IllegalStateException, where Bukkit's static calls fail with
        // a NullPointerException.
        if (current == null) {
            throw new IllegalStateException("No server is running");
        }
        return current;
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return server().getPlayer(name);
    }

    public static List<World> getWorlds() {
        return server().getWorlds();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server().createInventory(owner, size, title);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static String getBukkitVersion() {
        return server().getBukkitVersion();
    }

    public static String getVersion() {
        return server().getVersion();
    }

    public static String getName() {
        return server().getName();
    }

    public static boolean getOnlineMode() {
        return server().getOnlineMode();
    }
}
