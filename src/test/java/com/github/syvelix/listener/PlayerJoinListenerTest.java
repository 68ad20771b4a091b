/*
 * Checks the update notice shown on join: it goes only to holders of the admin permission, and
 * only after a delay in ticks.
 */
package com.github.syvelix.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syvelix.PluginTestBase;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

class PlayerJoinListenerTest extends PluginTestBase {

    @Test
    void adminGetsNoUpdateLinesAfterJoinDelayAndOthersNothing() throws Exception {
        // The version lookup is set up to return 1.0.2, so the admin is told the plugin is up to
        // date.
        lookupFinds("1.0.2");
        Player admin = server.addPlayer("Ada");
        admin.addPermission("syvelix.admin");
        Player plain = server.addPlayer("Bob");
        server.fire(new PlayerJoinEvent(admin, ""));
        // Nothing arrives after 4 ticks, and the lines arrive on the 5th.
        server.tick(4);
        assertEquals(0, admin.getReceivedMessages().size());
        server.tick(1);
        String lines = strip(String.join("\n", admin.getReceivedMessages()));
        assertTrue(lines.contains("SyveLix is up to date! (v1.0.2)"), lines);
        // Even after 20 more ticks, the player without the permission has received nothing.
        server.tick(20);
        assertEquals(0, plain.getReceivedMessages().size());
    }
}
