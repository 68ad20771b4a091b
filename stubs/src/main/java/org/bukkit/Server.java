// Stand-in for the Paper API: the running server: plug-ins, scheduler, online players, worlds, console and commands.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.TickScheduler;

public final class Server {
    private final PluginManager pluginManager = new PluginManager(this);
    private final TickScheduler scheduler = new TickScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public TickScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player player : players) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return online;
    }

    /** The online player with exactly this name, else one whose name matches ignoring case, else null. */
    public Player getPlayer(String name) {
        Collection<Player> online = getOnlinePlayers();
        for (Player player : online) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        for (Player player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void addPlayer(Player player) {
        players.add(player);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public void addWorld(World world) {
        worlds.add(world);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, size, title);
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "standin-1.0.0 (MC: 1.21.8)";
    }

    public String getBukkitVersion() {
        return "1.21.8-R0.1-SNAPSHOT";
    }

    /**
     * Always false here, where Paper reports the server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    /**
     * Runs "label arg1 arg2..." (a leading "/" is dropped) as the sender: the plug-in command with that
     * name or alias, also written "plugin:label". Returns false and tells the sender when there is none.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        int colon = label.indexOf(':');
        command.execute(sender, colon >= 0 ? label.substring(colon + 1) : label, args);
        return true;
    }

    private PluginCommand findCommand(String label) {
        if (label.isEmpty()) {
            return null;
        }
        int colon = label.indexOf(':');
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            if (colon >= 0) {
                if (plugin.getName().equalsIgnoreCase(label.substring(0, colon))) {
                    return plugin.getCommand(label.substring(colon + 1));
                }
            } else {
                PluginCommand command = plugin.getCommand(label);
                if (command != null) {
                    return command;
                }
            }
        }
        return null;
    }
}
