/*
 * Restricts which enchantments players can get from the enchanting table, and can also forbid
 * crafting or placing the table itself. When a table is prepared, onPrepareEnchant reads the
 * per-world or global blocked list and rewrites the offers array, either swapping each blocked
 * offer for a random compatible enchantment or hiding it. When an offer is taken, onEnchant
 * applies the same list to the enchantments about to be added. Both handlers share
 * hasBypassPermission, getRandomReplacementEnchantment and the name-based compatibility check, and
 * both fire EnchantRestrictEvent so listeners can cancel a restriction. The craft and place
 * handlers cancel the event, message the player and play a sound unless a bypass applies.
 */
package com.github.syvelix.listener;

import com.github.syvelix.SyveLix;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.SoundLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.enchantment.PrepareItemEnchantEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no state besides the plugin reference and reads every setting from plugin.getConfig() on
 * each event rather than caching it.
 */
public class TableListener implements Listener {

    /**
     * Source of the config, API bypass check, file logger, translations and database logging used
     * by the handlers.
     */
    private final SyveLix plugin;

    public TableListener(@NotNull SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks whether the player has a bypass permission for an enchantment in the enchanting table.
     * Permission path: syvelix.bypass.table.[enchantment_key]
     */
    private boolean hasBypassPermission(@NotNull Player player, @NotNull Enchantment enchantment) {
        // Skip permission checks if permissions are disabled
        if (!plugin.getConfig().getBoolean("general.enable-permissions", true) ||
            !plugin.getConfig().getBoolean("general.bypass-table", true)) {
            // Either switch being off disables every table bypass, including the API check below,
            // so a blocked enchantment is then restricted for everyone.
            return false;
        }
        // The plugin API is consulted first, and a true result grants the bypass without any
        // permission lookup.
        if (plugin.getAPI().checkBypass(player, enchantment)) return true;
        // The blanket nodes cover every enchantment at once; the per-enchantment nodes are checked
        // only when neither is held.
        if (player.hasPermission("syvelix.bypass.table") || player.hasPermission("syvelix.bypass.table.*")) {
            return true;
        }
        // Short key without its namespace, e.g. sharpness for minecraft:sharpness, giving the node
        // syvelix.bypass.table.sharpness.
        String keyName = enchantment.getKey().getKey().toLowerCase();
        // The colon in the full key becomes a dot, so a permission node such as
        // syvelix.bypass.table.minecraft.sharpness matches the namespaced form.
        String namespaceName = enchantment.getKey().toString().toLowerCase().replace(':', '.');
        // Either form grants the bypass, so a short-key node also matches an enchantment with the
        // same path in any namespace.
        return player.hasPermission("syvelix.bypass.table." + keyName) ||
               player.hasPermission("syvelix.bypass.table." + namespaceName);
    }

    /**
     * Formats an enchantment registry key to a nice title format (e.g. fire_protection -> Fire Protection).
     */
    private String formatEnchantmentName(@NotNull Enchantment enchantment) {
        String key = enchantment.getKey().getKey(); // e.g. "infinity"
        // Splitting on underscores yields one word per segment; consecutive underscores produce
        // empty segments, which the loop skips.
        String[] words = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                // Only the first letter is upper-cased and the rest lower-cased, so
                // fire_protection becomes Fire Protection.
                sb.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase())
                  .append(" ");
            }
        }
        // trim drops the trailing space left after the last word.
        return sb.toString().trim();
    }

    /**
     * Name-based compatibility check used alongside canEnchantItem, following vanilla item categories.
     * Hand items, fishing rods, bows, and tridents do *not* support Sharpness or any armor enchantments.
     */
    public static boolean isEnchantmentCompatible(@Nullable Enchantment ench, @Nullable Material mat) {
        // Null inputs count as incompatible rather than throwing.
        if (ench == null || mat == null) return false;
        // Only the key path is compared, so the namespace is ignored, and matching uses substrings
        // of lowercase material names such as diamond_chestplate.
        String enchStr = ench.getKey().getKey().toLowerCase();
        String matStr = mat.name().toLowerCase();

        // Vanilla compatibility of special enchants
        if (enchStr.equals("unbreaking") || enchStr.equals("mending") || enchStr.equals("vanishing_curse")) {
            // Any item with durability qualifies, and wearables such as carved pumpkins, heads and
            // skulls, plus the compass, are accepted by name even without durability.
            return mat.getMaxDurability() > 0 || matStr.contains("helmet") || matStr.contains("chestplate") || 
                   matStr.contains("leggings") || matStr.contains("boots") || matStr.equals("elytra") || 
                   matStr.equals("carved_pumpkin") || matStr.contains("head") || matStr.contains("skull") ||
                   matStr.equals("compass");
        }
        
        // The binding curse accepts only wearable items, not every durable one.
        if (enchStr.equals("binding_curse")) {
            return matStr.contains("helmet") || matStr.contains("chestplate") || matStr.contains("leggings") || 
                   matStr.contains("boots") || matStr.equals("elytra") || matStr.equals("carved_pumpkin") || 
                   matStr.contains("head") || matStr.contains("skull");
        }
        if (enchStr.equals("aqua_affinity") || enchStr.equals("respiration")) {
            // Any material whose name contains helmet matches, which already includes
            // turtle_helmet.
            return matStr.contains("helmet") || matStr.equals("turtle_helmet");
        }
        if (enchStr.equals("depth_strider") || enchStr.equals("feather_falling") || enchStr.equals("frost_walker") || enchStr.equals("soul_speed")) {
            return matStr.contains("boots");
        }
        if (enchStr.equals("swift_sneak")) {
            return matStr.contains("leggings");
        }
        if (enchStr.equals("protection") || enchStr.equals("fire_protection") || enchStr.equals("blast_protection") || enchStr.equals("projectile_protection") || enchStr.equals("thorns")) {
            return matStr.contains("helmet") || matStr.contains("chestplate") || matStr.contains("leggings") || matStr.contains("boots") || matStr.equals("turtle_helmet");
        }
        if (enchStr.equals("sharpness") || enchStr.equals("smite") || enchStr.equals("bane_of_arthropods")) {
            // The axe clause excludes pickaxe because diamond_pickaxe also contains axe;
            // diamond_axe passes, diamond_pickaxe does not.
            return matStr.contains("sword") || (matStr.contains("axe") && !matStr.contains("pickaxe")) || matStr.contains("mace");
        }
        // Both sweeping_edge and sweeping are accepted, so either key name for that enchantment
        // matches.
        if (enchStr.equals("knockback") || enchStr.equals("fire_aspect") || enchStr.equals("looting") || enchStr.equals("sweeping_edge") || enchStr.equals("sweeping")) {
            return matStr.contains("sword");
        }
        if (enchStr.equals("density") || enchStr.equals("breach") || enchStr.equals("wind_burst")) {
            return matStr.contains("mace");
        }
        if (enchStr.equals("efficiency")) {
            // Digging tools of every kind plus shears accept efficiency.
            return matStr.contains("pickaxe") || matStr.contains("shovel") || (matStr.contains("axe") && !matStr.contains("pickaxe")) || matStr.contains("hoe") || matStr.contains("shears");
        }
        // Shears are left out here, unlike for efficiency.
        if (enchStr.equals("silk_touch") || enchStr.equals("fortune")) {
            return matStr.contains("pickaxe") || matStr.contains("shovel") || (matStr.contains("axe") && !matStr.contains("pickaxe")) || matStr.contains("hoe");
        }
        if (enchStr.equals("power") || enchStr.equals("punch") || enchStr.equals("flame") || enchStr.equals("infinity")) {
            // Exact equality keeps crossbow from matching bow as a substring.
            return matStr.equals("bow");
        }
        if (enchStr.equals("multishot") || enchStr.equals("piercing") || enchStr.equals("quick_charge")) {
            return matStr.equals("crossbow");
        }
        if (enchStr.equals("impaling") || enchStr.equals("loyalty") || enchStr.equals("riptide") || enchStr.equals("channeling")) {
            return matStr.equals("trident");
        }
        if (enchStr.equals("luck_of_the_sea") || enchStr.equals("lure")) {
            return matStr.equals("fishing_rod");
        }
        
        // Any enchantment not named above, including non-vanilla ones, is reported incompatible.
        return false;
    }

    /**
     * Asks EnchantmentTarget.includes first; any Throwable it raises switches to the name-based
     * table in the catch block.
     */
    private boolean isTargetCompatible(@Nullable EnchantmentTarget target, @Nullable Material mat) {
        if (target == null || mat == null) return false;
        try {
            return target.includes(mat);
        } catch (Throwable t) {
            // Target names are compared upper-case against upper-case Material names, the reverse
            // of the lowercase matching in isEnchantmentCompatible.
            String targetName = target.name().toUpperCase();
            String name = mat.name();
            switch (targetName) {
                case "ARMOR": return name.contains("HELMET") || name.contains("CHESTPLATE") || name.contains("LEGGINGS") || name.contains("BOOTS");
                case "ARMOR_FEET": return name.contains("BOOTS");
                case "ARMOR_LEGS": return name.contains("LEGGINGS");
                case "ARMOR_TORSO": return name.contains("CHESTPLATE");
                case "ARMOR_HEAD": return name.contains("HELMET");
                case "WEAPON": return name.contains("SWORD") || name.contains("MACE");
                case "TOOL":
                // TOOL and DIGGER share one rule; the AXE substring also matches pickaxes, which
                // PICKAXE already accepts.
                case "DIGGER": return name.contains("PICKAXE") || name.contains("SHOVEL") || name.contains("AXE") || name.contains("HOE") || name.equals("SHEARS");
                case "BOW": return name.equals("BOW");
                case "FISHING_ROD": return name.equals("FISHING_ROD");
                // Breakable means any material with a nonzero max durability.
                case "BREAKABLE": return mat.getMaxDurability() > 0;
                case "WEARABLE": return name.contains("HELMET") || name.contains("CHESTPLATE") || name.contains("LEGGINGS") || name.contains("BOOTS") || name.equals("ELYTRA") || name.equals("CARVED_PUMPKIN") || name.contains("SKULL") || name.contains("HEAD");
                case "TRIDENT": return name.equals("TRIDENT");
                case "CROSSBOW": return name.equals("CROSSBOW");
                case "VANISHABLE": return mat.getMaxDurability() > 0 || name.equals("COMPASS");
                // An unrecognised target name is treated as incompatible.
                default: return false;
            }
        }
    }

    /**
     * Finds a random compatible, unblocked enchantment that is not in the exclude collection.
     */
    @Nullable
    private Enchantment getRandomReplacementEnchantment(@Nullable ItemStack item, @NotNull List<String> blocked, @NotNull Player player, @Nullable Collection<Enchantment> exclude) {
        // Collects every candidate that passes the block and compatibility tests, then draws one
        // uniformly at random.
        List<Enchantment> strictCompatible = new ArrayList<>();
        // A null item leaves mat null, so every candidate is skipped below and the method returns
        // null.
        Material mat = item != null ? item.getType() : null;
        
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment == null) continue;
            // The exclude collection keeps a replacement from duplicating an enchantment that is
            // already offered or already present.
            if (exclude != null && exclude.contains(enchantment)) continue;

            String key = enchantment.getKey().toString().toLowerCase();
            String shortKey = enchantment.getKey().getKey().toLowerCase();
            // A blocked entry may name the full key, the short key, or the short key with a
            // minecraft prefix; entries are compared as written against lowercase keys.
            boolean isBlocked = blocked.contains(key) || blocked.contains(shortKey) || blocked.contains("minecraft:" + shortKey);
            // A blocked enchantment that the player may bypass remains a valid replacement.
            boolean isRestricted = isBlocked && !hasBypassPermission(player, enchantment);
            
            if (isRestricted) continue;
            if (mat == null) continue;

            // Books accept any enchantment, so no compatibility test is run for them.
            if (mat == Material.BOOK || mat.name().equals("ENCHANTED_BOOK")) {
                strictCompatible.add(enchantment);
            } else {
                boolean bukkitCompatible = false;
                // Bukkit's own check is tried first; if it throws, the failure is swallowed and
                // the name-based check decides alone.
                try {
                    if (item != null) bukkitCompatible = enchantment.canEnchantItem(item);
                } catch (Throwable ignored) {}
                
                // Either test passing is enough, so the name table can widen what canEnchantItem
                // allows but never narrow it.
                if (bukkitCompatible || isEnchantmentCompatible(enchantment, mat)) {
                    strictCompatible.add(enchantment);
                }
            }
        }
        
        if (!strictCompatible.isEmpty()) {
            // Math.random() is in [0,1), so the index runs from 0 to size-1; with three
            // candidates, a draw of 0.7 gives 2.1, which truncates to index 2.
            return strictCompatible.get((int) (Math.random() * strictCompatible.size()));
        }

        return null;
    }

    /**
     * Intervene in PrepareItemEnchantEvent. Remove or replace the blocked options in the offers.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPrepareEnchant(PrepareItemEnchantEvent event) {
        // When the table feature is off, the offers pass through untouched.
        if (!plugin.getConfig().getBoolean("enchantment-table.enabled", true)) return;

        Player player = event.getEnchanter();
        
        // Check permissions
        if (plugin.getConfig().getBoolean("general.enable-permissions", true) &&
            plugin.getConfig().getBoolean("general.bypass-table", true)) {
            // A holder of the blanket node skips every step below, including the API event,
            // whenever permissions and table bypasses are both enabled.
            if (player.hasPermission("syvelix.bypass.table") || player.hasPermission("syvelix.bypass.table.*")) {
                return;
            }
        }

        // Call custom EnchantRestrictEvent for API interception (Item Preparing)
        com.github.syvelix.api.event.EnchantRestrictEvent restrictEvent = new com.github.syvelix.api.event.EnchantRestrictEvent(player, event.getItem(), event.getOffers());
        // A listener that cancels this event leaves every offer of this preparation unchanged; the
        // event is fired before the null check on offers.
        org.bukkit.Bukkit.getPluginManager().callEvent(restrictEvent);
        if (restrictEvent.isCancelled()) {
            return;
        }

        // Assigning into this array below changes or hides table slots directly, since a null
        // entry shows no offer in that slot.
        EnchantmentOffer[] offers = event.getOffers();
        if (offers == null) return;

        // When per-world lists are on and the world has a path such as
        // worlds.nether.enchantment-table.blocked-enchantments, that list replaces the global one,
        // even if it is empty; otherwise the global list applies.
        boolean enablePerWorld = plugin.getConfig().getBoolean("enable-per-world", true);
        List<String> blocked;
        if (enablePerWorld && player != null && player.getWorld() != null) {
            String worldName = player.getWorld().getName();
            String worldPath = "worlds." + worldName + ".enchantment-table.blocked-enchantments";
            blocked = plugin.getConfig().contains(worldPath) ? plugin.getConfig().getStringList(worldPath) : plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
        } else {
            blocked = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
        }
        // Defaults to true, so blocked offers are swapped rather than hidden unless configured
        // otherwise.
        boolean replaceWithFree = plugin.getConfig().getBoolean("enchantment-table.replace-with-free", true);

        // Track enchantments already chosen in this prepare session so we don't duplicate
        // across sibling slots when replacing (e.g. both slot 0 and slot 2 must not become the same ench).
        Set<Enchantment> chosenInPrepare = new HashSet<>();
        // Seeding the set with every current offer, blocked ones included, keeps replacements from
        // repeating any enchantment already on the table.
        for (EnchantmentOffer offer : offers) {
            if (offer != null && offer.getEnchantment() != null) {
                chosenInPrepare.add(offer.getEnchantment());
            }
        }

        // Iterate over the available choices on the enchantment table
        for (int i = 0; i < offers.length; i++) {
            EnchantmentOffer offer = offers[i];
            // Empty slots and offers without an enchantment are left as they are.
            if (offer == null) continue;

            Enchantment enchantment = offer.getEnchantment();
            if (enchantment == null) continue;

            String key = enchantment.getKey().toString().toLowerCase();
            String shortKey = enchantment.getKey().getKey().toLowerCase();
            
            boolean isBlocked = blocked.contains(key) || blocked.contains(shortKey) || blocked.contains("minecraft:" + shortKey);
            // A blocked enchantment is restricted only if the player lacks a bypass for it.
            boolean shouldRestrict = isBlocked && !hasBypassPermission(player, enchantment);
            
            if (shouldRestrict) {
                // This per-enchantment event carries no offers array, so a listener can exempt
                // just this enchantment; cancelling it keeps the original offer.
                com.github.syvelix.api.event.EnchantRestrictEvent subRestrictEvent = new com.github.syvelix.api.event.EnchantRestrictEvent(player, event.getItem(), null, enchantment);
                org.bukkit.Bukkit.getPluginManager().callEvent(subRestrictEvent);
                if (subRestrictEvent.isCancelled()) {
                    shouldRestrict = false;
                }
            }
            
            if (shouldRestrict) {
                if (replaceWithFree) {
                    // Find a compatible alternative not already offered in this rolling
                    Enchantment replacement = getRandomReplacementEnchantment(event.getItem(), blocked, player, chosenInPrepare);
                    if (replacement != null) {
                        // Recording the replacement before later slots are processed stops two
                        // slots from receiving the same substitute.
                        chosenInPrepare.add(replacement);
                        // The level is clamped to the replacement's range: an offered level 5 with
                        // a replacement whose max level is 3 gives min(5,3)=3, and a level of 0
                        // would be raised to 1.
                        int level = Math.max(1, Math.min(offer.getEnchantmentLevel(), replacement.getMaxLevel()));
                        // The original cost is kept, so the slot still costs the same number of
                        // levels.
                        offers[i] = new EnchantmentOffer(replacement, level, offer.getCost());
                        plugin.getFileLogger().log("[TableListener] Replaced blocked enchantment '" + shortKey + "' with '" + replacement.getKey().getKey() + "' in table slot " + i + " for " + player.getName());
                    } else {
                        // No compatible free enchantment exists for this item — hide the blocked option
                        offers[i] = null;
                        plugin.getFileLogger().log("[TableListener] Hidden blocked enchantment '" + shortKey + "' (no compatible replacement) from table slot " + i + " for " + player.getName());
                    }
                } else {
                    // Hide the blocked option from the offering stack
                    offers[i] = null;
                    plugin.getFileLogger().log("[TableListener] Hidden blocked enchantment '" + shortKey + "' from table slot " + i + " for " + player.getName());
                }
            }
        }
    }

    /**
     * Filters the enchantments actually applied when the player picks an offer.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        // When the table feature is off, the rolled enchantments are applied unchanged.
        if (!plugin.getConfig().getBoolean("enchantment-table.enabled", true)) return;

        Player player = event.getEnchanter();

        // The list is read again here rather than shared with onPrepareEnchant, using the same
        // world-or-global rule, so a config change between the two events applies here.
        boolean enablePerWorld = plugin.getConfig().getBoolean("enable-per-world", true);
        List<String> blocked;
        if (enablePerWorld && player != null && player.getWorld() != null) {
            String worldName = player.getWorld().getName();
            String worldPath = "worlds." + worldName + ".enchantment-table.blocked-enchantments";
            blocked = plugin.getConfig().contains(worldPath) ? plugin.getConfig().getStringList(worldPath) : plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
        } else {
            blocked = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
        }
        // Defaults to REMOVE; any value other than REMOVE or REPLACE_BY_CLEAN still drops the
        // enchantment but logs nothing.
        String action = plugin.getConfig().getString("enchantment-table.blocked-action", "REMOVE");
        boolean replaceWithFree = plugin.getConfig().getBoolean("enchantment-table.replace-with-free", true);
        String prefix = plugin.getTranslationManager().getPrefix();

        Map<Enchantment, Integer> enchants = event.getEnchantsToAdd();
        // filtered collects what will be applied, and it replaces the event's map only when
        // something was altered.
        Map<Enchantment, Integer> filtered = new HashMap<>();
        boolean altered = false;
        String blockedEnchantName = "";

        // The exclusion set starts with both the rolled enchantments and the item's existing ones,
        // so a replacement never duplicates either.
        Set<Enchantment> excludeList = new HashSet<>(enchants.keySet());
        if (event.getItem() != null) {
            excludeList.addAll(event.getItem().getEnchantments().keySet());
        }

        for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
            Enchantment enchantment = entry.getKey();
            
            // An enchantment the item already carries is kept as rolled, without any block check.
            if (event.getItem() != null && event.getItem().getEnchantments().containsKey(enchantment)) {
                filtered.put(enchantment, entry.getValue());
                continue;
            }

            String key = enchantment.getKey().toString().toLowerCase();
            String shortKey = enchantment.getKey().getKey().toLowerCase();
            
            boolean isBlocked = blocked.contains(key) || blocked.contains(shortKey) || blocked.contains("minecraft:" + shortKey);
            boolean shouldRestrict = isBlocked && !hasBypassPermission(player, enchantment);
            
            if (shouldRestrict) {
                // As in onPrepareEnchant, cancelling this per-enchantment event exempts the
                // enchantment.
                com.github.syvelix.api.event.EnchantRestrictEvent restrictEvent = new com.github.syvelix.api.event.EnchantRestrictEvent(player, event.getItem(), null, enchantment);
                org.bukkit.Bukkit.getPluginManager().callEvent(restrictEvent);
                if (restrictEvent.isCancelled()) {
                    shouldRestrict = false;
                }
            }
            
            if (shouldRestrict) {
                if (replaceWithFree) {
                    Enchantment replacement = getRandomReplacementEnchantment(event.getItem(), blocked, player, excludeList);
                    if (replacement != null) {
                        // Recording the replacement stops a later blocked entry in this roll from
                        // drawing the same one.
                        excludeList.add(replacement);
                        altered = true;
                        // Same clamping as for table offers: the rolled level is capped at the
                        // replacement's max level and raised to at least 1.
                        int level = Math.max(1, Math.min(entry.getValue(), replacement.getMaxLevel()));
                        filtered.put(replacement, level);
                        plugin.getFileLogger().log("[TableListener] Replaced blocked enchantment '" + shortKey + "' with '" + replacement.getKey().getKey() + "' on item during enchant for " + player.getName());
                    } else {
                        altered = true;
                        // Only the last unreplaceable enchantment's name is kept for the message,
                        // since each assignment overwrites it.
                        blockedEnchantName = formatEnchantmentName(enchantment);
                        if (action.equalsIgnoreCase("REMOVE")) {
                            // REMOVE logs the removal and leaves this enchantment out of filtered;
                            // the loop goes on with the rest of the roll.
                            plugin.getDatabaseManager().logRestrictionAsync(player.getUniqueId(), player.getName(), "TABLE_REMOVED_ENCHANT", "Stripped restricted enchantment from item: " + blockedEnchantName);
                        } else if (action.equalsIgnoreCase("REPLACE_BY_CLEAN")) {
                            plugin.getDatabaseManager().logRestrictionAsync(player.getUniqueId(), player.getName(), "TABLE_WIPED_BY_CLEAN", "Enchantments completely wiped because player rolled restricted enchantment: " + blockedEnchantName);
                            
                            // Clearing the event's map and returning at once means no enchantment
                            // from this roll is applied, and filtered is discarded.
                            event.getEnchantsToAdd().clear();
                            
                            String messageStripped = plugin.getTranslationManager().get("messages.table-stripped", "<red>Your item's enchantments were completely wiped due to restriction violations!</red>");
                            messageStripped = messageStripped.replace("{player}", player.getName()).replace("{action}", action);
                            MessageUtil.sendMessage(player, prefix, messageStripped);
                            
                            SoundLoader.playSound(plugin, player, "interceptions.table-stripped", Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
                            return;
                        }
                    }
                } else {
                    // Without replace-with-free, every restricted enchantment follows the
                    // blocked-action path directly.
                    altered = true;
                    blockedEnchantName = formatEnchantmentName(enchantment);
                    if (action.equalsIgnoreCase("REMOVE")) {
                        plugin.getDatabaseManager().logRestrictionAsync(player.getUniqueId(), player.getName(), "TABLE_REMOVED_ENCHANT", "Stripped restricted enchantment from item: " + blockedEnchantName);
                    } else if (action.equalsIgnoreCase("REPLACE_BY_CLEAN")) {
                        plugin.getDatabaseManager().logRestrictionAsync(player.getUniqueId(), player.getName(), "TABLE_WIPED_BY_CLEAN", "Enchantments completely wiped because player rolled restricted enchantment: " + blockedEnchantName);
                        
                        event.getEnchantsToAdd().clear();
                        
                        String messageStripped = plugin.getTranslationManager().get("messages.table-stripped", "<red>Your item's enchantments were completely wiped due to restriction violations!</red>");
                        messageStripped = messageStripped.replace("{player}", player.getName()).replace("{action}", action);
                        MessageUtil.sendMessage(player, prefix, messageStripped);
                        
                        SoundLoader.playSound(plugin, player, "interceptions.table-stripped", Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
                        return;
                    }
                }
            } else {
                filtered.put(enchantment, entry.getValue());
            }
        }

        if (altered) {
            // The event's own map is cleared and refilled, so exactly the filtered set is applied.
            event.getEnchantsToAdd().clear();
            event.getEnchantsToAdd().putAll(filtered);
            
            // A non-empty name means at least one enchantment was dropped rather than swapped;
            // this takes priority for the message and sound even if others were replaced.
            if (!blockedEnchantName.isEmpty()) {
                String messageTemplate = plugin.getTranslationManager().get("messages.table-blocked", "<red>The mystical table rejects your offering: <yellow>{enchantment}</yellow> is restricted!</red>");
                String formattedMessage = messageTemplate.replace("{enchantment}", blockedEnchantName).replace("{player}", player.getName()).replace("{action}", action);
                MessageUtil.sendMessage(player, prefix, formattedMessage);
                
                SoundLoader.playSound(plugin, player, "interceptions.table-blocked", Sound.BLOCK_ANVIL_LAND, 0.5f, 1.2f);
            } else {
                // Reached only when every restricted enchantment found a replacement.
                SoundLoader.playSound(plugin, player, "interceptions.table-replaced", Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.0f);
            }
        }
    }

    private boolean isEnchantingTable(@Nullable Material material) {
        if (material == null) return false;
        // Both material names are accepted, so the table is recognised under ENCHANTING_TABLE or
        // ENCHANTMENT_TABLE.
        return material.name().equals("ENCHANTING_TABLE") || material.name().equals("ENCHANTMENT_TABLE");
    }

    /**
     * Intercept placement of an enchanting table if block-craft-and-place is enabled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only enchanting-table placements are considered, and only while block-craft-and-place is
        // on, which defaults to false.
        if (event.getBlock() == null || !isEnchantingTable(event.getBlock().getType())) return;
        boolean blockCraftAndPlace = plugin.getConfig().getBoolean("enchantment-table.block-craft-and-place", false);
        if (!blockCraftAndPlace) return;

        Player player = event.getPlayer();
        if (player == null) return;

        // Bypasses
        if (player.hasPermission("syvelix.admin") || player.isOp()) return;
        // Operators and syvelix.admin holders bypass even when permissions are disabled; the node
        // bypasses need both enable-permissions and bypass-craft-place, with
        // syvelix.bypass.table.place as the placement-specific node.
        if (plugin.getConfig().getBoolean("general.enable-permissions", true)) {
            if (plugin.getConfig().getBoolean("general.bypass-craft-place", true)) {
                if (player.hasPermission("syvelix.bypass.table.place") ||
                    player.hasPermission("syvelix.bypass.table.craftandplace") ||
                    player.hasPermission("syvelix.bypass.table") ||
                    player.hasPermission("syvelix.bypass.table.*") ||
                    player.hasPermission("syvelix.bypass.*")) {
                    return;
                }
            }
        }

        // Cancelling stops the block from being placed.
        event.setCancelled(true);

        String prefix = plugin.getTranslationManager().getPrefix();
        String msg = plugin.getTranslationManager().get("messages.enchanting-table-place-blocked", "<red>Placing Enchantment Tables is restricted on this server!</red>");
        MessageUtil.sendMessage(player, prefix, msg);
        
        try {
            // Sound.valueOf throws if the constant name is absent, in which case the note block
            // bass is tried instead; a failure there is ignored, so the handler never throws.
            SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.valueOf("ENTITY_VILLAGER_NO"), 0.8f, 0.5f);
        } catch (Throwable t) {
            try {
                SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Intercept crafting of an enchanting table if block-craft-and-place is enabled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCraftItem(CraftItemEvent event) {
        // Recipes without a result are skipped, and the check uses the recipe's result type.
        if (event.getRecipe() == null || event.getRecipe().getResult() == null) return;
        if (!isEnchantingTable(event.getRecipe().getResult().getType())) return;
        boolean blockCraftAndPlace = plugin.getConfig().getBoolean("enchantment-table.block-craft-and-place", false);
        if (!blockCraftAndPlace) return;

        // Non-player clickers are not restricted.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // Bypasses
        if (player.hasPermission("syvelix.admin") || player.isOp()) return;
        // Same op, admin and config rules as placement, with syvelix.bypass.table.craft in place
        // of the place node; the craftandplace and blanket nodes cover both handlers.
        if (plugin.getConfig().getBoolean("general.enable-permissions", true)) {
            if (plugin.getConfig().getBoolean("general.bypass-craft-place", true)) {
                if (player.hasPermission("syvelix.bypass.table.craft") ||
                    player.hasPermission("syvelix.bypass.table.craftandplace") ||
                    player.hasPermission("syvelix.bypass.table") ||
                    player.hasPermission("syvelix.bypass.table.*") ||
                    player.hasPermission("syvelix.bypass.*")) {
                    return;
                }
            }
        }

        // Cancelling the craft event keeps the player from taking the crafted table.
        event.setCancelled(true);

        String prefix = plugin.getTranslationManager().getPrefix();
        String msg = plugin.getTranslationManager().get("messages.enchanting-table-craft-blocked", "<red>Crafting Enchantment Tables is restricted on this server!</red>");
        MessageUtil.sendMessage(player, prefix, msg);
        
        try {
            // Same sound fallback as placement: the note block bass plays if the named sound is
            // missing, and any second failure is ignored.
            SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.valueOf("ENTITY_VILLAGER_NO"), 0.8f, 0.5f);
        } catch (Throwable t) {
            try {
                SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.5f);
            } catch (Throwable ignored) {}
        }
    }
}
