/*
 * Tests the public API from the outside: a custom filter registered through getAPI, and the four
 * cancellable events as seen by another listener. The helpers fire a one-offer mending table
 * preparation and a trade selection at a librarian holding one mending trade. They then read back
 * what the plugin changed, or whether it cancelled the event. The asserts rely on mending being
 * blocked on both the table and trades when a test starts.
 */
package com.github.syvelix.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.junit.jupiter.api.Test;

import com.github.syvelix.PluginTestBase;
import com.github.syvelix.api.event.EnchantRestrictEvent;
import com.github.syvelix.api.event.EnchantRestrictPreRemoveEvent;
import com.github.syvelix.api.event.EnchantmentRemovalEvent;
import com.github.syvelix.api.event.VillagerTradeRestrictEvent;

class SyveLixAPITest extends PluginTestBase {

    /**
     * Builds a trade whose result is a book storing mending level 1; 12 is the recipe's maximum
     * uses.
     */
    private static MerchantRecipe mendingTrade() {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        // The third argument, true, lets the enchantment be stored whatever level limits apply.
        meta.addStoredEnchant(Enchantment.MENDING, 1, true);
        book.setItemMeta(meta);
        return new MerchantRecipe(book, 12);
    }

    private EnchantmentOffer[] prepare(Player player, ItemStack item) {
        // The array itself is handed to the event and then returned, so the caller sees whatever
        // the plugin wrote into its slot.
        EnchantmentOffer[] offers = {new EnchantmentOffer(Enchantment.MENDING, 1, 10)};
        server.fire(new PrepareItemEnchantEvent(player, item, offers));
        return offers;
    }

    private boolean selectCancelled(Player player) {
        Villager villager = server.spawnVillager(server.getDefaultWorld(), Villager.Profession.LIBRARIAN);
        villager.setRecipes(List.of(mendingTrade()));
        // The view ties the villager's merchant inventory to the player, so the plugin can tell
        // who selected the trade.
        InventoryView view = new InventoryView(new MerchantInventory(villager, "Villager"), player.getInventory(), player);
        // Index 0 selects the only recipe set above; the result is whether the plugin cancelled
        // that selection.
        return server.fire(new TradeSelectEvent(view, 0)).isCancelled();
    }

    @Test
    void customFilterExemptsItsPlayer() {
        Player exempt = server.addPlayer("Exempt");
        Player other = server.addPlayer("Other");
        // The filter returns true only for the exempt player with mending. As the asserts below
        // show, that exempts the player from the block at both the table and the villager.
        plugin.getAPI().registerCustomFilter(UUID.randomUUID(), (p, e) -> p == exempt && e == Enchantment.MENDING);

        assertEquals(Enchantment.MENDING, prepare(exempt, new ItemStack(Material.BOOK))[0].getEnchantment());
        EnchantmentOffer blocked = prepare(other, new ItemStack(Material.BOOK))[0];
        // A blocked offer may be cleared to null or replaced with another enchantment; either
        // outcome passes.
        assertTrue(blocked == null || blocked.getEnchantment() != Enchantment.MENDING);

        assertFalse(selectCancelled(exempt));
        assertTrue(selectCancelled(other));
    }

    /**
     * Public and static so the event system can call its handlers. It records each API event in
     * the order it is fired.
     */
    public static class Catcher implements Listener {
        final List<Object> events = new ArrayList<>();

        @EventHandler
        public void on(EnchantRestrictEvent e) {
            // Skips the whole-table event, whose restricted enchantment is null, so only the
            // per-enchantment event is recorded.
            if (e.getRestrictedEnchantment() != null) events.add(e);
        }

        @EventHandler
        public void on(VillagerTradeRestrictEvent e) {
            events.add(e);
        }

        @EventHandler
        public void on(EnchantRestrictPreRemoveEvent e) {
            events.add(e);
        }

        @EventHandler
        public void on(EnchantmentRemovalEvent e) {
            events.add(e);
        }
    }

    @Test
    void apiEventsReachOtherListeners() {
        Catcher catcher = new Catcher();
        Bukkit.getPluginManager().registerEvents(catcher, plugin);
        Player player = server.addPlayer("Target");
        ItemStack book = new ItemStack(Material.BOOK);
        prepare(player, book);
        Villager villager = server.spawnVillager(server.getDefaultWorld(), Villager.Profession.LIBRARIAN);
        MerchantRecipe recipe = mendingTrade();
        server.fire(new VillagerAcquireTradeEvent(villager, recipe));
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.MENDING, 1);
        player.getInventory().setItem(0, sword);
        // Re-reads slot 0, so the assertSame checks below compare against the object the inventory
        // holds.
        sword = player.getInventory().getItem(0);
        // Running clear as the console produces the pre-remove and removal events for the sword.
        server.dispatch(server.console(), "enchantrestrict clear Target mending");

        // Expects exactly four events in order: table, trade, pre-remove, removal. The message
        // shows the whole list if the count differs.
        assertEquals(4, catcher.events.size(), catcher.events.toString());
        EnchantRestrictEvent table = (EnchantRestrictEvent) catcher.events.get(0);
        assertSame(player, table.getPlayer());
        assertSame(book, table.getItem());
        assertEquals(Enchantment.MENDING, table.getRestrictedEnchantment());
        VillagerTradeRestrictEvent trade = (VillagerTradeRestrictEvent) catcher.events.get(1);
        assertSame(villager, trade.getVillager());
        assertSame(recipe, trade.getRecipe());
        assertEquals(Enchantment.MENDING, trade.getRestrictedEnchantment());
        EnchantRestrictPreRemoveEvent pre = (EnchantRestrictPreRemoveEvent) catcher.events.get(2);
        assertSame(player, pre.getPlayer());
        assertSame(sword, pre.getItem());
        assertEquals(Enchantment.MENDING, pre.getEnchantment());
        EnchantmentRemovalEvent removal = (EnchantmentRemovalEvent) catcher.events.get(3);
        assertSame(player, removal.getPlayer());
        assertSame(sword, removal.getItem());
        assertEquals(Enchantment.MENDING, removal.getEnchantment());
        assertEquals(1, removal.getLevel());
    }
}
