/*
 * Checks that the plugin's PlaceholderAPI placeholders follow the settings as console commands
 * change them. It covers the status texts, the blocked-enchantment counts and an unknown
 * placeholder name.
 */
package com.github.syvelix.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.github.syvelix.PluginTestBase;

import me.clip.placeholderapi.PlaceholderAPI;

class PlaceholderAPIHookTest extends PluginTestBase {

    private String parse(Player player, String name) {
        // Each name is wrapped as %enchantrestrict_<name>% and resolved for the player.
        return PlaceholderAPI.setPlaceholders(player, "%enchantrestrict_" + name + "%");
    }

    @Test
    void placeholdersFollowTheSettings() {
        Player player = server.addPlayer("Viewer");
        assertEquals("Enabled", parse(player, "status"));
        server.dispatch(server.console(), "enchantrestrict add table sharpness");
        // The total is the sum of both lists: 2 table entries after adding sharpness plus 1 trade
        // entry gives 3.
        assertEquals("3", parse(player, "blocked_count"));
        assertEquals("2", parse(player, "table_blocked_count"));
        assertEquals("1", parse(player, "trade_blocked_count"));

        server.dispatch(server.console(), "enchantrestrict toggle trade");
        // "Partially Enabled" means one feature is on, and "Disabled" means both are off.
        assertEquals("Partially Enabled", parse(player, "status"));
        assertEquals("Enabled", parse(player, "table_status"));
        assertEquals("Disabled", parse(player, "trade_status"));
        server.dispatch(server.console(), "enchantrestrict toggle table");
        assertEquals("Disabled", parse(player, "status"));
        assertEquals("Disabled", parse(player, "table_status"));

        // An unknown name is left as the literal placeholder text.
        assertEquals("%enchantrestrict_nothing%", parse(player, "nothing"));
    }
}
