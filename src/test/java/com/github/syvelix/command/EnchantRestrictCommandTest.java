/*
 * Drives /enchantrestrict through the server's dispatcher as different senders: a plain player,
 * players holding one permission node, an op, an admin and the console. It checks the replies, the
 * live config and config.yml on disk. run captures only the messages sent during one dispatch,
 * with colour codes stripped, so each assert sees that command's answer alone. tab calls the
 * command's tab completer directly. TABLE and TRADE are the block lists that add, remove and list
 * work on.
 */
package com.github.syvelix.command;

import static org.junit.jupiter.api.Assertions.*;

import com.github.syvelix.PluginTestBase;
import com.github.syvelix.api.event.EnchantRestrictPreRemoveEvent;
import com.github.syvelix.api.event.EnchantmentRemovalEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class EnchantRestrictCommandTest extends PluginTestBase {

    private static final String TABLE = "enchantment-table.blocked-enchantments";
    private static final String TRADE = "villager-trades.blocked-enchantments";

    /** Runs /enchantrestrict args as the sender; the messages it received meanwhile, stripped. */
    private String run(CommandSender sender, String args) {
        // Messages already received are counted first, so subList(before, size) holds exactly this
        // command's replies.
        int before = received(sender).size();
        // dispatch returns true even when the command refuses or reports an error, so every
        // outcome is read from the reply text.
        assertTrue(server.dispatch(sender, "enchantrestrict " + args));
        List<String> all = received(sender);
        return strip(String.join("\n", all.subList(before, all.size())));
    }

    private static List<String> received(CommandSender sender) {
        // A player's messages are copied into a new list before slicing; the console's list is
        // used as returned.
        return sender instanceof Player p ? new ArrayList<>(p.getReceivedMessages())
                : ((ConsoleCommandSender) sender).getReceivedMessages();
    }

    private YamlConfiguration disk() {
        // Loads config.yml fresh from disk, so asserts on it prove the command saved its change,
        // not just changed the in-memory config.
        return YamlConfiguration.loadConfiguration(dataFile("config.yml"));
    }

    private List<String> tab(CommandSender sender, String... args) {
        var command = plugin.getCommand("enchantrestrict");
        // Calls the completer with the label and argument array as the server would. An empty last
        // argument asks for every option at that position.
        return command.getTabCompleter().onTabComplete(sender, command, "enchantrestrict", args);
    }

    @Test
    void plainPlayerIsRefusedAndGiveClearNodesOpenOnlyTheirSubcommand() {
        Player plain = server.addPlayer("Plain");
        // A player with no nodes is refused both list and add. The refused add leaves the default
        // table list, which holds only minecraft:mending, unchanged.
        assertTrue(run(plain, "list").contains("do not have permission"));
        assertTrue(run(plain, "add table sharpness").contains("do not have permission"));
        assertEquals(List.of("minecraft:mending"), plugin.getConfig().getStringList(TABLE));

        Player giver = server.addPlayer("Giver");
        // syvelix.command.give opens give alone; list and clear are still refused.
        giver.addPermission("syvelix.command.give");
        assertTrue(run(giver, "give Giver sharpness 1").contains("Successfully gave"));
        assertTrue(run(giver, "list").contains("do not have permission"));
        assertTrue(run(giver, "clear Giver sharpness").contains("do not have permission"));

        Player clearer = server.addPlayer("Clearer");
        clearer.addPermission("syvelix.command.clear");
        // The clear node alone lets this player strip the giver's sharpness, but still not use
        // give.
        assertTrue(run(clearer, "clear Giver sharpness").contains("Successfully stripped"));
        assertTrue(run(clearer, "give Clearer sharpness 1").contains("do not have permission"));
    }

    @Test
    void helpAnswersNoArgumentAndUnknownSubcommand() {
        Player op = server.addPlayer("Op");
        op.setOp(true);
        // An empty argument string dispatches with no subcommand, and the reply is the help page,
        // which lists give and clear with their arguments.
        String help = run(op, "");
        assertTrue(help.contains("SyveLix Admin Commands"));
        assertTrue(help.contains("/enchantrestrict give [player] [enchantment] [level]"), help);
        assertTrue(help.contains("/enchantrestrict clear [player] [enchantment]"), help);
        // An unknown subcommand falls back to the same help page.
        assertTrue(run(op, "frobnicate").contains("SyveLix Admin Commands"));
    }

    @Test
    void reloadReadsConfigEditedOnDisk() throws Exception {
        // Overwrites config.yml while the plugin runs; reload must replace the in-memory table
        // list with the one on disk.
        writeFile("config.yml", "enchantment-table:\n  blocked-enchantments:\n    - minecraft:fortune\n");
        assertTrue(run(server.console(), "reload").contains("successfully reloaded"));
        assertEquals(List.of("minecraft:fortune"), plugin.getConfig().getStringList(TABLE));
    }

    @Test
    void listShowsBothListsAndNoneForAnEmptyOne() {
        // An empty trade list must print None. The (?s) flag lets .* span the several lines of the
        // list output.
        plugin.getConfig().set(TRADE, List.of());
        String out = run(admin("Admin"), "list");
        assertTrue(out.matches("(?s).*Table Blocked: .*minecraft:mending.*"), out);
        assertTrue(out.matches("(?s).*Trade Blocked: +None.*"), out);
        // The reply must contain no MiniMessage tag or & code left unrendered.
        assertFalse(out.contains("<") || out.contains("&"), out);
    }

    @Test
    void toggleFlipsEachModuleAndSavesIt() {
        // Maps each module name that toggle accepts to the config key it flips.
        Map<String, String> keys = Map.of("table", "enchantment-table.enabled", "trade", "villager-trades.enabled",
                "permissions", "general.enable-permissions", "bypass-villager", "general.bypass-villager",
                "bypass-table", "general.bypass-table", "bypass-craftplace", "general.bypass-craft-place");
        keys.forEach((module, key) -> {
            // The state is read first, so the check works whichever way the defaults set each key.
            // The reply names the new state, ON or OFF.
            boolean before = plugin.getConfig().getBoolean(key, false);
            assertTrue(run(server.console(), "toggle " + module).contains(before ? "OFF" : "ON"), module);
            assertEquals(!before, plugin.getConfig().getBoolean(key, before), module);
            // The file on disk is checked too, because toggle must also save the change.
            assertEquals(!before, disk().getBoolean(key, before), module);
        });
        assertTrue(run(server.console(), "toggle lava").contains("Invalid module"));
        // A missing module name gets the same answer as an unknown one.
        assertTrue(run(server.console(), "toggle").contains("Invalid module"));
    }

    @Test
    void addResolvesTheThreeKeyFormsToTheNamespacedKey() {
        for (String form : new String[] {"mending", "minecraft:mending", "MENDING"}) {
            // The list is emptied each round, so every form is added afresh instead of being
            // answered as already blocked.
            plugin.getConfig().set(TABLE, List.of());
            assertTrue(run(server.console(), "add table " + form).contains("Successfully banned"), form);
            assertEquals(List.of("minecraft:mending"), plugin.getConfig().getStringList(TABLE), form);
        }
        // mending, minecraft:mending and MENDING all resolve to the same key, stored as
        // minecraft:mending.
        assertEquals(List.of("minecraft:mending"), disk().getStringList(TABLE));
    }

    @Test
    void addAnswersAlreadyBlockedInvalidAndAddsToTrades() {
        // The stored entry is bare sharpness, yet minecraft:sharpness counts as already blocked,
        // so add compares resolved keys, not raw strings.
        plugin.getConfig().set(TRADE, List.of("sharpness"));
        assertTrue(run(server.console(), "add trade minecraft:sharpness").contains("already blocked on trades"));
        assertTrue(run(server.console(), "add table mending").contains("already blocked on the table"));
        assertTrue(run(server.console(), "add table nope").contains("Invalid enchantment: nope"));
        run(server.console(), "add trade Fortune");
        // The bare entry stays as written, and Fortune is appended in lowercase namespaced form.
        assertEquals(List.of("sharpness", "minecraft:fortune"), disk().getStringList(TRADE));
    }

    @Test
    void removeDropsEitherStoredFormAndAnswersNotBanned() {
        // One entry is namespaced and one is bare; remove must find each one from either form of
        // the name.
        plugin.getConfig().set(TABLE, List.of("minecraft:mending", "sharpness"));
        assertTrue(run(server.console(), "remove table mending").contains("Successfully unbanned"));
        run(server.console(), "remove table minecraft:sharpness");
        assertEquals(List.of(), disk().getStringList(TABLE));
        // A second remove of the same enchantment finds nothing and answers that it was not
        // banned.
        assertTrue(run(server.console(), "remove table mending").contains("mending was not banned"));
        run(server.console(), "remove trade mending");
        // Removing mending leaves the saved trade list empty, so by default that list holds
        // nothing other than mending.
        assertEquals(List.of(), disk().getStringList(TRADE));
    }

    @Test
    void languageRuMakesLaterMessagesRussian() {
        // The language is saved to general.language and is used for the very next reply.
        run(server.console(), "language ru");
        assertEquals("ru", disk().getString("general.language"));
        assertTrue(run(server.console(), "list").contains("Запрещено на столе"));
    }

    @Test
    void unsupportedLanguageIsRefusedAndConfigUnchanged() {
        // Only en and ru are offered, so de is refused and the config keeps en.
        assertTrue(run(server.console(), "language de").contains("Unsupported language"));
        assertEquals("en", plugin.getConfig().getString("general.language"));
        assertTrue(run(server.console(), "list").contains("Table Blocked"));
    }

    @Test
    void giveHandsAnAdminScrollAndALevelZeroRemover() {
        Player bob = server.addPlayer("Bob");
        // The book stores the level as given, 7 here, and is marked bypass_anvil = 1.
        assertTrue(run(server.console(), "give Bob sharpness 7").contains("Successfully gave"));
        EnchantmentStorageMeta meta = (EnchantmentStorageMeta) bob.getInventory().getItem(0).getItemMeta();
        assertEquals(Map.of(Enchantment.SHARPNESS, 7), meta.getStoredEnchants());
        assertEquals((byte) 1, meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "bypass_anvil"), PersistentDataType.BYTE));

        // Level 0 makes a remover: a book with no stored enchantment, whose delete_enchantment
        // entry names the key to remove. It is also marked bypass_anvil.
        run(server.console(), "give Bob mending 0");
        meta = (EnchantmentStorageMeta) bob.getInventory().getItem(1).getItemMeta();
        assertTrue(meta.getStoredEnchants().isEmpty());
        assertEquals("minecraft:mending", meta.getPersistentDataContainer().get(new NamespacedKey(plugin, "delete_enchantment"), PersistentDataType.STRING));
        assertTrue(meta.getPersistentDataContainer().has(new NamespacedKey(plugin, "bypass_anvil"), PersistentDataType.BYTE));
        // The receiving player is told about the item, whose name ends in the (Remover) suffix.
        assertTrue(lastMessage(bob).contains("Mending (Remover)"));
    }

    @Test
    void giveAnswersBadPlayerEnchantmentAndLevel() {
        Player bob = server.addPlayer("Bob");
        // Each bad argument gets its own answer and gives nothing. 256 is one above the accepted 0
        // to 255 range, a non-number is refused, and a missing level prints the usage.
        assertTrue(run(server.console(), "give Nobody sharpness 1").contains("'Nobody' is not found"));
        assertTrue(run(server.console(), "give Bob nope 1").contains("Invalid enchantment: nope"));
        assertTrue(run(server.console(), "give Bob sharpness 256").contains("between 0 and 255"));
        assertTrue(run(server.console(), "give Bob sharpness abc").contains("valid integer"));
        assertTrue(run(server.console(), "give Bob sharpness").contains("Usage"));

        // Slot 0 is still empty, which shows none of the refused gives placed a book.
        assertNull(bob.getInventory().getItem(0));
        // Fills every free slot with emeralds. addItem returns the leftovers, and that map stays
        // empty while something still fits.
        while (bob.getInventory().addItem(new ItemStack(Material.EMERALD)).isEmpty()) { }
        assertTrue(run(server.console(), "give Bob sharpness 1").contains("The inventory of Bob is full"));
        // No give succeeded, so the target player received no message at all.
        assertEquals(0, bob.getReceivedMessages().size());
    }

    /**
     * A book gets mending as a stored enchantment. Other items get mending plus unbreaking 3, so a
     * removal can be checked to keep unbreaking.
     */
    private static ItemStack enchanted(Material type) {
        ItemStack item = new ItemStack(type);
        if (type == Material.ENCHANTED_BOOK) {
            EnchantmentStorageMeta meta = (EnchantmentStorageMeta) item.getItemMeta();
            meta.addStoredEnchant(Enchantment.MENDING, 1, true);
            item.setItemMeta(meta);
        } else {
            item.addUnsafeEnchantment(Enchantment.MENDING, 1);
            item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        }
        return item;
    }

    /** Bob with mending on a book in storage, a chestplate and an off-hand sword, and a plain sword. */
    private Player bobWithMending() {
        Player bob = server.addPlayer("Bob");
        // The plain iron sword has no mending and must not be counted.
        bob.getInventory().addItem(enchanted(Material.ENCHANTED_BOOK), new ItemStack(Material.IRON_SWORD));
        // Armour order is boots, leggings, chestplate, helmet, so index 2 is the chestplate.
        bob.getInventory().setArmorContents(new ItemStack[] {null, null, enchanted(Material.DIAMOND_CHESTPLATE), null});
        bob.getInventory().setItemInOffHand(enchanted(Material.DIAMOND_SWORD));
        return bob;
    }

    @Test
    void clearStripsStorageArmourAndOffHand() {
        Player bob = bobWithMending();
        // Three items hold mending (the book, the chestplate and the off-hand sword), so the count
        // is 3; the plain sword is skipped.
        assertTrue(run(server.console(), "clear Bob minecraft:mending").contains("removed/modified 3 items"));
        PlayerInventory inv = bob.getInventory();
        assertFalse(((EnchantmentStorageMeta) inv.getItem(0).getItemMeta()).hasStoredEnchant(Enchantment.MENDING));
        assertEquals(Map.of(Enchantment.UNBREAKING, 3), inv.getArmorContents()[2].getEnchantments());
        assertEquals(Map.of(Enchantment.UNBREAKING, 3), inv.getItemInOffHand().getEnchantments());
        // The player is told which enchantment was taken.
        assertTrue(lastMessage(bob).contains("Mending"));
    }

    @Test
    void cancelledRemovalEventsKeepTheStackAndTheCount() {
        Player bob = bobWithMending();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void pre(EnchantRestrictPreRemoveEvent event) {
                // Cancelling the pre-remove event for the book keeps its stored mending.
                event.setCancelled(event.getItem().getType() == Material.ENCHANTED_BOOK);
            }

            @EventHandler
            void removal(EnchantmentRemovalEvent event) {
                // Cancelling the removal event for the off-hand sword keeps its mending and leaves
                // it out of the count. Only the chestplate remains, so the count is 1.
                event.setCancelled(event.getItem().getType() == Material.DIAMOND_SWORD);
            }
        }, plugin);
        assertTrue(run(server.console(), "clear Bob mending").contains("removed/modified 1 items"));
        assertTrue(((EnchantmentStorageMeta) bob.getInventory().getItem(0).getItemMeta()).hasStoredEnchant(Enchantment.MENDING));
        assertTrue(bob.getInventory().getItemInOffHand().containsEnchantment(Enchantment.MENDING));
        assertFalse(bob.getInventory().getArmorContents()[2].containsEnchantment(Enchantment.MENDING));
    }

    @Test
    void bypassShowsTheThreePermissionLines() {
        String out = run(server.console(), "bypass");
        assertTrue(out.contains("syvelix.bypass.trade"));
        assertTrue(out.contains("syvelix.bypass.table"));
        assertTrue(out.contains("syvelix.bypass.table.craft"));
    }

    @Test
    void commandAliasesRemapTheFirstArgumentAndItsPermission() {
        // rl works as reload before any alias is set in this test.
        assertTrue(run(server.console(), "rl").contains("successfully reloaded"));
        // Aliases come from the command-aliases section. gv mapped to give is checked against
        // syvelix.command.give, just like give itself.
        plugin.getConfig().set("command-aliases.gv", "give");
        Player giver = server.addPlayer("Giver");
        giver.addPermission("syvelix.command.give");
        assertTrue(run(giver, "gv Giver sharpness 2").contains("Successfully gave"));
        // ls stays behind list's permission, which this player lacks.
        assertTrue(run(giver, "ls").contains("do not have permission"));
    }

    @Test
    void tabCompletesSubcommandsByPermission() {
        Player admin = admin("Admin");
        // An admin is offered every subcommand and every alias.
        assertTrue(tab(admin, "").containsAll(List.of("gui", "reload", "list", "toggle", "add", "remove",
                "language", "bypass", "give", "clear", "rl", "ls", "menu")));
        // A typed alias completes to the subcommand it maps to, not to itself.
        assertEquals(List.of("reload"), tab(admin, "rl"));
        Player giver = server.addPlayer("Giver");
        giver.addPermission("syvelix.command.give");
        List<String> offered = tab(giver, "");
        assertTrue(offered.contains("give") && !offered.contains("clear") && !offered.contains("list"), offered.toString());
        // The arguments of a subcommand the player may not use complete to nothing.
        assertEquals(List.of(), tab(giver, "toggle", ""));
        // A player with no nodes is offered no subcommands.
        assertEquals(List.of(), tab(server.addPlayer("Plain"), ""));
    }

    @Test
    void tabCompletesArguments() {
        Player admin = admin("Admin");
        // Only the toggle modules starting with bypass are offered, in their declared order.
        assertEquals(List.of("bypass-villager", "bypass-table", "bypass-craftplace"), tab(admin, "toggle", "bypass"));
        assertEquals(List.of("en", "ru"), tab(admin, "language", ""));
        assertEquals(List.of("table", "trade"), tab(admin, "remove", "t"));
        // Player names match regardless of case: ad finds Admin.
        assertEquals(List.of("Admin"), tab(admin, "clear", "ad"));
        // Enchantment names are offered without the namespace.
        assertEquals(List.of("mending"), tab(admin, "add", "table", "mend"));
        // Sorted first, so the assert does not depend on the order the completer returns
        // enchantments in.
        assertEquals(List.of("fire_aspect", "fire_protection"), sorted(tab(admin, "give", "Admin", "fire")));
        // Level suggestions are a fixed list ending at the maximum of 255.
        assertEquals(List.of("0", "1", "5", "10", "255"), tab(admin, "give", "Admin", "sharpness", ""));
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        // A null comparator sorts the copy in natural string order.
        copy.sort(null);
        return copy;
    }
}
