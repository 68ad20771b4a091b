package com.github.syvelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syvelix.PluginTestBase;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;

/** The one test that lets the update check run; with no network it ends in the simulated "1.0.3". */
class UpdateCheckerTest extends PluginTestBase {

    @Override
    protected String configBeforeStart() {
        return "general:\n  update-check: true\n";
    }

    @Test
    void failedLookupFallsBackAndNotifiesConsoleOpsAndJoiningAdmins() {
        Player op = server.addPlayer("Opal");
        op.setOp(true);
        Player plain = server.addPlayer("Plain");
        server.tick(41);
        server.awaitAsync();
        server.tick(1);
        assertTrue(server.logLines().stream().anyMatch(l -> l.contains("A new version of SyveLix is available")));
        String notice = strip(String.join("\n", op.getReceivedMessages()));
        assertTrue(notice.contains("Current Version: 1.0.2 | Latest Version: 1.0.3"), notice);
        assertEquals(0, plain.getReceivedMessages().size());

        // An admin joining now gets the update lines, after join-delay-ticks.
        Player admin = server.addPlayer("Ada");
        admin.addPermission("syvelix.admin");
        server.fire(new PlayerJoinEvent(admin, ""));
        server.tick(5);
        assertTrue(strip(String.join("\n", admin.getReceivedMessages())).contains("Latest Version: 1.0.3"));
    }
}
