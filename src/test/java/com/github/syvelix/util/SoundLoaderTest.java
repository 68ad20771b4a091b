/*
 * Tests that the sound played by the give command comes from sound.yml after a reload, written
 * either as a section with sound, volume and pitch or as a plain name. It also tests that
 * general.use-sounds and gui-sounds.enabled can each silence it. The give helper captures standard
 * output while dispatching, so the first test can read the sound line printed when it plays.
 * Sounds a player hears accumulate on that player across gives.
 */
package com.github.syvelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syvelix.PluginTestBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class SoundLoaderTest extends PluginTestBase {

    /** Gives the player an admin scroll (plays interceptions.command-give); what the server printed meanwhile. */
    private String give(Player target) {
        // Keeps the real stdout so the finally block can restore it even when the dispatch
        // assertion fails; otherwise later output would stay captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything printed reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            assertTrue(server.dispatch(server.console(), "enchantrestrict give " + target.getName() + " mending 1"));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void soundFileOverridesBySectionAndByPlainNameAfterReload() throws IOException {
        Player tim = server.addPlayer("Tim");
        String text = Files.readString(dataFile("sound.yml").toPath());
        // replace only acts if sound.yml holds this exact block (ENTITY_ITEM_PICKUP, 0.6, 1.5);
        // with no match the file stays the same and the check after the reload fails.
        writeFile("sound.yml", text.replace("sound: ENTITY_ITEM_PICKUP\n    volume: 0.6\n    pitch: 1.5",
                "sound: BLOCK_NOTE_BLOCK_BASS\n    volume: 0.25\n    pitch: 2.0"));
        server.dispatch(server.console(), "enchantrestrict reload");
        assertTrue(give(tim).contains("sound BLOCK_NOTE_BLOCK_BASS volume 0.25 pitch 2.0"));

        // A lowercase plain name; BLOCK_CHEST_OPEN being played shows it is read ignoring case.
        writeFile("sound.yml", "interceptions:\n  command-give: block_chest_open\n");
        server.dispatch(server.console(), "enchantrestrict reload");
        give(tim);
        // Both gives are recorded in order: the section override from the first reload, then the
        // plain name.
        assertEquals(List.of(Sound.BLOCK_NOTE_BLOCK_BASS, Sound.BLOCK_CHEST_OPEN), tim.getPlayedSounds());
    }

    @Test
    void useSoundsAndGuiSoundsSwitchesSilenceSounds() {
        Player tim = server.addPlayer("Tim");
        // The config is changed in memory without a reload, and the next give reads it at once.
        plugin.getConfig().set("general.use-sounds", false);
        give(tim);
        plugin.getConfig().set("general.use-sounds", true);
        plugin.getConfig().set("gui-sounds.enabled", false);
        give(tim);
        // Neither give plays anything: the first has use-sounds off, the second has gui-sounds
        // off.
        assertEquals(List.of(), tim.getPlayedSounds());
        plugin.getConfig().set("gui-sounds.enabled", true);
        give(tim);
        // Only the third give plays, using the default ENTITY_ITEM_PICKUP from sound.yml.
        assertEquals(List.of(Sound.ENTITY_ITEM_PICKUP), tim.getPlayedSounds());
    }
}
