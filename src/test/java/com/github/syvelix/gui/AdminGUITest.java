/*
 * Tests the admin control panel by opening it with the "enchantrestrict gui" command and then
 * firing inventory clicks, chat messages and tab-complete events at the player. Each test checks
 * the effects: the open inventory and its holder, config values in memory and in the saved
 * config.yml, and the sounds and messages the player receives. The helpers share the plugin config
 * and the player's current view, so every test opens the panel first. Later clicks act on
 * whichever top inventory the player has open at that moment.
 */
package com.github.syvelix.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.github.syvelix.PluginTestBase;

class AdminGUITest extends PluginTestBase {

    /**
     * Slots that must hold a real item once the panel is fully drawn. drawn() returns false while
     * any of them is empty or still a glass pane, which is how a running opening animation is told
     * apart from a finished panel.
     */
    private static final int[] BUTTONS = {11, 13, 15, 20, 22, 24, 29, 33, 38, 40, 42};

    /**
     * The animation flag is set before the command runs, so the panel reads the value in force
     * when it opens. The player is made op before dispatching.
     */
    private Player open(String name, boolean animations) {
        plugin.getConfig().set("gui-effects.enable-animations", animations);
        Player player = server.addPlayer(name);
        player.setOp(true);
        server.dispatch(player, "enchantrestrict gui");
        return player;
    }

    private static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    private void click(Player player, int slot, ClickType type) {
        // Every click on a plugin menu must come back cancelled so no item can be taken out. A
        // click that is not cancelled fails the calling test at once.
        assertTrue(server.fire(new InventoryClickEvent(player.getOpenInventory(), slot, type)).isCancelled());
    }

    private static boolean drawn(Inventory inv) {
        for (int slot : BUTTONS) {
            ItemStack item = inv.getItem(slot);
            // Matching on the suffix covers a pane of any colour.
            if (item == null || item.getType().name().endsWith("GLASS_PANE")) return false;
        }
        return true;
    }

    private static Sound lastSound(Player player) {
        List<Sound> sounds = player.getPlayedSounds();
        // Throws if no sound was played yet, because get(-1) is out of range.
        return sounds.get(sounds.size() - 1);
    }

    private List<String> saved(String key) {
        // Reads config.yml again from the data folder rather than the live config, so a passing
        // check proves the change was written to disk.
        return YamlConfiguration.loadConfiguration(dataFile("config.yml")).getStringList(key);
    }

    @Test
    void guiOpensThePanelAnimatedOrAtOnce() {
        Player player = open("Opener", true);
        Inventory inv = top(player);
        assertInstanceOf(AdminMenuHolder.class, inv.getHolder());
        assertEquals(54, inv.getSize());
        String title = player.getOpenInventory().getTitle();
        // The title must carry a colour code and still read "Control Panel" once the codes are
        // stripped.
        assertTrue(title.contains("§") && strip(title).contains("Control Panel"), title);
        assertFalse(drawn(inv));
        // With animations on, the buttons are still missing after 5 ticks and complete on the 6th.
        server.tick(5);
        assertFalse(drawn(inv));
        server.tick(1);
        assertTrue(drawn(inv));

        assertTrue(drawn(top(open("Instant", false))));

        // The command only opens a panel for players, so the console gets a refusal as its last
        // message.
        server.dispatch(server.console(), "enchantrestrict gui");
        List<String> console = server.console().getReceivedMessages();
        assertTrue(console.get(console.size() - 1).contains("Only players"));
    }

