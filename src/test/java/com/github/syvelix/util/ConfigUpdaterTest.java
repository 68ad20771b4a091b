/*
 * Tests that ConfigUpdater merges the bundled config.yml into the one on disk. The user's values
 * and comments are kept, missing keys are added with their bundled comments under the parent they
 * belong to, and missing sections are appended once. The configBeforeStart override gives the
 * starting file, and the first test reads the merged result through the plugin's config and the
 * file text. The other tests overwrite that file through merge, which calls ConfigUpdater.update
 * directly. They then check the returned text, or reload it as YAML and check paths.
 */
package com.github.syvelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.syvelix.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigUpdaterTest extends PluginTestBase {

    @Override
    protected String configBeforeStart() {
        // The starting file has values the tests can tell apart from added ones (ru, HIGH_PRICE, a
        // two-item list) and two comments of its own. It leaves out update-notifier, gui-sounds
        // and gui-effects, so their presence later can only come from the merge.
        return "# My own notes: keep this line\ngeneral:\n  language: ru\n  update-check: false\n  use-sounds: false\n\n"
                + "# table rules (mine)\nenchantment-table:\n  enabled: false\n  blocked-enchantments:\n"
                + "    - minecraft:fortune\n    - minecraft:silk_touch\n\n"
                + "villager-trades:\n  blocked-enchantments: []\n  action: HIGH_PRICE\n";
    }

    /**
     * Writes the text as config.yml, merges the bundled file into it and returns what ended up on
     * disk; reading after update makes the assertions see the written result, not the input.
     */
    private String merge(String disk) throws IOException {
        writeFile("config.yml", disk);
        ConfigUpdater.update(plugin, "config.yml", dataFile("config.yml"));
        return Files.readString(dataFile("config.yml").toPath());
    }

    @Test
    void firstStartAddsMissingKeysWithCommentsAndKeepsOwnValues() throws IOException {
        assertEquals("ru", plugin.getConfig().getString("general.language"));
        assertFalse(plugin.getConfig().getBoolean("enchantment-table.enabled", true));
        assertEquals(List.of("minecraft:fortune", "minecraft:silk_touch"), plugin.getConfig().getStringList("enchantment-table.blocked-enchantments"));
        assertEquals("HIGH_PRICE", plugin.getConfig().getString("villager-trades.action"));
        // join-delay-ticks is absent from the starting file, so reading 5 instead of the fallback
        // 0 shows the key was added.
        assertEquals(5, plugin.getConfig().getInt("update-notifier.join-delay-ticks", 0));
        String text = Files.readString(dataFile("config.yml").toPath());
        // startsWith proves the user's own first comment still opens the file and nothing added
        // was put ahead of it.
        assertTrue(text.startsWith("# My own notes: keep this line\ngeneral:\n"), text);
        // The two-space indent on both lines shows an added key carries its bundled comment at the
        // key's own depth.
        assertTrue(text.contains("  # Prefix of the update notices sent on join (MiniMessage)\n  prefix:"), text);
        assertTrue(text.contains("# table rules (mine)\nenchantment-table:"), text);
        assertTrue(text.contains("# Sounds of the admin panel and of blocked actions\ngui-sounds:"), text);
        assertTrue(text.contains("# Update notices shown to admins when they join\nupdate-notifier:"), text);
        assertTrue(text.contains("# Admin panel effects\ngui-effects:"), text);
        // Comparing all comment lines with the distinct ones catches a comment written twice, such
        // as a bundled comment added again next to one already on disk.
        List<String> comments = text.lines().filter(line -> line.trim().startsWith("#")).toList();
        assertEquals(comments.size(), comments.stream().distinct().count(), text);
    }

    @Test
    void nestedKeyFollowsTheParentsIndentationOnDisk() throws IOException {
        // villager-trades uses four-space indentation here and blacklist-by-profession holds only
        // farmer. The added librarian key must therefore go six spaces in; written at the wrong
        // depth it would become villager-trades.librarian, which the check against that path
        // rejects.
        merge("general:\n  update-check: false\nvillager-trades:\n    enabled: true\n    blocked-enchantments: []\n"
                + "    action: HIGH_PRICE\n    replacement-strategy: RANDOM_COMPATIBLE\n"
                + "    specific-default-replacement: 'minecraft:unbreaking'\n    high-price-multiplier: 4\n"
                + "    purpur-lobotomize-cache: true\n    blacklist-by-profession:\n      farmer: []\n");
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertTrue(disk.isList("villager-trades.blacklist-by-profession.librarian"));
        assertTrue(disk.isList("villager-trades.blacklist-by-profession.farmer"));
        assertFalse(disk.contains("villager-trades.librarian"));
        assertEquals("HIGH_PRICE", disk.getString("villager-trades.action"));
    }

    @Test
    void perWorldSectionOfTheSameNameKeepsItsOwnKeys() throws IOException {
        // worlds.world_nether.villager-trades has the same name as the top-level section. The
        // bundled action (REPLACE) must be added only to the top-level one, not to the per-world
        // copy.
        merge("worlds:\n  world_nether:\n    villager-trades:\n      blocked-enchantments: []\n"
                + "general:\n  update-check: false\nvillager-trades:\n  enabled: true\n");
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals("REPLACE", disk.getString("villager-trades.action"));
        assertFalse(disk.contains("worlds.world_nether.villager-trades.action"));
    }

    @Test
    void missingSectionsAreAppendedWholeOnceAndMissingChildrenJoinTheirParent() throws IOException {
        // command-aliases comes before general here, and general lacks use-sounds, so both
        // placement of missing children and appending of missing sections are exercised.
        String text = merge("command-aliases:\n  rl: reload\ngeneral:\n  update-check: false\n");
        int general = text.indexOf("\ngeneral:");
        // The missing menu child joins command-aliases, which stands before general, instead of
        // being added at the end of the file.
        assertTrue(text.indexOf("  menu: gui") < general, text);
        assertTrue(text.indexOf("  use-sounds: true") > general, text);
        // update-notifier is missing entirely, so it is appended whole after the existing
        // sections, past the use-sounds line added to general.
        assertTrue(text.indexOf("\nupdate-notifier:") > text.indexOf("  use-sounds: true"), text);
        // Splitting on a text that occurs once gives two parts, so length minus one counts
        // occurrences; 1 means the key was not added a second time.
        assertEquals(1, text.split("join-delay-ticks").length - 1, text);
        // The alternation matches command-aliases at the start of the text or after a newline, so
        // a duplicated top-level header would count 2.
        assertEquals(1, text.split("\ncommand-aliases:|^command-aliases:").length - 1, text);
    }

    @Test
    void plainValueWhereTheBundledFileHasASectionKeepsTheMergeGoing() throws IOException {
        // interceptions.command-give is written as a plain name. The merge must still add the
        // missing events.MENU_CLOSE.sound and keep that plain value unchanged.
        writeFile("sound.yml", "interceptions:\n  command-give: BLOCK_CHEST_OPEN\n");
        // The reload command is what merges sound.yml here; the assertions read the file it
        // leaves.
        server.dispatch(server.console(), "enchantrestrict reload");
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(dataFile("sound.yml"));
        assertTrue(disk.contains("events.MENU_CLOSE.sound"));
        assertEquals("BLOCK_CHEST_OPEN", disk.getString("interceptions.command-give"));
    }
}
