/*
 * Tests the update notices. With the check turned on, a failed lookup writes no log line, sends no
 * messages and leaves the checker unchecked. A newer tag is logged to the console and sent to
 * online ops, and to admins who join later, but not to plain players.
 */
package com.github.syvelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syvelix.PluginTestBase;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

/** The one test class that lets the update check run; with no network both lookups fail. */
class UpdateCheckerTest extends PluginTestBase {

    @Override
    protected String configBeforeStart() {
        // Only update-check is set, so the lookup is allowed to run when the plugin starts.
        return "general:\n  update-check: true\n";
    }

    @Test
    void failedLookupReportsNothing() {
        Player op = server.addPlayer("Opal");
        op.setOp(true);
        // Ticking past the scheduled start, then waiting for async work and ticking once more,
        // lets any result handed back to the main thread run before the assertions.
        server.tick(41);
        server.awaitAsync();
        server.tick(1);
        assertFalse(server.logLines().stream().anyMatch(l -> l.contains("A new version of SyveLix is available")));
        assertFalse(plugin.getUpdateChecker().isChecked());
        assertEquals(0, op.getReceivedMessages().size());

        Player admin = admin("Ada");
        server.fire(new PlayerJoinEvent(admin, ""));
        // Five ticks covers join-delay-ticks, whose bundled value is 5, so a delayed notice would
        // already have arrived.
        server.tick(5);
        assertEquals(0, admin.getReceivedMessages().size());
    }

    @Test
    void newerVersionNotifiesConsoleOpsAndJoiningAdmins() throws Exception {
        Player op = server.addPlayer("Opal");
        op.setOp(true);
        Player plain = server.addPlayer("Plain");
        lookupFinds("v1.0.3");
        server.tick(1);
        assertTrue(server.logLines().stream().anyMatch(l -> l.contains("A new version of SyveLix is available")));
        String notice = strip(String.join("\n", op.getReceivedMessages()));
        // The notice keeps the tag as found, with its leading v, next to the current version
        // 1.0.2.
        assertTrue(notice.contains("Current Version: 1.0.2 | Latest Version: v1.0.3"), notice);
        // Plain is not an op, so the notice sent to ops does not reach that player.
        assertEquals(0, plain.getReceivedMessages().size());

        // An admin joining now gets the update lines, after join-delay-ticks.
        Player admin = admin("Ada");
        server.fire(new PlayerJoinEvent(admin, ""));
        server.tick(5);
        assertTrue(strip(String.join("\n", admin.getReceivedMessages())).contains("Latest Version: v1.0.3"));
    }
}