    @Test
    void panelButtonsChangeAndSaveTheSettings() {
        Player player = open("Clicker", false);
        // Each entry is a two-digit slot, a space, then a config key: "11
        // enchantment-table.enabled" gives slot 11 and key "enchantment-table.enabled". The
        // substring offsets only work if every slot has two digits.
        String[] keys = {"11 enchantment-table.enabled", "15 general.bypass-table", "20 villager-trades.enabled",
                "24 general.bypass-villager", "29 enchantment-table.block-craft-and-place",
                "33 general.bypass-craft-place", "38 general.enable-permissions"};
        for (String entry : keys) {
            String key = entry.substring(3);
            boolean before = plugin.getConfig().getBoolean(key, false);
            click(player, Integer.parseInt(entry.substring(0, 2)), ClickType.LEFT);
            assertEquals(!before, plugin.getConfig().getBoolean(key, false), key);
            // The current value is passed as the file default, so a key missing from disk fails
            // the check instead of passing by accident.
            assertEquals(!before, YamlConfiguration.loadConfiguration(dataFile("config.yml")).getBoolean(key, before), key);
        }
        // Each click on slot 13 steps the table action one value further from the default config.
        // Two clicks give REPLACE_BY_CLEAN and then REMOVE.
        for (String action : new String[] {"REPLACE_BY_CLEAN", "REMOVE"}) {
            click(player, 13, ClickType.LEFT);
            assertEquals(action, plugin.getConfig().getString("enchantment-table.blocked-action"));
        }
        // Slot 22 cycles the villager action. Four clicks visit each value in turn and end on
        // REPLACE.
        for (String action : new String[] {"REMOVE_TRADE", "HIGH_PRICE", "CLEAR_BOOK", "REPLACE"}) {
            click(player, 22, ClickType.LEFT);
            assertEquals(action, plugin.getConfig().getString("villager-trades.action"));
        }
        assertInstanceOf(AdminMenuHolder.class, top(player).getHolder());
        // Slot 0 is not a button, so the click is still cancelled and plays the refusal sound.
        click(player, 0, ClickType.LEFT);
        assertEquals(Sound.ENTITY_VILLAGER_NO, lastSound(player));

        // Only the live config is changed here. The reload button at slot 42 loads the saved
        // REPLACE back and reports "reloaded".
        plugin.getConfig().set("villager-trades.action", "HIGH_PRICE");
        click(player, 42, ClickType.LEFT);
        assertEquals("REPLACE", plugin.getConfig().getString("villager-trades.action"));
        assertTrue(lastMessage(player).contains("reloaded"));

        click(player, 40, ClickType.LEFT);
        assertInstanceOf(EnchantmentListHolder.class, top(player).getHolder());
    }

    @Test
    void matrixTogglesBansAndPages() {
        Player player = open("Matrix", false);
        click(player, 40, ClickType.LEFT);
        Inventory matrix = top(player);
        // The first registered enchantment is expected at matrix slot 0.
        String key = Enchantment.values()[0].getKey().toString();
        for (int slot : new int[] {50, 48, 44}) {
            // Sounds are cleared before each click, so the check proves exactly one refusal sound
            // per click. The same inventory stays open and nothing is saved.
            player.getPlayedSounds().clear();
            click(player, slot, ClickType.LEFT);
            assertSame(matrix, top(player));
            assertEquals(List.of(Sound.ENTITY_VILLAGER_NO), player.getPlayedSounds());
        }
        assertEquals(List.of("minecraft:mending"), saved("enchantment-table.blocked-enchantments"));

        // Left click bans the enchantment for the table, saves it and turns its icon to orange
        // dye. Shift-left lifts that ban.
        click(player, 0, ClickType.LEFT);
        assertTrue(saved("enchantment-table.blocked-enchantments").contains(key));
        assertEquals(Material.ORANGE_DYE, top(player).getItem(0).getType());
        click(player, 0, ClickType.SHIFT_LEFT);
        assertFalse(plugin.getConfig().getStringList("enchantment-table.blocked-enchantments").contains(key));
        // Right click bans it for villager trades only. The saved table list is back to just
        // mending.
        click(player, 0, ClickType.RIGHT);
        assertTrue(saved("villager-trades.blocked-enchantments").contains(key));
        assertEquals(List.of("minecraft:mending"), saved("enchantment-table.blocked-enchantments"));

        // Slot 45 leads back to the control panel.
        click(player, 45, ClickType.LEFT);
        assertInstanceOf(AdminMenuHolder.class, top(player).getHolder());
    }

