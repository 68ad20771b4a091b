// Stand-in for PlaceholderAPI: the built-in "PlaceholderAPI" plug-in: expansion registry and the "papi parse" command.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    /** Its plugin.yml, as the server's loader reads it. */
    public static final String DESCRIPTION = "name: PlaceholderAPI\nversion: 1.0.0-standin\n"
            + "main: me.clip.placeholderapi.PlaceholderAPIPlugin\n"
            + "commands:\n  papi:\n    usage: \"Usage: /<command> parse <text>\"\n    aliases: [placeholderapi]\n";

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor((sender, command, label, args) -> {
            if (args.length < 2 || !args[0].equalsIgnoreCase("parse")) {
                return false;
            }
            // Everything after parse is the text, and the sender is the player. PlaceholderAPI's
            // own parse command takes a target player name (or me) before the text.
            String text = String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length));
            OfflinePlayer player = sender instanceof OfflinePlayer p ? p : null;
            sender.sendMessage(PlaceholderAPI.setPlaceholders(player, text));
            return true;
        });
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /** Adds the expansion under its identifier (lower case); false when that identifier is taken. */
    public boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        boolean added = expansions.putIfAbsent(id, expansion) == null;
        if (added) {
            getLogger().info("Successfully registered internal expansion: " + id + " [" + expansion.getVersion() + "]");
        }
        return added;
    }

    PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
