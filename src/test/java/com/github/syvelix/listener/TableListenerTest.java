/*
 * Tests how the enchanting table is restricted by firing prepare, enchant, craft and place events
 * against the live plugin config. Each test sets config paths first and then checks how the plugin
 * changed the event. The checks cover hidden or swapped offers, pruned or wiped enchantment
 * results, and refused crafting or placing. They also cover bypass permissions, per-world lists
 * and the plugin's own restrict event.
 */
package com.github.syvelix.listener;

import static org.bukkit.enchantments.Enchantment.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.syvelix.PluginTestBase;
import com.github.syvelix.api.event.EnchantRestrictEvent;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;

class TableListenerTest extends PluginTestBase {

    /**
     * One fishing rod is shared, so the free replacement has to fit rod enchantments.
     */
    private final ItemStack rod = new ItemStack(Material.FISHING_ROD);

    private EnchantmentOffer[] prepare(Player p, Enchantment... enchantments) {
        EnchantmentOffer[] offers = new EnchantmentOffer[enchantments.length];
        // Every offer costs 9 and offer i has level 7 + i. The listener edits the array in place,
        // and a slot set to null means that offer is hidden.
        for (int i = 0; i < offers.length; i++) offers[i] = new EnchantmentOffer(enchantments[i], 9, 7 + i);
        server.fire(new PrepareItemEnchantEvent(p, rod, offers));
        return offers;
    }

    private Map<Enchantment, Integer> enchant(Player p, Map<Enchantment, Integer> roll) {
        // Returns the enchantments left after the listener has pruned or replaced the roll.
        return server.fire(new EnchantItemEvent(p, rod, roll, 30)).getEnchantsToAdd();
    }

    private void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    @Test
    void blockedOfferReplacedByFreeCompatibleEnchantmentOrHidden() {
        Player p = server.addPlayer("Alex");
        set("enchantment-table.blocked-enchantments", List.of("minecraft:mending", "lure"));
        // Rod enchantments: luck_of_the_sea and unbreaking are offered, lure is blocked.
        EnchantmentOffer[] offers = prepare(p, LUCK_OF_THE_SEA, UNBREAKING, MENDING);
        // The swapped offer has level 1 and keeps the original cost of 9.
        assertEquals(VANISHING_CURSE, offers[2].getEnchantment());
        assertEquals(1, offers[2].getEnchantmentLevel());
        assertEquals(9, offers[2].getCost());
        assertEquals(LUCK_OF_THE_SEA, offers[0].getEnchantment());

        set("enchantment-table.blocked-enchantments", List.of("mending", "lure", "vanishing_curse"));
        // Once vanishing_curse is blocked too, no free rod enchantment is left, so the offer is
        // hidden.
        assertNull(prepare(p, LUCK_OF_THE_SEA, UNBREAKING, MENDING)[2]);
    }

    @Test
    void hiddenWithoutReplacementUnlessBypassed() {
        set("enchantment-table.replace-with-free", false);
        Player p = server.addPlayer("Alex");
        // Replacement is off, so a blocked offer just disappears unless bypassed.
        assertNull(prepare(p, MENDING)[0]);
        // Both the per-enchantment bypass and the table-wide bypass let mending through.
        p.addPermission("syvelix.bypass.table.mending");
        assertEquals(MENDING, prepare(p, MENDING)[0].getEnchantment());
        p.removePermission("syvelix.bypass.table.mending");
        p.addPermission("syvelix.bypass.table");
        assertEquals(MENDING, prepare(p, MENDING)[0].getEnchantment());

        set("general.bypass-table", false);
        assertNull(prepare(p, MENDING)[0]);
        set("general.bypass-table", true);
        set("general.enable-permissions", false);
        assertNull(prepare(p, MENDING)[0]);
    }

    @Test
    void worldListReplacesGlobalList() {
        set("enchantment-table.replace-with-free", false);
        Player p = server.addPlayer("Alex");
        p.setWorld(server.addWorld("nether"));
        set("worlds.nether.enchantment-table.blocked-enchantments", List.of());
        assertEquals(MENDING, prepare(p, MENDING)[0].getEnchantment());
        set("worlds.nether.enchantment-table.blocked-enchantments", List.of("lure"));
        assertNull(prepare(p, LURE)[0]);
    }

