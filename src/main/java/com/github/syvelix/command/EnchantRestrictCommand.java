/*
 * Runs the admin command for the enchantment restriction system and its tab completion, reading
 * and writing the plugin config directly on each call. onCommand first rewrites the first argument
 * through the command-aliases config section. It then checks permissions: give and clear accept
 * their own node or syvelix.admin, every other subcommand needs syvelix.admin, and op status
 * satisfies all three. The chosen branch then edits one of the two blocked-enchantment lists or a
 * boolean flag and saves at once, and it asks the villager listener to refilter when a trade
 * setting changes. give builds a marked enchanted book, and clear walks a player's inventory,
 * firing two plugin events for each matching item before stripping the enchantment.
 */
package com.github.syvelix.command;

import com.github.syvelix.SyveLix;
import com.github.syvelix.gui.AdminGUI;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.SoundLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Acts as both the executor and the tab completer of the same command. Both methods rewrite
 * args[0] through command-aliases and compute the same three permission flags, so the suggestions
 * mostly follow the gates that onCommand enforces. The class keeps no state of its own apart from
 * the plugin reference, and every setting is read from the live config when it is needed.
 */
public class EnchantRestrictCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the config, the translation manager, the villager listener and the logger.
     * It is also the owner of the NamespacedKeys that give writes into the book's persistent data.
     */
    private final SyveLix plugin;

    public EnchantRestrictCommand(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so the server never prints the command's registered usage text.
     * Wrong arguments, unknown modules and missing permissions are all reported through translated
     * messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The prefix is fetched once and passed to every message of this call, including the
        // hard-coded ones that have no translation key.
        String prefix = plugin.getTranslationManager().getPrefix();

        // Command aliases support: the first argument may be remapped via config
        if (args.length > 0) {
            // The lowercased word is used as a config key. With command-aliases.r set to reload,
            // typing "/enchantrestrict R" makes args[0] become "reload". The array slot itself is
            // overwritten, so the permission checks and the switch below both see the resolved
            // name, never the alias.
            String originalArg0 = args[0].toLowerCase();
            String resolvedSubcommand = plugin.getConfig().getString("command-aliases." + originalArg0);
            // A missing or blank mapping leaves the argument as typed. Aliases are resolved once
            // only, so an alias that points to another alias key is not followed further.
            if (resolvedSubcommand != null && !resolvedSubcommand.trim().isEmpty()) {
                args[0] = resolvedSubcommand.trim().toLowerCase();
            }
        }

        // Resolve granular permissions
        boolean hasAdmin = sender.hasPermission("syvelix.admin") || sender.isOp();
        // Op status satisfies each of the three flags independently, so an op passes every branch
        // below whatever permission nodes they hold.
        boolean hasGive = sender.hasPermission("syvelix.command.give") || sender.isOp();
        boolean hasClear = sender.hasPermission("syvelix.command.clear") || sender.isOp();

        // Check permission depending on subcommand
        boolean isGiveSub = args.length > 0 && args[0].equalsIgnoreCase("give");
        // Both subcommand tests run after the alias rewrite, so an alias that maps to give or
        // clear gets the more lenient check.
        boolean isClearSub = args.length > 0 && args[0].equalsIgnoreCase("clear");

        // Only give and clear accept a narrower node than syvelix.admin. A typo or an unknown
        // subcommand falls into the final else branch and therefore needs admin even to see the
        // help.
        if (isGiveSub) {
            // give is allowed with either syvelix.admin or
            // syvelix.command.give.
            if (!hasAdmin && !hasGive) {
                // All three denial branches send the same no-permission message and stop before
                // any argument is parsed.
                String noPermMsg = plugin.getTranslationManager().get("messages.no-permission", "<red>You do not have permission to execute this administrative action!</red>");
                MessageUtil.sendMessage(sender, prefix, noPermMsg);
                return true;
            }
        } else if (isClearSub) {
            // clear is allowed with either syvelix.admin or
            // syvelix.command.clear.
            if (!hasAdmin && !hasClear) {
                String noPermMsg = plugin.getTranslationManager().get("messages.no-permission", "<red>You do not have permission to execute this administrative action!</red>");
                MessageUtil.sendMessage(sender, prefix, noPermMsg);
                return true;
            }
        } else {
            // For all other commands (reload, gui, toggle, add, remove, list, language, bypass, help),
            // keep the default strict requirement on `syvelix.admin` permission.
            if (!hasAdmin) {
                String noPermMsg = plugin.getTranslationManager().get("messages.no-permission", "<red>You do not have permission to execute this administrative action!</red>");
                MessageUtil.sendMessage(sender, prefix, noPermMsg);
                return true;
            }
        }

        // The permission check already ran with no subcommand, so even the bare help listing needs
        // syvelix.admin.
        if (args.length == 0) {
            // This is reached only after the admin check in the else branch above, because an
            // empty args array fails both subcommand tests.
            sendHelp(sender, prefix);
            return true;
        }

        // After a successful alias rewrite the value is already lowercase. Lowercasing again
        // covers input that was typed directly, so "RELOAD" still matches.
        String sub = args[0].toLowerCase();

        switch (sub) {
            case "reload":
                // The config is re-read from disk. Because every branch of this class reads
                // getConfig() fresh, later commands see the reloaded values without any further
                // step here.
                plugin.reloadConfig();
                String reloadSuccessMsg = plugin.getTranslationManager().get("messages.reload-success", "<green>Parameters and enchantment restriction matrix successfully reloaded!</green>");
                MessageUtil.sendMessage(sender, prefix, reloadSuccessMsg);
                return true;

            case "gui":
                // The console or a command block cannot hold an inventory view, so the GUI branch
                // stops here with a fixed, untranslated text.
                if (!(sender instanceof Player)) {
                    sender.sendMessage("§cOnly players can open the interactive setup panel. Console can use add/remove/list commands.");
                    return true;
                }
                new AdminGUI(plugin).openMainMenu((Player) sender);
                return true;

            case "list":
                // Bukkit's getStringList gives an empty list when the path is absent, so a config
                // without these sections prints "None" rather than failing.
                List<String> tableBlocked = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
                List<String> tradeBlocked = plugin.getConfig().getStringList("villager-trades.blocked-enchantments");
                
                String listHeader = plugin.getTranslationManager().get("messages.list-header", "<gold>=== SyveLix Blacklist ===</gold>");
                String listTablePrefix = plugin.getTranslationManager().get("messages.list-table-prefix", "<yellow>Table Blocked: </yellow>");
                String listTradePrefix = plugin.getTranslationManager().get("messages.list-trade-prefix", "<yellow>Trade Blocked: </yellow>");
                
                // A blank line is sent before and after the block so that the list stands apart in
                // chat.
                MessageUtil.sendMessage(sender, prefix, " ");
                MessageUtil.sendMessage(sender, prefix, listHeader);
                
                if (tableBlocked.isEmpty()) {
                    // Legacy ampersand colour codes are appended after the translated
                    // MiniMessage-style prefix. How the two are rendered together is left to
                    // MessageUtil.
                    MessageUtil.sendMessage(sender, prefix, listTablePrefix + " &cNone");
                } else {
                    // Entries are shown exactly as stored, in either full or short form, for
                    // example "minecraft:mending, sharpness".
                    MessageUtil.sendMessage(sender, prefix, listTablePrefix + " &e" + String.join(", ", tableBlocked));
                }
                
                if (tradeBlocked.isEmpty()) {
                    MessageUtil.sendMessage(sender, prefix, listTradePrefix + " &cNone");
                } else {
                    MessageUtil.sendMessage(sender, prefix, listTradePrefix + " &e" + String.join(", ", tradeBlocked));
                }
                MessageUtil.sendMessage(sender, prefix, " ");
                return true;

            case "toggle":
                // A missing module name reuses the invalid-toggle message, not a separate usage
                // text.
                if (args.length < 2) {
                    String usage = plugin.getTranslationManager().get("messages.invalid-toggle", "<red>Invalid module. Use 'table', 'trade', 'permissions', 'bypass-villager', 'bypass-table', or 'bypass-craftplace'.</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                // The module name is case-insensitive. Several branches below also accept an
                // alternative spelling that tab completion does not suggest.
                String source = args[1].toLowerCase();
                if (source.equals("table")) {
                    // Each toggle reads its flag with a default of true, writes the inverse and
                    // saves at once, so a key absent from the file flips to false on first use.
                    // The message is chosen from the old value: true produces the "off" text.
                    boolean current = plugin.getConfig().getBoolean("enchantment-table.enabled", true);
                    plugin.getConfig().set("enchantment-table.enabled", !current);
                    plugin.saveConfig();
                    String msg = current ? 
                        plugin.getTranslationManager().get("messages.toggled-table-off", "<yellow>Enchantment Table protection has been toggled <red>OFF</red>.</yellow>") : 
                        plugin.getTranslationManager().get("messages.toggled-table-on", "<green>Enchantment Table protection has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else if (source.equals("trade") || source.equals("villager")) {
                    // "trade" and "villager" both address the same villager-trades.enabled key.
                    boolean current = plugin.getConfig().getBoolean("villager-trades.enabled", true);
                    plugin.getConfig().set("villager-trades.enabled", !current);
                    plugin.saveConfig();
                    // Refilter villagers
                    if (plugin.getVillagerListener() != null) {
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }
                    String msg = current ?
                        plugin.getTranslationManager().get("messages.toggled-trade-off", "<yellow>Villager Trade protection has been toggled <red>OFF</red>.</yellow>") :
                        plugin.getTranslationManager().get("messages.toggled-trade-on", "<green>Villager Trade protection has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else if (source.equals("permissions") || source.equals("perms")) {
                    // "permissions" and "perms" both flip general.enable-permissions.
                    boolean current = plugin.getConfig().getBoolean("general.enable-permissions", true);
                    plugin.getConfig().set("general.enable-permissions", !current);
                    plugin.saveConfig();
                    String msg = current ?
                        plugin.getTranslationManager().get("messages.toggled-permissions-off", "<yellow>Permissions bypass system has been toggled <red>OFF</red>.</yellow>") :
                        plugin.getTranslationManager().get("messages.toggled-permissions-on", "<green>Permissions bypass system has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else if (source.equals("bypass-villager") || source.equals("bypass-trade")) {
                    // Of the three bypass flags, only this one triggers villager refiltering;
                    // bypass-table and bypass-craftplace just save.
                    boolean current = plugin.getConfig().getBoolean("general.bypass-villager", true);
                    plugin.getConfig().set("general.bypass-villager", !current);
                    plugin.saveConfig();
                    // Refilter villagers
                    if (plugin.getVillagerListener() != null) {
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }
                    String msg = current ?
                        plugin.getTranslationManager().get("messages.toggled-bypass-villager-off", "<yellow>Villager trade permission bypass has been toggled <red>OFF</red>.</yellow>") :
                        plugin.getTranslationManager().get("messages.toggled-bypass-villager-on", "<green>Villager trade permission bypass has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else if (source.equals("bypass-table")) {
                    boolean current = plugin.getConfig().getBoolean("general.bypass-table", true);
                    plugin.getConfig().set("general.bypass-table", !current);
                    plugin.saveConfig();
                    String msg = current ?
                        plugin.getTranslationManager().get("messages.toggled-bypass-table-off", "<yellow>Enchantment Table permission bypass has been toggled <red>OFF</red>.</yellow>") :
                        plugin.getTranslationManager().get("messages.toggled-bypass-table-on", "<green>Enchantment Table permission bypass has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else if (source.equals("bypass-craftplace") || source.equals("bypass-craft-place")) {
                    // The stored key is spelled "bypass-craft-place", and both the hyphenated and
                    // the unhyphenated forms of the module name reach it.
                    boolean current = plugin.getConfig().getBoolean("general.bypass-craft-place", true);
                    plugin.getConfig().set("general.bypass-craft-place", !current);
                    plugin.saveConfig();
                    String msg = current ?
                        plugin.getTranslationManager().get("messages.toggled-bypass-craftplace-off", "<yellow>Craft & Place table permission bypass has been toggled <red>OFF</red>.</yellow>") :
                        plugin.getTranslationManager().get("messages.toggled-bypass-craftplace-on", "<green>Craft & Place table permission bypass has been toggled <yellow>ON</yellow>.</green>");
                    MessageUtil.sendMessage(sender, prefix, msg);
                } else {
                    String usage = plugin.getTranslationManager().get("messages.invalid-toggle", "<red>Invalid module. Use 'table', 'trade', 'permissions', 'bypass-villager', 'bypass-table', or 'bypass-craftplace'.</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                }
                return true;

            case "add":
                // add needs both a module and an enchantment. Fewer arguments show the general
                // command usage, not a text specific to add.
                if (args.length < 3) {
                    String usage = plugin.getTranslationManager().get("messages.command-usage", "<red>Usage: /enchantrestrict <gui|reload|list|toggle|add|remove></red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                String listType = args[1].toLowerCase();
                // Lowercasing here matters only for the invalid-enchantment message, because
                // getEnchantmentSafely lowercases its input again anyway.
                String enchName = args[2].toLowerCase();
                
                // A null result means neither the key lookup nor the name scan matched, so nothing
                // is written.
                Enchantment match = getEnchantmentSafely(enchName);
                if (match == null) {
                    String invalid = plugin.getTranslationManager().get("messages.invalid-enchantment", "<red>Invalid enchantment: {enchantment}</red>").replace("{enchantment}", enchName);
                    MessageUtil.sendMessage(sender, prefix, invalid);
                    return true;
                }
                
                // NamespacedKey.toString yields "namespace:key", for example
                // "minecraft:sharpness". New entries are therefore always stored in the full form.
                String key = match.getKey().toString().toLowerCase();
                if (listType.equals("table")) {
                    // The work is done on a fresh copy, which is then written back whole with set
                    // and saved at once. Until saveConfig, the change exists only in memory.
                    List<String> list = new ArrayList<>(plugin.getConfig().getStringList("enchantment-table.blocked-enchantments"));
                    // The duplicate test accepts either form, so a list already holding
                    // "sharpness" refuses "minecraft:sharpness" as well. Matching is exact on
                    // lowercase text, so a stored "SHARPNESS" is not recognised.
                    if (list.contains(key) || list.contains(match.getKey().getKey().toLowerCase())) {
                        String already = plugin.getTranslationManager().get("messages.already-blocked-table", "<yellow>Enchantment is already blocked on the table!</yellow>");
                        MessageUtil.sendMessage(sender, prefix, already);
                        return true;
                    }
                    list.add(key);
                    plugin.getConfig().set("enchantment-table.blocked-enchantments", list);
                    plugin.saveConfig();
                    // The success text names the enchantment by its short key, such as
                    // "sharpness", even though the full key was stored.
                    String success = plugin.getTranslationManager().get("messages.banned-table-success", "<green>Successfully banned <yellow>{enchantment}</yellow> on the Enchantment Table.</green>").replace("{enchantment}", match.getKey().getKey());
                    MessageUtil.sendMessage(sender, prefix, success);
                } else if (listType.equals("trade") || listType.equals("villager")) {
                    // "trade" and "villager" both address the villager-trades list.
                    List<String> list = new ArrayList<>(plugin.getConfig().getStringList("villager-trades.blocked-enchantments"));
                    if (list.contains(key) || list.contains(match.getKey().getKey().toLowerCase())) {
                        String already = plugin.getTranslationManager().get("messages.already-blocked-trade", "<yellow>Enchantment is already blocked on trades!</yellow>");
                        MessageUtil.sendMessage(sender, prefix, already);
                        return true;
                    }
                    list.add(key);
                    plugin.getConfig().set("villager-trades.blocked-enchantments", list);
                    plugin.saveConfig();
                    // Refiltering runs only after a successful add and save, never when the entry
                    // was already present.
                    if (plugin.getVillagerListener() != null) {
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }
                    String success = plugin.getTranslationManager().get("messages.banned-trade-success", "<green>Successfully banned <yellow>{enchantment}</yellow> in Villager trades.</green>").replace("{enchantment}", match.getKey().getKey());
                    MessageUtil.sendMessage(sender, prefix, success);
                } else {
                    // This branch shares the invalid-toggle key with toggle, so once that key is
                    // translated, the text shown here is the toggle's text and this shorter
                    // fallback is not used.
                    String usage = plugin.getTranslationManager().get("messages.invalid-toggle", "<red>Invalid module. Use 'table' or 'trade'.</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                }
                return true;

            case "remove":
                // remove needs the same three arguments as add and shows the same general usage
                // text.
                if (args.length < 3) {
                    String usage = plugin.getTranslationManager().get("messages.command-usage", "<red>Usage: /enchantrestrict <gui|reload|list|toggle|add|remove></red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                String removeListType = args[1].toLowerCase();
                String removeEnchName = args[2].toLowerCase();
                
                // The enchantment is resolved first so that every stored form of it can be
                // matched, whatever form the admin typed.
                Enchantment removeMatch = getEnchantmentSafely(removeEnchName);
                if (removeMatch == null) {
                    String invalid = plugin.getTranslationManager().get("messages.invalid-enchantment", "<red>Invalid enchantment: {enchantment}</red>").replace("{enchantment}", removeEnchName);
                    MessageUtil.sendMessage(sender, prefix, invalid);
                    return true;
                }
                // The full form, for example "minecraft:sharpness", matches entries written by
                // add.
                String removeKey = removeMatch.getKey().toString().toLowerCase();
                // The short form, for example "sharpness", matches entries that were written into
                // the file by hand.
                String removeShortKey = removeMatch.getKey().getKey().toLowerCase();
                
                if (removeListType.equals("table")) {
                    List<String> list = new ArrayList<>(plugin.getConfig().getStringList("enchantment-table.blocked-enchantments"));
                    // removeAll drops every occurrence of each form, so a list holding both
                    // "minecraft:x" and "x" keeps neither. For a vanilla enchantment the third form
                    // is the same string as removeKey.
                    boolean removed = list.removeAll(List.of(removeKey, removeShortKey, "minecraft:" + removeShortKey));
                    // removeAll returns true when at least one element was dropped. The config is
                    // written and saved only in that case.
                    if (removed) {
                        plugin.getConfig().set("enchantment-table.blocked-enchantments", list);
                        plugin.saveConfig();
                        String success = plugin.getTranslationManager().get("messages.unbanned-table-success", "<green>Successfully unbanned <yellow>{enchantment}</yellow> on the Enchantment Table.</green>").replace("{enchantment}", removeShortKey);
                        MessageUtil.sendMessage(sender, prefix, success);
                    } else {
                        // The not-banned message uses the short key regardless of which form the
                        // admin typed.
                        String notBanned = plugin.getTranslationManager().get("messages.not-banned-table", "<red>{enchantment} was not banned on the Table.</red>").replace("{enchantment}", removeShortKey);
                        MessageUtil.sendMessage(sender, prefix, notBanned);
                    }
                } else if (removeListType.equals("trade") || removeListType.equals("villager")) {
                    List<String> list = new ArrayList<>(plugin.getConfig().getStringList("villager-trades.blocked-enchantments"));
                    // Removal from the trade list follows the same three-form rule as the table
                    // list above.
                    boolean removed = list.removeAll(List.of(removeKey, removeShortKey, "minecraft:" + removeShortKey));
                    if (removed) {
                        plugin.getConfig().set("villager-trades.blocked-enchantments", list);
                        plugin.saveConfig();
                        // Villagers are refiltered only after something was actually removed and
                        // saved.
                        if (plugin.getVillagerListener() != null) {
                            plugin.getVillagerListener().filterAllVillagersRealTime();
                        }
                        String success = plugin.getTranslationManager().get("messages.unbanned-trade-success", "<green>Successfully unbanned <yellow>{enchantment}</yellow> in Villager trades.</green>").replace("{enchantment}", removeShortKey);
                        MessageUtil.sendMessage(sender, prefix, success);
                    } else {
                        String notBanned = plugin.getTranslationManager().get("messages.not-banned-trade", "<red>{enchantment} was not banned in Villager trades.</red>").replace("{enchantment}", removeShortKey);
                        MessageUtil.sendMessage(sender, prefix, notBanned);
                    }
                } else {
                    // An unknown module here falls back to the same invalid-toggle key as in add.
                    String usage = plugin.getTranslationManager().get("messages.invalid-toggle", "<red>Invalid module. Use 'table' or 'trade'.</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                }
                return true;

            case "language":
            case "lang":
                // "lang" is a case label of its own, so it works without any alias being
                // configured.
                if (args.length < 2) {
                    String usage = plugin.getTranslationManager().get("messages.language-usage", "<red>Usage: /enchantrestrict language [en|ru]</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                String lang = args[1].toLowerCase();
                // Only "en" and "ru" are accepted. The rejection text is a fixed string, not a
                // translation key.
                if (!lang.equals("en") && !lang.equals("ru")) {
                    MessageUtil.sendMessage(sender, prefix, "<red>Unsupported language. Supported languages: en, ru</red>");
                    return true;
                }
                
                // Both blocked lists are read here and written back unchanged alongside the new
                // language value. getStringList falls back to defaults, so a list that only
                // existed as a default becomes an explicit value in the saved file.
                List<String> langTableBlocked = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
                List<String> langTradeBlocked = plugin.getConfig().getStringList("villager-trades.blocked-enchantments");
                
                plugin.getConfig().set("general.language", lang);
                plugin.getConfig().set("enchantment-table.blocked-enchantments", langTableBlocked);
                plugin.getConfig().set("villager-trades.blocked-enchantments", langTradeBlocked);
                // The config is saved first and then reloaded, so memory and file agree. The
                // success message is looked up only after the reload.
                plugin.saveConfig();
                plugin.reloadConfig();
                
                String successMsg = plugin.getTranslationManager().get("messages.language-changed", "<green>Successfully changed plugin language to <yellow>{lang}</yellow>!</green>").replace("{lang}", lang);
                MessageUtil.sendMessage(sender, prefix, successMsg);
                return true;

            case "give":
                // give needs a player, an enchantment and a level, so four arguments counting
                // "give" itself.
                if (args.length < 4) {
                    String usage = plugin.getTranslationManager().get("messages.give-usage", "<red>Usage: /enchantrestrict give [playername] [enchant] [level of enchant 0-255]</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                String targetName = args[1];
                // Bukkit.getPlayer can match a prefix of an online player's name when there is no
                // exact match, so a partial name may resolve. The isOnline test also rejects a
                // player object that has gone offline.
                Player target = Bukkit.getPlayer(targetName);
                if (target == null || !target.isOnline()) {
                    String notFound = plugin.getTranslationManager().get("messages.player-not-found", "<red>Player '{player}' is not found or online.</red>").replace("{player}", targetName);
                    MessageUtil.sendMessage(sender, prefix, notFound);
                    return true;
                }
                // The name is not lowercased here because getEnchantmentSafely lowercases and
                // trims it itself.
                String giveEnchName = args[2];
                Enchantment giveMatch = getEnchantmentSafely(giveEnchName);
                if (giveMatch == null) {
                    String invalid = plugin.getTranslationManager().get("messages.invalid-enchantment", "<red>Invalid enchantment: {enchantment}</red>").replace("{enchantment}", giveEnchName);
                    MessageUtil.sendMessage(sender, prefix, invalid);
                    return true;
                }
                int level;
                try {
                    // Non-numeric text and values beyond the int range both raise
                    // NumberFormatException and produce a fixed message.
                    level = Integer.parseInt(args[3]);
                } catch (NumberFormatException e) {
                    MessageUtil.sendMessage(sender, prefix, "<red>Level must be a valid integer between 0 and 255.</red>");
                    return true;
                }
                // The accepted range is 0 to 255 inclusive. 0 selects the remover scroll, and any
                // value from 1 upward stores that level.
                if (level < 0 || level > 255) {
                    MessageUtil.sendMessage(sender, prefix, "<red>Level must be between 0 and 255.</red>");
                    return true;
                }
                
                // Material.ENCHANTED_BOOK normally carries EnchantmentStorageMeta. The else branch
                // at the end reports an error if it does not.
                ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
                org.bukkit.inventory.meta.ItemMeta meta = book.getItemMeta();
                if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
                    org.bukkit.inventory.meta.EnchantmentStorageMeta storageMeta = (org.bukkit.inventory.meta.EnchantmentStorageMeta) meta;
                    
                    // The book is marked with a byte flag of 1 under the plugin's namespace. Any
                    // code that reads this flag must build the key with the same plugin and the
                    // name "bypass_anvil".
                    org.bukkit.NamespacedKey bypassKey = new org.bukkit.NamespacedKey(plugin, "bypass_anvil");
                    storageMeta.getPersistentDataContainer().set(bypassKey, org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1);
                    
                    List<String> lore = new ArrayList<>();
                    if (level == 0) {
                        // Level 0 produces a remover scroll that strips the enchantment instead of applying it
                        org.bukkit.NamespacedKey deleteKey = new org.bukkit.NamespacedKey(plugin, "delete_enchantment");
                        // The full key string, such as "minecraft:sharpness", is stored under
                        // delete_enchantment, and no stored enchantment is added, so a remover
                        // book carries only persistent data plus its name and lore.
                        storageMeta.getPersistentDataContainer().set(deleteKey, org.bukkit.persistence.PersistentDataType.STRING, giveMatch.getKey().toString());
                        storageMeta.setDisplayName("§d§lAdmin Scroll: §e" + formatEnchantmentName(giveMatch) + " §c(Remover)");
                        lore.add("§d§lADMIN REMOVER SCROLL");
                        lore.add("§7Apply to any item to:");
                        lore.add("§cREMOVE §7enchantment: §e" + formatEnchantmentName(giveMatch));
                        lore.add("§8This book is blessed with admin bypass.");
                    } else {
                        // The third argument true lets the stored level exceed the enchantment's
                        // normal maximum, which is what allows levels up to 255.
                        storageMeta.addStoredEnchant(giveMatch, level, true);
                        // Sharpness at level 5 gives the name "Admin Scroll: Sharpness V", while
                        // level 12 gives "Sharpness 12", because getRomanOrInteger switches to
                        // digits above 10.
                        storageMeta.setDisplayName("§d§lAdmin Scroll: §e" + formatEnchantmentName(giveMatch) + " " + getRomanOrInteger(level));
                        lore.add("§d§lADMIN ENCHANT SCROLL");
                        lore.add("§7Apply to any item to:");
                        lore.add("§aAPPLY §7enchantment: §e" + formatEnchantmentName(giveMatch) + " §b" + getRomanOrInteger(level));
                        lore.add("§8This book is blessed with admin bypass.");
                    }
                    storageMeta.setLore(lore);
                    // getItemMeta hands out a copy, so the edited meta has to be set back on the
                    // stack before the book is given.
                    book.setItemMeta(storageMeta);
                    
                    // A full inventory hands the book back; the sender is told and nothing is given.
                    if (!target.getInventory().addItem(book).isEmpty()) {
                        // No success text, recipient message or sound is sent in this case.
                        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.give-inventory-full", "<red>The inventory of <yellow>{player}</yellow> is full.</red>")
                            .replace("{player}", target.getName()));
                        return true;
                    }
                    
                    String msgToSender = plugin.getTranslationManager().get("messages.give-success-sender", "<green>Successfully gave Admin Scroll to <yellow>{player}</yellow>.</green>")
                        .replace("{player}", target.getName());
                    // The recipient's text ends in a Roman numeral for level 1 and above, or in
                    // "(Remover)" for level 0.
                    String msgToTarget = plugin.getTranslationManager().get("messages.give-success-recipient", "<green>You have been given an admin bypass scroll: <yellow>{enchantment}</yellow>.</green>")
                        .replace("{enchantment}", formatEnchantmentName(giveMatch) + (level > 0 ? " " + getRomanOrInteger(level) : " (Remover)"));
                    
                    MessageUtil.sendMessage(sender, prefix, msgToSender);
                    MessageUtil.sendMessage(target, prefix, msgToTarget);
                    // The sound is played only after the book actually entered the inventory. The
                    // config path and the fallback sound, volume and pitch are all passed to
                    // SoundLoader.
                    SoundLoader.playSound(plugin, target, "interceptions.command-give", Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.5f);
                } else {
                    // This runs only if the new book's meta is not EnchantmentStorageMeta, and in
                    // that case the player gets nothing.
                    MessageUtil.sendMessage(sender, prefix, "<red>An error occurred creating the enchanted book meta.</red>");
                }
                return true;

            case "clear":
                // clear needs a player and an enchantment; the level is irrelevant because every
                // level of the enchantment is removed.
                if (args.length < 3) {
                    String usage = plugin.getTranslationManager().get("messages.clear-usage", "<red>Usage: /enchantrestrict clear [playername] [enchantment]</red>");
                    MessageUtil.sendMessage(sender, prefix, usage);
                    return true;
                }
                String clearTargetName = args[1];
                // The player lookup follows the same rules as in give, including the possible
                // prefix match.
                Player clearTarget = Bukkit.getPlayer(clearTargetName);
                if (clearTarget == null || !clearTarget.isOnline()) {
                    String notFound = plugin.getTranslationManager().get("messages.player-not-found", "<red>Player '{player}' is not found or online.</red>").replace("{player}", clearTargetName);
                    MessageUtil.sendMessage(sender, prefix, notFound);
                    return true;
                }
                String clearEnchName = args[2];
                Enchantment clearMatch = getEnchantmentSafely(clearEnchName);
                if (clearMatch == null) {
                    String invalid = plugin.getTranslationManager().get("messages.invalid-enchantment", "<red>Invalid enchantment: {enchantment}</red>").replace("{enchantment}", clearEnchName);
                    MessageUtil.sendMessage(sender, prefix, invalid);
                    return true;
                }
                
                // The count is the number of items actually changed. An item whose listener
                // cancelled one of the two events is not counted.
                int count = clearPlayerEnchantment(clearTarget, clearMatch);
                
                String formattedName = formatEnchantmentName(clearMatch);
                // All three placeholders are replaced in turn. A translation that leaves one of
                // them out simply drops that value from the text.
                String msgToSender = plugin.getTranslationManager().get("messages.clear-success-sender", "<green>Successfully stripped all instances of <yellow>{enchantment}</yellow> from <yellow>{player}</yellow>'s inventory (removed/modified {count} items).</green>")
                    .replace("{enchantment}", formattedName)
                    .replace("{player}", clearTarget.getName())
                    .replace("{count}", String.valueOf(count));
                String msgToTarget = plugin.getTranslationManager().get("messages.clear-success-recipient", "<red>All instances of <yellow>{enchantment}</yellow> have been stripped from your inventory by an administrator.</red>")
                    .replace("{enchantment}", formattedName);
                
                MessageUtil.sendMessage(sender, prefix, msgToSender);
                MessageUtil.sendMessage(clearTarget, prefix, msgToTarget);
                // The message and the sound go to the target even when count is 0.
                SoundLoader.playSound(plugin, clearTarget, "interceptions.command-clear", Sound.BLOCK_ANVIL_LAND, 0.6f, 1.0f);
                return true;

            case "bypass":
                // The bypass list is only informational text from translations; it neither reads
                // nor changes any permission or config value.
                String bypassHeader = plugin.getTranslationManager().get("messages.bypass-header", "<gold>=== SyveLix Bypass Permissions ===</gold>");
                String bypassVillager = plugin.getTranslationManager().get("messages.bypass-villager", "<yellow>1. Villagers Trade Bypass:</yellow> <green>syvelix.bypass.trade</green> <gray>(and granular .trade.<enchant>)</gray>");
                String bypassTable = plugin.getTranslationManager().get("messages.bypass-table", "<yellow>2. Enchanting Table Bypass:</yellow> <green>syvelix.bypass.table</green> <gray>(and granular .table.<enchant>)</gray>");
                String bypassCraftplace = plugin.getTranslationManager().get("messages.bypass-craftplace", "<yellow>3. Craft & Place Table Bypass:</yellow> <green>syvelix.bypass.table.craft</green> / <green>place</green> / <green>craftandplace</green>");

                MessageUtil.sendMessage(sender, prefix, " ");
                MessageUtil.sendMessage(sender, prefix, bypassHeader);
                MessageUtil.sendMessage(sender, prefix, bypassVillager);
                MessageUtil.sendMessage(sender, prefix, bypassTable);
                MessageUtil.sendMessage(sender, prefix, bypassCraftplace);
                MessageUtil.sendMessage(sender, prefix, " ");
                return true;

            default:
                // An unknown word, including one produced by an alias that points to a nonexistent
                // subcommand, shows the help and returns true.
                sendHelp(sender, prefix);
                return true;
        }
    }

    /**
     * Scans the storage, armour and extra arrays from the player's inventory and returns how many
     * items were stripped. Items are changed through the ItemStack objects inside the returned
     * arrays, and no setContents call is made afterwards. An item already stripped in an earlier
     * pass no longer holds the enchantment, so if a later pass sees it again, it returns false and
     * is not counted twice.
     */
    private int clearPlayerEnchantment(Player player, Enchantment enchantment) {
        int count = 0;

        // 1. Clean Inventory Storage contents
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Empty slots come back as null or AIR and are skipped before any meta is read.
            if (item == null || item.getType() == Material.AIR) continue;
            if (stripEnchantmentFromItem(player, item, enchantment)) {
                count++;
            }
        }

        // 2. Clean Armor equipment
        ItemStack[] armor = player.getInventory().getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            ItemStack item = armor[i];
            if (item == null || item.getType() == Material.AIR) continue;
            if (stripEnchantmentFromItem(player, item, enchantment)) {
                count++;
            }
        }

        // 3. Clean Extra contents (Offhand, etc.)
        ItemStack[] extra = player.getInventory().getExtraContents();
        // The null test keeps the extra pass optional; an empty array simply skips the loop.
        if (extra != null) {
            for (int i = 0; i < extra.length; i++) {
                ItemStack item = extra[i];
                if (item == null || item.getType() == Material.AIR) continue;
                if (stripEnchantmentFromItem(player, item, enchantment)) {
                    count++;
                }
            }
        }

        // An inventory with no matching items gives 0, and the caller still reports success with
        // that count.
        return count;
    }

    /**
     * Detects the enchantment either as stored on a book or as applied to the item, gives
     * listeners two chances to veto, and then removes it from both places. Returns true only when
     * something was removed; it returns false when the enchantment is absent or when either event
     * is cancelled.
     */
    private boolean stripEnchantmentFromItem(Player player, ItemStack item, Enchantment enchantment) {
        boolean hasEnch = false;
        int level = 0;

        // Check item metadata types
        if (item.hasItemMeta()) {
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
                if (((org.bukkit.inventory.meta.EnchantmentStorageMeta) meta).hasStoredEnchant(enchantment)) {
                    hasEnch = true;
                    level = ((org.bukkit.inventory.meta.EnchantmentStorageMeta) meta).getStoredEnchantLevel(enchantment);
                }
            } else {
                if (meta.hasEnchant(enchantment)) {
                    hasEnch = true;
                    level = meta.getEnchantLevel(enchantment);
                }
            }
        }

        // Also check raw enchantment applications fallback
        if (item.containsEnchantment(enchantment)) {
            hasEnch = true;
            if (level == 0) {
                level = item.getEnchantmentLevel(enchantment);
            }
        }

        if (!hasEnch) {
            return false;
        }

        // Run pre remove event API
        com.github.syvelix.api.event.EnchantRestrictPreRemoveEvent apiEvent = 
            new com.github.syvelix.api.event.EnchantRestrictPreRemoveEvent(player, item, null, enchantment, 0);
        Bukkit.getPluginManager().callEvent(apiEvent);
        if (apiEvent.isCancelled()) return false;

        // Run internal enchantment removal event API
        com.github.syvelix.api.event.EnchantmentRemovalEvent removalEvent = 
            new com.github.syvelix.api.event.EnchantmentRemovalEvent(player, item, enchantment, level);
        Bukkit.getPluginManager().callEvent(removalEvent);
        if (removalEvent.isCancelled()) return false;

        boolean modified = false;

        // Strip enchantment from stored storage or meta
        if (item.hasItemMeta()) {
            // A fresh meta copy is taken after the events, because listeners may have changed the
            // item, and it is written back with setItemMeta once it has been edited.
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta) {
                org.bukkit.inventory.meta.EnchantmentStorageMeta storageMeta = (org.bukkit.inventory.meta.EnchantmentStorageMeta) meta;
                if (storageMeta.hasStoredEnchant(enchantment)) {
                    storageMeta.removeStoredEnchant(enchantment);
                    item.setItemMeta(storageMeta);
                    modified = true;
                }
            } else {
                if (meta.hasEnchant(enchantment)) {
                    meta.removeEnchant(enchantment);
                    item.setItemMeta(meta);
                    modified = true;
                }
            }
        }

        // Direct unsafe raw cleanup fallback
        if (item.containsEnchantment(enchantment)) {
            item.removeEnchantment(enchantment);
            modified = true;
        }

        // modified can be false even though hasEnch was true, if the enchantment disappeared
        // between detection and removal, for example through a listener.
        return modified;
    }

    /**
     * Sends every help line, each from its own translation key with an inline fallback. The lines
     * are framed by blank lines to match the list and bypass output.
     */
    private void sendHelp(CommandSender sender, String prefix) {
        MessageUtil.sendMessage(sender, prefix, " ");
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-header", "<yellow>--- <gold>SyveLix Admin Commands</gold> ---</yellow>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-gui", "<gray>/enchantrestrict <gold>gui</gold> - Open the modular interactive admin inventory setup panel.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-reload", "<gray>/enchantrestrict <gold>reload</gold> - Force reload the system configurations and limits.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-list", "<gray>/enchantrestrict <gold>list</gold> - Displays all restricted table & trade enchantments.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-language", "<gray>/enchantrestrict <gold>language <en|ru></gold> - Set the plugin localization language safely.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-toggle", "<gray>/enchantrestrict <gold>toggle <table|trade></gold> - Speed toggle restriction sections.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-add", "<gray>/enchantrestrict <gold>add <table|trade> <enchantment></gold> - Restrict an enchantment.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-remove", "<gray>/enchantrestrict <gold>remove <table|trade> <enchantment></gold> - Lift restriction on an enchantment.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-give", "<gray>/enchantrestrict <gold>give</gold> [player] [enchantment] [level] - Give custom scrolls.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-clear", "<gray>/enchantrestrict <gold>clear</gold> [player] [enchantment] - Clear enchants from inventory.</gray>"));
        MessageUtil.sendMessage(sender, prefix, plugin.getTranslationManager().get("messages.help-bypass", "<gray>/enchantrestrict <gold>bypass</gold> - Shows information about the 3 permission bypass types.</gray>"));
        MessageUtil.sendMessage(sender, prefix, " ");
    }

    /**
     * Returns null for null or blank input. It strips an optional "minecraft:" prefix (10
     * characters), looks the rest up as a minecraft-namespaced key, and then falls back to a scan
     * that matches either the key's path or getName(), ignoring case. For example, "
     * Minecraft:Sharpness " becomes "sharpness" and resolves by key. Input from any other
     * namespace, such as "foo:bar", keeps its colon and matches nothing.
     */
    private Enchantment getEnchantmentSafely(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        String cleanKey = key.toLowerCase().trim();
        
        if (cleanKey.startsWith("minecraft:")) {
            cleanKey = cleanKey.substring(10);
        }
        
        // Safely resolve by plain minecraft key first
        try {
            // NamespacedKey.minecraft throws on characters outside its allowed set, such as a
            // space or a remaining colon. The catch lets the scan below handle such input instead
            // of failing the command.
            Enchantment ench = Enchantment.getByKey(org.bukkit.NamespacedKey.minecraft(cleanKey));
            if (ench != null) return ench;
        } catch (Throwable ignored) {}

        // Fallback: search values for key match
        for (Enchantment opt : Enchantment.values()) {
            if (opt.getKey().getKey().equalsIgnoreCase(cleanKey) || opt.getName().equalsIgnoreCase(cleanKey)) {
                return opt;
            }
        }
        return null;
    }

    /**
     * Builds suggestions for each argument position and filters them by a case-insensitive prefix
     * of what has been typed. Any throwable is logged, and an empty list is returned, so a failing
     * config read never breaks the client's completion.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        try {
            if (args == null || args.length == 0) {
                return Collections.emptyList();
            }

            // As in onCommand, the array slot is overwritten. At position 1 the search then uses
            // the resolved name: with alias r mapped to reload, typing "r" filters for "reload",
            // so other names starting with "r" are not offered.
            if (args[0] != null && !args[0].trim().isEmpty()) {
                String originalArg0 = args[0].toLowerCase();
                try {
                    String resolvedSubcommand = plugin.getConfig().getString("command-aliases." + originalArg0);
                    if (resolvedSubcommand != null && !resolvedSubcommand.trim().isEmpty()) {
                        args[0] = resolvedSubcommand.trim().toLowerCase();
                    }
                } catch (Throwable ignored) {}
            }

            boolean hasAdmin = sender.hasPermission("syvelix.admin") || sender.isOp();
            boolean hasGive = sender.hasPermission("syvelix.command.give") || sender.isOp();
            boolean hasClear = sender.hasPermission("syvelix.command.clear") || sender.isOp();

            // Without any of the three flags, nothing is suggested at any position.
            if (!hasAdmin && !hasGive && !hasClear) {
                return Collections.emptyList();
            }

            if (args.length == 1) {
                List<String> list = new ArrayList<>();
                // Admin-only subcommands are listed only for admins, while give and clear also
                // appear for holders of their own node.
                if (hasAdmin) {
                    list.add("gui");
                    list.add("reload");
                    list.add("list");
                    list.add("toggle");
                    list.add("add");
                    list.add("remove");
                    list.add("language");
                    list.add("bypass");
                }
                if (hasAdmin || hasGive) {
                    list.add("give");
                }
                if (hasAdmin || hasClear) {
                    list.add("clear");
                }

                // Suggest any custom command aliases registered in the config
                try {
                    // Alias keys are added lowercased, so each can be completed like a built-in
                    // subcommand.
                    if (plugin.getConfig().contains("command-aliases")) {
                        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("command-aliases");
                        if (sec != null) {
                            for (String aliasKey : sec.getKeys(false)) {
                                list.add(aliasKey.toLowerCase());
                            }
                        }
                    }
                } catch (Throwable ignored) {}
                List<String> res = new ArrayList<>();
                // Both the candidate list and the search text are lowercase, so the match ignores
                // case.
                String search = args[0] != null ? args[0].toLowerCase() : "";
                for (String str : list) {
                    if (str.startsWith(search)) {
                        res.add(str);
                    }
                }
                return res;
            }

            if (args.length == 2) {
                String sub = args[0] != null ? args[0].toLowerCase() : "";
                // Only the primary module names are offered; alternative spellings such as "perms"
                // or "villager" still work in onCommand but are never suggested.
                if (sub.equals("toggle")) {
                    if (!hasAdmin) return Collections.emptyList();
                    List<String> list = new ArrayList<>();
                    list.add("table");
                    list.add("trade");
                    list.add("permissions");
                    list.add("bypass-villager");
                    list.add("bypass-table");
                    list.add("bypass-craftplace");

                    List<String> res = new ArrayList<>();
                    String search = args[1] != null ? args[1].toLowerCase() : "";
                    for (String str : list) {
                        if (str.startsWith(search)) {
                            res.add(str);
                        }
                    }
                    return res;
                }
                // add and remove share the same two module suggestions, which are the names their
                // branches in onCommand accept besides "villager".
                if (sub.equals("add") || sub.equals("remove")) {
                    if (!hasAdmin) return Collections.emptyList();
                    List<String> list = new ArrayList<>();
                    list.add("table");
                    list.add("trade");

                    List<String> res = new ArrayList<>();
                    String search = args[1] != null ? args[1].toLowerCase() : "";
                    for (String str : list) {
                        if (str.startsWith(search)) {
                            res.add(str);
                        }
                    }
                    return res;
                }
                // The language suggestions are exactly the two codes that the language branch
                // accepts.
                if (sub.equals("language") || sub.equals("lang")) {
                    if (!hasAdmin) return Collections.emptyList();
                    List<String> list = new ArrayList<>();
                    list.add("en");
                    list.add("ru");

                    List<String> res = new ArrayList<>();
                    String search = args[1] != null ? args[1].toLowerCase() : "";
                    for (String str : list) {
                        if (str.startsWith(search)) {
                            res.add(str);
                        }
                    }
                    return res;
                }
                // Online player names are matched ignoring case but returned as spelled, so the
                // completed name matches the player's actual name.
                if (sub.equals("give") || sub.equals("clear")) {
                    if (sub.equals("give") && !hasAdmin && !hasGive) return Collections.emptyList();
                    if (sub.equals("clear") && !hasAdmin && !hasClear) return Collections.emptyList();

                    List<String> res = new ArrayList<>();
                    String search = args[1] != null ? args[1].toLowerCase() : "";
                    // Every online player is offered whose name starts with the typed text, with
                    // no filtering by visibility.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().toLowerCase().startsWith(search)) {
                            res.add(p.getName());
                        }
                    }
                    return res;
                }
            }

            if (args.length == 3) {
                String sub = args[0] != null ? args[0].toLowerCase() : "";
                if (sub.equals("add") || sub.equals("remove")) {
                    if (!hasAdmin) return Collections.emptyList();
                    List<String> list = new ArrayList<>();
                    // Only key paths without a namespace, such as "fire_aspect", are suggested,
                    // and getEnchantmentSafely resolves these directly by key.
                    for (Enchantment opt : Enchantment.values()) {
                        list.add(opt.getKey().getKey().toLowerCase());
                    }
                    List<String> res = new ArrayList<>();
                    String search = args[2] != null ? args[2].toLowerCase() : "";
                    for (String str : list) {
                        if (str.startsWith(search)) {
                            res.add(str);
                        }
                    }
                    return res;
                }
                // give and clear offer the same enchantment list at this position, each guarded by
                // its own permission.
                if (sub.equals("give") || sub.equals("clear")) {
                    if (sub.equals("give") && !hasAdmin && !hasGive) return Collections.emptyList();
                    if (sub.equals("clear") && !hasAdmin && !hasClear) return Collections.emptyList();

                    List<String> list = new ArrayList<>();
                    for (Enchantment opt : Enchantment.values()) {
                        list.add(opt.getKey().getKey().toLowerCase());
                    }
                    List<String> res = new ArrayList<>();
                    String search = args[2] != null ? args[2].toLowerCase() : "";
                    for (String str : list) {
                        if (str.startsWith(search)) {
                            res.add(str);
                        }
                    }
                    return res;
                }
            }

            if (args.length == 4) {
                String sub = args[0] != null ? args[0].toLowerCase() : "";
                if (sub.equals("give")) {
                    if (!hasAdmin && !hasGive) return Collections.emptyList();
                    List<String> levels = new ArrayList<>();
                    // These are sample levels only; any integer from 0 to 255 is accepted. "0"
                    // produces a remover scroll.
                    levels.add("0");
                    levels.add("1");
                    levels.add("5");
                    levels.add("10");
                    levels.add("255");
                    List<String> res = new ArrayList<>();
                    // The search is not lowercased because the candidates are digits. Typing "1"
                    // offers "1" and "10".
                    String search = args[3] != null ? args[3] : "";
                    for (String lvl : levels) {
                        if (lvl.startsWith(search)) {
                            res.add(lvl);
                        }
                    }
                    return res;
                }
            }
        } catch (Throwable t) {
            // The full stack trace is logged at SEVERE level, and execution falls through to the
            // empty list below.
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error during tab completion: " + t.getMessage(), t);
        }

        return Collections.emptyList();
    }

    /**
     * Turns a key path into title case by splitting on underscores: "fire_aspect" becomes "Fire
     * Aspect". Empty parts from doubled underscores are skipped, and the final trim removes the
     * trailing space.
     */
    private String formatEnchantmentName(Enchantment enchantment) {
        String key = enchantment.getKey().getKey();
        String[] words = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase()).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Values of 0 or below give an empty string, which is why level-0 scrolls carry no numeral.
     * Values from 1 to 10 become Roman numerals, and anything above 10 is printed in digits, so 12
     * becomes "12".
     */
    private String getRomanOrInteger(int level) {
        if (level <= 0) return "";
        if (level > 10) return String.valueOf(level);
        switch (level) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            case 6: return "VI";
            case 7: return "VII";
            case 8: return "VIII";
            case 9: return "IX";
            case 10: return "X";
            default: return String.valueOf(level);
        }
    }
}
