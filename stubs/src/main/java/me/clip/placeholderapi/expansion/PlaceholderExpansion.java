// Stand-in for PlaceholderAPI: an expansion answering %identifier_params% placeholders, added by register().
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    /** The value for the params part of a placeholder, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds this expansion to the server's PlaceholderAPI; false if it is not installed or the identifier is taken. */
    public boolean register() {
        if (Bukkit.getServer() == null
                || !(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi)) {
            return false;
        }
        return papi.registerExpansion(this);
    }
}