    @Test
    void cancelledRestrictEventKeepsThatEnchantment() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(EnchantRestrictEvent e) {
                // Cancelling the event only for mending spares it, while lure is still hidden and
                // dropped from the roll.
                e.setCancelled(e.getRestrictedEnchantment() == MENDING);
            }
        }, plugin);
        set("enchantment-table.replace-with-free", false);
        set("enchantment-table.blocked-enchantments", List.of("mending", "lure"));
        Player p = server.addPlayer("Alex");
        EnchantmentOffer[] offers = prepare(p, MENDING, LURE);
        assertEquals(MENDING, offers[0].getEnchantment());
        assertNull(offers[1]);
        assertEquals(Map.of(MENDING, 1), enchant(p, Map.of(MENDING, 1, LURE, 2)));
    }

    @Test
    void enchantReplacesBlockedEnchantment() {
        set("enchantment-table.blocked-enchantments", List.of("mending", "lure"));
        Player p = server.addPlayer("Alex");
        // Mending level 4 becomes vanishing curse level 1, and the other entries keep their
        // levels.
        assertEquals(Map.of(LUCK_OF_THE_SEA, 2, UNBREAKING, 3, VANISHING_CURSE, 1),
                enchant(p, Map.of(LUCK_OF_THE_SEA, 2, UNBREAKING, 3, MENDING, 4)));
        assertTrue(p.getPlayedSounds().contains(Sound.ENTITY_EXPERIENCE_ORB_PICKUP));
    }

    @Test
    void enchantRemovesBlockedOrWipesRollByClean() throws Exception {
        set("enchantment-table.replace-with-free", false);
        Player p = server.addPlayer("Alex");
        // With replacement off, the default action drops only mending. The player is told which
        // enchantment went, hears the anvil sound, and one TABLE_REMOVED_ENCHANT row is recorded.
        assertEquals(Map.of(LURE, 2), enchant(p, Map.of(LURE, 2, MENDING, 1)));
        assertTrue(lastMessage(p).contains("Mending"));
        assertTrue(p.getPlayedSounds().contains(Sound.BLOCK_ANVIL_LAND));
        assertEquals(1, rows("TABLE_REMOVED_ENCHANT"));

        set("enchantment-table.blocked-action", "REPLACE_BY_CLEAN");
        // REPLACE_BY_CLEAN empties the whole roll when any part of it is blocked.
        assertTrue(enchant(p, Map.of(LURE, 2, MENDING, 1)).isEmpty());
        assertTrue(p.getPlayedSounds().contains(Sound.ENTITY_ITEM_BREAK));
        assertTrue(lastMessage(p).contains("wiped"));
        assertEquals(1, rows("TABLE_WIPED_BY_CLEAN"));
    }

    @Test
    void craftingAndPlacingTablesRefusedWhenBlocked() {
        Player p = server.addPlayer("Alex");
        Recipe recipe = new ShapedRecipe(new NamespacedKey(plugin, "table"), new ItemStack(Material.ENCHANTING_TABLE));
        Block table = new Block(Material.ENCHANTING_TABLE);
        // Both actions are allowed until block-craft-and-place is turned on.
        assertFalse(server.fire(new CraftItemEvent(recipe, p)).isCancelled());
        assertFalse(server.fire(new BlockPlaceEvent(table, p)).isCancelled());

        set("enchantment-table.block-craft-and-place", true);
        assertTrue(server.fire(new CraftItemEvent(recipe, p)).isCancelled());
        assertTrue(lastMessage(p).contains("Crafting"));
        assertTrue(server.fire(new BlockPlaceEvent(table, p)).isCancelled());
        assertTrue(lastMessage(p).contains("Placing"));

        // The craft bypass lifts only the crafting ban. Placing needs its own permission.
        p.addPermission("syvelix.bypass.table.craft");
        assertFalse(server.fire(new CraftItemEvent(recipe, p)).isCancelled());
        assertTrue(server.fire(new BlockPlaceEvent(table, p)).isCancelled());
        p.addPermission("syvelix.bypass.table.place");
        assertFalse(server.fire(new BlockPlaceEvent(table, p)).isCancelled());
    }
}
