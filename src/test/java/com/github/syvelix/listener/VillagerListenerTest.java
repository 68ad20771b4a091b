/*
 * Tests how villager trades that carry blocked enchantments are handled, using trades the villager
 * acquires and trades it already has. Trades are checked when acquired, when the villager is
 * interacted with, when its menu is opened or clicked, and after a settings change. Handled trades
 * get a flag in their result's data, which is how the tests see that a trade was processed and
 * that a price rises only once. Other tests cover trade selection, result-slot clicks and Paper
 * trade events, with bypass permissions and debug logging.
 */
package com.github.syvelix.listener;

import static org.bukkit.enchantments.Enchantment.*;
import static org.junit.jupiter.api.Assertions.*;

import com.github.syvelix.PluginTestBase;
import com.github.syvelix.api.event.VillagerTradeRestrictEvent;
import io.papermc.paper.event.player.PlayerTradeEvent;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class VillagerListenerTest extends PluginTestBase {

    private static ItemStack book(Enchantment e) {
        // Stores the enchantment at level 1. The true flag bypasses level limits.
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
        meta.addStoredEnchant(e, 1, true);
        book.setItemMeta(meta);
        return book;
    }

    private static MerchantRecipe trade(ItemStack result, int emeralds) {
        // The trade has 12 maximum uses and a single emerald ingredient of the given amount.
        MerchantRecipe recipe = new MerchantRecipe(result, 12);
        recipe.addIngredient(new ItemStack(Material.EMERALD, emeralds));
        return recipe;
    }

    private Villager villager(World world, Villager.Profession profession, MerchantRecipe... recipes) {
        Villager v = server.spawnVillager(world, profession);
        v.setRecipes(List.of(recipes));
        return v;
    }

    private Villager librarian(MerchantRecipe... recipes) {
        return villager(server.getDefaultWorld(), Villager.Profession.LIBRARIAN, recipes);
    }

    private VillagerAcquireTradeEvent acquire(Villager v, ItemStack result) {
        // The returned event shows whether the trade was cancelled or swapped for a new recipe.
        // Each acquired trade costs 20 emeralds.
        return server.fire(new VillagerAcquireTradeEvent(v, trade(result, 20)));
    }

    private boolean processed(MerchantRecipe recipe) {
        // The plugin marks handled trades with a BYTE under its "processed_trade" key on the
        // result's item meta.
        return recipe.getResult().getItemMeta().getPersistentDataContainer()
                .has(new NamespacedKey(plugin, "processed_trade"), PersistentDataType.BYTE);
    }

    private void set(String path, Object value) {
        plugin.getConfig().set(path, value);
    }

    /** A merchant view on a villager whose HIGH_PRICE trade still sells mending, selected into slot 2. */
    private InventoryView openBlockedTrade(Player p) {
        set("villager-trades.action", "HIGH_PRICE");
        // HIGH_PRICE leaves the mending book in the trade, so the blocked result can still be
        // selected. The true argument forces the merchant view open.
        InventoryView view = p.openMerchant(librarian(trade(book(MENDING), 5)), true);
        ((MerchantInventory) view.getTopInventory()).setSelectedRecipeIndex(0);
        return view;
    }

    @Test
    void acquiredBlockedTradeHandledByEachAction() {
        Villager v = librarian();
        MerchantRecipe replaced = acquire(v, book(MENDING)).getRecipe();
        // The default action swaps the book for Unbreaking III and marks the trade as processed.
        assertEquals(Map.of(UNBREAKING, 3), ((EnchantmentStorageMeta) replaced.getResult().getItemMeta()).getStoredEnchants());
        assertTrue(processed(replaced));

        set("villager-trades.action", "REMOVE_TRADE");
        assertTrue(acquire(v, book(MENDING)).isCancelled());
        set("villager-trades.action", "HIGH_PRICE");
        // HIGH_PRICE raises the 20-emerald price to 64. CLEAR_BOOK turns the result into a plain
        // book.
        assertEquals(64, acquire(v, book(MENDING)).getRecipe().getIngredients().get(0).getAmount());
        set("villager-trades.action", "CLEAR_BOOK");
        assertEquals(Material.BOOK, acquire(v, book(MENDING)).getRecipe().getResult().getType());
    }

    @Test
    void blockedEnchantmentFoundInShulkerBoxAndBundle() {
        set("villager-trades.action", "REMOVE_TRADE");
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta boxMeta = (BlockStateMeta) box.getItemMeta();
        Container container = (Container) boxMeta.getBlockState();
        // The blocked book is placed inside the shulker box's stored inventory, and the enchanted
        // sword goes inside the bundle. Both are refused, so nested contents are searched.
        container.getInventory().setItem(4, book(MENDING));
        boxMeta.setBlockState(container);
        box.setItemMeta(boxMeta);

        ItemStack sword = new ItemStack(Material.IRON_SWORD);
        sword.addUnsafeEnchantment(MENDING, 1);
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta bundleMeta = (BundleMeta) bundle.getItemMeta();
        bundleMeta.addItem(sword);
        bundle.setItemMeta(bundleMeta);

        Villager v = librarian();
        assertTrue(acquire(v, box).isCancelled());
        assertTrue(acquire(v, bundle).isCancelled());
    }

    @Test
    void professionAndWorldListsTakePrecedence() {
        set("villager-trades.action", "REMOVE_TRADE");
        set("villager-trades.blacklist-by-profession.librarian", List.of("sharpness"));
        assertTrue(acquire(librarian(), book(SHARPNESS)).isCancelled());
        Villager farmer = villager(server.getDefaultWorld(), Villager.Profession.FARMER);
        assertFalse(acquire(farmer, book(SHARPNESS)).isCancelled());

        Villager nether = villager(server.addWorld("nether"), Villager.Profession.LIBRARIAN);
        set("worlds.nether.villager-trades.blocked-enchantments", List.of());
        set("worlds.nether.villager-trades.blacklist-by-profession.librarian", List.of("smite"));
        assertFalse(acquire(nether, book(MENDING)).isCancelled());
        assertFalse(acquire(nether, book(SHARPNESS)).isCancelled());
        assertTrue(acquire(nether, book(SMITE)).isCancelled());
    }

    @Test
    void cancelledRestrictEventKeepsTheTrade() {
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(VillagerTradeRestrictEvent e) {
                // Cancelling every restrict event leaves the very same recipe object in place,
                // both when it is acquired and on interact.
                e.setCancelled(true);
            }
        }, plugin);
        MerchantRecipe recipe = trade(book(MENDING), 5);
        Villager v = librarian(recipe);
        assertSame(recipe, server.fire(new VillagerAcquireTradeEvent(v, recipe)).getRecipe());
        server.fire(new PlayerInteractEntityEvent(server.addPlayer("Alex"), v));
        assertSame(recipe, v.getRecipes().get(0));
    }

    @Test
    void existingTradesRefilteredOnInteractOpenAndClick() {
        Player p = server.addPlayer("Alex");
        Villager v = librarian(trade(book(MENDING), 5));
        server.fire(new PlayerInteractEntityEvent(p, v));
        assertTrue(processed(v.getRecipes().get(0)));

        // Fresh unprocessed recipes are set before each step, so the open and the click each have
        // to filter the trade themselves.
        v.setRecipes(List.of(trade(book(MENDING), 5)));
        InventoryView view = p.openMerchant(v, true);
        assertTrue(processed(v.getRecipes().get(0)));

        v.setRecipes(List.of(trade(book(MENDING), 5)));
        server.fire(new InventoryClickEvent(view, 5, ClickType.LEFT));
        assertTrue(processed(v.getRecipes().get(0)));
    }

    @Test
    void settingChangeRefiltersLoadedVillagersAndPriceRisesOnce() {
        set("villager-trades.action", "HIGH_PRICE");
        Villager v = librarian(trade(book(SHARPNESS), 10));
        // The add command refilters villagers that are already loaded, so 10 emeralds become 40.
        server.dispatch(admin("Admin"), "enchantrestrict add trade sharpness");
        assertEquals(40, v.getRecipes().get(0).getIngredients().get(0).getAmount());
        // The trade is already flagged, so interacting again leaves the price at 40.
        server.fire(new PlayerInteractEntityEvent(server.addPlayer("Alex"), v));
        assertEquals(40, v.getRecipes().get(0).getIngredients().get(0).getAmount());
    }

    @Test
    void selectingBlockedTradeIsRefused() throws Exception {
        Player p = server.addPlayer("Alex");
        InventoryView view = openBlockedTrade(p);
        // Refusing the selection sends a message naming the enchantment and plays a sound. It also
        // writes a line to logs.txt and records one TRADE_SELECT_BLOCKED row.
        assertTrue(server.fire(new TradeSelectEvent(view, 0)).isCancelled());
        assertTrue(lastMessage(p).contains("Mending"));
        assertTrue(p.getPlayedSounds().contains(Sound.ENTITY_VILLAGER_NO));
        assertTrue(Files.readString(dataFile("logs.txt").toPath()).contains("selected trade option 0"));
        assertEquals(1, rows("TRADE_SELECT_BLOCKED"));

        p.addPermission("syvelix.bypass.trade");
        assertFalse(server.fire(new TradeSelectEvent(view, 0)).isCancelled());
    }

    @Test
    void clickOnBlockedResultSlotIsRefused() throws Exception {
        Player p = server.addPlayer("Alex");
        InventoryView view = openBlockedTrade(p);
        // Slot 1 is an input slot and stays usable. Only the result slot 2 is refused.
        assertFalse(server.fire(new InventoryClickEvent(view, 1, ClickType.LEFT)).isCancelled());
        assertTrue(server.fire(new InventoryClickEvent(view, 2, ClickType.LEFT)).isCancelled());
        assertTrue(lastMessage(p).contains("Mending"));
        assertEquals(1, rows("TRADE_CLICK_BLOCKED"));
    }

    @Test
    void paperTradeOfBlockedResultCancelledUnlessBypassed() {
        Player p = server.addPlayer("Alex");
        InventoryView view = openBlockedTrade(p);
        MerchantInventory merchant = (MerchantInventory) view.getTopInventory();
        MerchantRecipe recipe = merchant.getSelectedRecipe();
        assertTrue(server.fire(new PlayerTradeEvent(p, (Villager) merchant.getMerchant(), recipe)).isCancelled());
        // Cancelling the Paper trade event also empties the result slot.
        assertNull(merchant.getItem(2));

        p.addPermission("syvelix.bypass.trade");
        // After the refusal emptied slot 2, the trade is selected again so the result is back
        // before the bypassed trade.
        merchant.setSelectedRecipeIndex(0);
        assertFalse(server.fire(new PlayerTradeEvent(p, (Villager) merchant.getMerchant(), recipe)).isCancelled());
        assertNotNull(merchant.getItem(2));
    }

    @Test
    void debugSettingsLogTradeLines() {
        Player p = server.addPlayer("Alex");
        InventoryView view = openBlockedTrade(p);
        server.fire(new TradeSelectEvent(view, 0));
        // Without a debug setting, no debug lines are logged.
        assertFalse(server.logLines().stream().anyMatch(l -> l.contains("[DEBUG-MODE]")));

        set("general.debug-mode", true);
        server.fire(new TradeSelectEvent(view, 0));
        assertTrue(server.logLines().stream().anyMatch(l -> l.contains("[DEBUG-MODE] Trade accessed")));
        set("general.debug-mode", false);
        set("general.debug", true);
        server.fire(new PlayerTradeEvent(p, (Villager) ((MerchantInventory) view.getTopInventory()).getMerchant(),
                ((MerchantInventory) view.getTopInventory()).getSelectedRecipe()));
        assertTrue(server.logLines().stream().anyMatch(l -> l.contains("[DEBUG-MODE] Trade option purchased")));
    }
}