    private AsyncPlayerChatEvent chat(Player player, String text) {
        // The chat event is built as asynchronous, as real player chat is.
        return server.fire(new AsyncPlayerChatEvent(true, player, text));
    }

    /**
     * Returns the stripped name at slot 0 plus "-" when slot 1 is empty or "more" otherwise. For
     * example, "Sharpness,-" means the filter left a single entry.
     */
    private String firstTwo(Player player) {
        Inventory inv = top(player);
        assertInstanceOf(EnchantmentListHolder.class, inv.getHolder());
        ItemStack second = inv.getItem(1);
        return strip(inv.getItem(0).getItemMeta().getDisplayName()) + "," + (second == null ? "-" : "more");
    }

    @Test
    void searchFiltersTheMatrixFromChat() {
        Player player = open("Searcher", false);
        click(player, 40, ClickType.LEFT);
        // The search button closes the matrix and asks for a term in chat.
        click(player, 47, ClickType.LEFT);
        assertFalse(top(player).getHolder() instanceof EnchantmentListHolder);
        assertTrue(String.join("", player.getReceivedMessages()).contains("search term"));
        // The chat message is swallowed, but the matrix only reopens one tick later.
        assertTrue(chat(player, "sharp").isCancelled());
        assertFalse(top(player).getHolder() instanceof EnchantmentListHolder);
        server.tick(1);
        assertEquals("Sharpness,-", firstTwo(player));
        // Once the answer has been taken, ordinary chat is no longer intercepted.
        assertFalse(chat(player, "hello").isCancelled());

        click(player, 47, ClickType.LEFT);
        // "cancel" leaves the earlier filter in place, so Sharpness is still the only entry.
        assertTrue(chat(player, "cancel").isCancelled());
        server.tick(1);
        assertEquals("Sharpness,-", firstTwo(player));

        click(player, 47, ClickType.LEFT);
        // "Reset" works in any letter case and clears the filter, so the page fills again.
        chat(player, "Reset");
        server.tick(1);
        assertTrue(firstTwo(player).endsWith("more"));

        click(player, 47, ClickType.LEFT);
        // Matching ignores case, and "FIRE asp" finds Fire Aspect.
        chat(player, "FIRE asp");
        server.tick(1);
        assertEquals("Fire Aspect,-", firstTwo(player));
        // Right click on the search button clears the filter at once, with no chat step.
        click(player, 47, ClickType.RIGHT);
        assertTrue(firstTwo(player).endsWith("more"));
    }

    @Test
    void searchChatGetsTabCompletion() {
        Player player = open("Completer", false);
        // A player who is not waiting to search keeps the completions offered by the server.
        TabCompleteEvent idle = server.fire(new TabCompleteEvent(player, "c", List.of("x")));
        assertEquals(List.of("x"), idle.getCompletions());
        click(player, 40, ClickType.LEFT);
        click(player, 47, ClickType.LEFT);
        // While waiting for a search term, the prefix "C" matches without regard to case. The
        // answer words come first, then enchantment names.
        assertEquals(List.of("cancel", "clear", "channeling"),
                server.fire(new TabCompleteEvent(player, "C", List.of("x"))).getCompletions());
        // A buffer that starts with a slash is a command and is left alone.
        assertEquals(List.of("x"), server.fire(new TabCompleteEvent(player, "/c", List.of("x"))).getCompletions());
    }

    @Test
    void closingAMenuPlaysItsSoundAndDropsTheMetadata() {
        Player player = open("Closer", false);
        // Opening a plugin menu tags the player with metadata, and closing it plays the chest
        // sound and removes the tag.
        assertTrue(player.hasMetadata("syvelix_open_gui"));
        player.closeInventory();
        assertEquals(Sound.BLOCK_CHEST_CLOSE, lastSound(player));
        assertFalse(player.hasMetadata("syvelix_open_gui"));

        // An inventory the plugin does not own plays no sound when closed.
        player.openInventory(new Inventory(null, 9, "Chest"));
        player.getPlayedSounds().clear();
        player.closeInventory();
        assertTrue(player.getPlayedSounds().isEmpty());
    }
}
