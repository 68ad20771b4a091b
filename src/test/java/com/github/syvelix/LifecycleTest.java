/*
 * Checks what enabling and disabling the plugin leave behind, on the fresh server that
 * PluginTestBase starts for each test. It covers the data files, the join and trade log lines, the
 * command, the placeholder, the startup messages and the open file handles. logged matches log
 * lines by substring, and isOpen inspects this process's open descriptors.
 */
package com.github.syvelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import me.clip.placeholderapi.PlaceholderAPI;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableWritesTheDataFiles() {
        assertTrue(plugin.isEnabled());
        // logs.txt and database.db exist only if FileLogger and DatabaseManager opened them during
        // enable.
        for (String name : new String[] {"config.yml", "sound.yml", "messages_en.yml", "messages_ru.yml", "database.db", "logs.txt"}) {
            assertTrue(dataFile(name).exists(), name);
        }
    }

    @Test
    void enableRegistersListenersCommandAndHookAndLogsChecksAndBanner() {
        server.addPlayer("Ann");
        assertTrue(logged("[JoinListener] Player joined: Ann"));
        assertTrue(logged("PaperTradeEvent registered"));
        // Console messages are counted before the dispatch, so the next assert proves list
        // answered with at least one line.
        int before = server.console().getReceivedMessages().size();
        assertTrue(server.dispatch(server.console(), "enchantrestrict list"));
        assertTrue(server.console().getReceivedMessages().size() > before);
        // %enchantrestrict_status% resolves to Enabled even with no player, which shows the
        // placeholder expansion was registered.
        assertEquals("Enabled", PlaceholderAPI.setPlaceholders(null, "%enchantrestrict_status%"));
        // The stand-in reports 1.21.8, the inclusive lower bound of the certified range.
        assertTrue(server.console().getReceivedMessages().stream().anyMatch(m -> m.contains("is fully certified")));
        assertTrue(logged("SyveLix Core has been enabled!"));
    }

    @Test
    void disableClosesLogFileAndDatabase() throws IOException {
        // Both files must be held open while the plugin is enabled; the disable call below must
        // release both.
        assertTrue(isOpen(dataFile("logs.txt")) && isOpen(dataFile("database.db")));
        plugin.getServer().getPluginManager().disablePlugin(plugin);
        assertFalse(isOpen(dataFile("logs.txt")), "logs.txt");
        assertFalse(isOpen(dataFile("database.db")), "database.db");
        assertTrue(logged("SyveLix Core disabled. Filters unmounted."));
    }

    private boolean logged(String text) {
        return server.logLines().stream().anyMatch(line -> line.contains(text));
    }

    /** Whether this process holds the file open (Linux: a link in /proc/self/fd points to it). */
    private static boolean isOpen(File file) throws IOException {
        // The real path resolves any symbolic links in the temporary folder path, so it can equal
        // what a descriptor link points to.
        Path target = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (IOException e) {
                    // A descriptor can close between listing and reading; a read error then counts
                    // as no match.
                    return false;
                }
            });
        }
    }
}
