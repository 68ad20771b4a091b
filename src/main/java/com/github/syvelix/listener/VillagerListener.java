/*
 * Restricts villager trades whose result item carries an enchantment listed in the plugin config.
 * The right-click, merchant-open and merchant-click handlers call filterExistingTrades, and
 * onAcquireTrade checks each trade as a villager gains it. Each check goes through
 * getBlockedEnchantmentRecursive and then getBlockedEnchantment, which merges the global,
 * per-world and per-profession lists. A blocked trade is dropped or rebuilt by
 * processBlockedRecipe according to "villager-trades.action", and rebuilt results carry a
 * "processed_trade" tag so later passes keep them as they are. Clicks on the output slot and trade
 * selections are cancelled for players without a bypass permission, and a
 * VillagerTradeRestrictEvent lets other listeners veto most restrictions.
 */
package com.github.syvelix.listener;

import com.github.syvelix.SyveLix;
import com.github.syvelix.api.event.VillagerTradeRestrictEvent;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.SoundLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.VillagerAcquireTradeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.TradeSelectEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles merchant-related Bukkit events and also exposes helpers, such as the recursive
 * blocked-enchantment check and filterAllVillagersRealTime, that can be called directly with an
 * AbstractVillager.
 */
public class VillagerListener implements Listener {

    /**
     * Supplies the configuration, API bypass check, database manager, translation manager and both
     * loggers. It is also the namespace for the "lobotomized" and "processed_trade" persistent
     * data keys.
     */
    private final SyveLix plugin;

    public VillagerListener(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Resolves a config string to an Enchantment, or returns null for blank or unknown input. The
     * key is trimmed and lowercased, and a "minecraft:" prefix is stripped. A namespaced lookup is
     * tried first, then a name lookup with a few renames mapped to their legacy constants.
     * Example: " Minecraft:Sharpness" becomes "sharpness"; if getByKey finds nothing, the fallback
     * looks up "DAMAGE_ALL". Any Throwable from either lookup is swallowed, so that step just
     * falls through.
     */
    private Enchantment getEnchantmentSafely(String key) {
        if (key == null || key.trim().isEmpty()) return null;
        String cleanKey = key.toLowerCase().trim();
        if (cleanKey.startsWith("minecraft:")) {
            // 10 is the length of "minecraft:", so only the path part is passed to
            // NamespacedKey.minecraft.
            cleanKey = cleanKey.substring(10);
        }
        try {
            Enchantment ench = Enchantment.getByKey(NamespacedKey.minecraft(cleanKey));
            if (ench != null) return ench;
        } catch (Throwable ignored) {}
        try {
            // Hyphens become underscores before the renames are checked, so "feather-falling"
            // becomes "FEATHER_FALLING" and then maps to "PROTECTION_FALL".
            String legacyName = cleanKey.toUpperCase().replace('-', '_');
            if (legacyName.equals("UNBREAKING")) legacyName = "DURABILITY";
            else if (legacyName.equals("SHARPNESS")) legacyName = "DAMAGE_ALL";
            else if (legacyName.equals("EFFICIENCY")) legacyName = "DIG_SPEED";
            else if (legacyName.equals("FORTUNE")) legacyName = "LOOT_BONUS_BLOCKS";
            else if (legacyName.equals("POWER")) legacyName = "ARROW_DAMAGE";
            else if (legacyName.equals("FLAME")) legacyName = "ARROW_FIRE";
            else if (legacyName.equals("PUNCH")) legacyName = "ARROW_KNOCKBACK";
            else if (legacyName.equals("INFINITY")) legacyName = "ARROW_INFINITE";
            else if (legacyName.equals("FEATHER_FALLING")) legacyName = "PROTECTION_FALL";

            Enchantment legacyEnch = Enchantment.getByName(legacyName);
            if (legacyEnch != null) return legacyEnch;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Depth-first search that returns the first blocked enchantment found. It checks the item's
     * own enchantments first, then each slot of a container block item, then each bundle entry,
     * recursing into every nested item. Null and AIR return null, which also covers empty
     * container slots. The villager is passed down so the same world and profession lists apply at
     * every depth.
     */
    public Enchantment getBlockedEnchantmentRecursive(ItemStack item, AbstractVillager villager) {
        if (item == null || item.getType() == Material.AIR) return null;

        // 1. Check the item itself
        Enchantment blocked = getBlockedEnchantment(item, villager);
        if (blocked != null) return blocked;

        // 2. Check inside containers (e.g. Shulker Boxes)
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta instanceof BlockStateMeta) {
                BlockStateMeta blockStateMeta = (BlockStateMeta) meta;
                // Only block states that are Containers have an inventory to scan. Other
                // BlockStateMeta items, such as a meta-carrying sign or banner, have no contents
                // to check.
                if (blockStateMeta.getBlockState() instanceof Container) {
                    Container container = (Container) blockStateMeta.getBlockState();
                    for (ItemStack content : container.getInventory().getContents()) {
                        Enchantment recursiveBlocked = getBlockedEnchantmentRecursive(content, villager);
                        if (recursiveBlocked != null) return recursiveBlocked;
                    }
                }
            }

            // 3. Check inside Bundles (via reflection, as BundleMeta may be missing on older server versions)
            try {
                // If BundleMeta is absent from the running API, Class.forName throws and the catch
                // below skips the bundle check without failing the whole lookup.
                Class<?> bundleMetaClass = Class.forName("org.bukkit.inventory.meta.BundleMeta");
                if (bundleMetaClass.isInstance(meta)) {
                    java.lang.reflect.Method getItemsMethod = bundleMetaClass.getMethod("getItems");
                    @SuppressWarnings("unchecked")
                    List<ItemStack> items = (List<ItemStack>) getItemsMethod.invoke(meta);
                    for (ItemStack content : items) {
                        Enchantment recursiveBlocked = getBlockedEnchantmentRecursive(content, villager);
                        if (recursiveBlocked != null) return recursiveBlocked;
                    }
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }


    /**
     * Gathers the item's enchantments (the stored ones for enchanted books, the applied ones
     * otherwise) and builds the blocked list. It then returns the first enchantment that matches
     * an entry. Example: a librarian in world "nether", with a world list [mending] and a global
     * librarian list [sharpness], gets blocked = [mending, sharpness].
     */
    private Enchantment getBlockedEnchantment(ItemStack item, AbstractVillager villager) {
        if (item == null || item.getType() == Material.AIR) return null;

        Map<Enchantment, Integer> enchants = new HashMap<>();
        // Enchanted books keep their enchantments as stored enchants
        if (item.getType() == Material.ENCHANTED_BOOK) {
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof EnchantmentStorageMeta) {
                    EnchantmentStorageMeta storageMeta = (EnchantmentStorageMeta) meta;
                    enchants.putAll(storageMeta.getStoredEnchants());
                }
            }
        } else {
            enchants.putAll(item.getEnchantments());
        }

        // Entries are compared exactly as written in the config, while the enchantment keys are
        // lowercased. So only lowercase entries can ever match.
        List<String> blocked = new ArrayList<>();
        
        // Per-world lists are on by default. With no villager there is no world to look up, so
        // only the global list applies.
        boolean enablePerWorld = plugin.getConfig().getBoolean("enable-per-world", true);
        if (enablePerWorld && villager != null) {
            String worldName = villager.getWorld().getName();
            String worldPath = "worlds." + worldName + ".villager-trades.blocked-enchantments";
            // contains is true even for an empty list. An empty world list therefore switches off
            // the global list in that world instead of falling back to it.
            if (plugin.getConfig().contains(worldPath)) {
                blocked.addAll(plugin.getConfig().getStringList(worldPath));
            } else {
                blocked.addAll(plugin.getConfig().getStringList("villager-trades.blocked-enchantments"));
            }
        } else {
            blocked.addAll(plugin.getConfig().getStringList("villager-trades.blocked-enchantments"));
        }

        // Only full Villagers have a profession. Other AbstractVillager types, such as wandering
        // traders, skip the profession lists.
        if (villager instanceof Villager) {
            Villager v = (Villager) villager;
            if (v.getProfession() != null) {
                // The lowercased profession name forms the config key, so LIBRARIAN reads
                // "...blacklist-by-profession.librarian".
                String professionName = v.getProfession().name().toLowerCase();
                List<String> profBlocked = null;
                if (enablePerWorld && villager != null) {
                    String worldName = villager.getWorld().getName();
                    String worldProfPath = "worlds." + worldName + ".villager-trades.blacklist-by-profession." + professionName;
                    if (plugin.getConfig().contains(worldProfPath)) {
                        profBlocked = plugin.getConfig().getStringList(worldProfPath);
                    }
                }
                // A per-world profession list, when present, replaces the global profession list.
                // Either one is added on top of the world or global enchantment list instead of
                // replacing it.
                if (profBlocked == null) {
                    profBlocked = plugin.getConfig().getStringList("villager-trades.blacklist-by-profession." + professionName);
                }
                if (profBlocked != null) {
                    blocked.addAll(profBlocked);
                }
            }
        }

        // The enchantments sit in a HashMap, so when several are blocked, which one is returned
        // follows the map's iteration order.
        for (Enchantment enchantment : enchants.keySet()) {
            if (enchantment == null) continue;
            String key = enchantment.getKey().toString().toLowerCase();
            String shortKey = enchantment.getKey().getKey().toLowerCase();

            // An entry matches in any of three forms: the full key "minecraft:mending", the bare
            // "mending", or the bare key with "minecraft:" prepended. This third form is how bare
            // keys in other namespaces are matched.
            if (blocked.contains(key) || 
                blocked.contains(shortKey) || 
                blocked.contains("minecraft:" + shortKey)) {
                return enchantment;
            }
        }
        return null;
    }

    /**
     * Convenience overload with no villager, so only the global
     * "villager-trades.blocked-enchantments" list is consulted.
     */
    private Enchantment getBlockedEnchantment(ItemStack item) {
        return getBlockedEnchantment(item, null);
    }

    /**
     * Returns false outright when either "general.enable-permissions" or "general.bypass-villager"
     * is off, so no player bypasses then. Otherwise it checks, in order, the plugin API, the two
     * trade-wide nodes, and the two per-enchantment nodes built below. The first grant ends the
     * check.
     */
    public boolean hasBypassPermission(Player player, Enchantment enchantment) {
        if (!plugin.getConfig().getBoolean("general.enable-permissions", true) ||
            !plugin.getConfig().getBoolean("general.bypass-villager", true)) return false;
        if (plugin.getAPI().checkBypass(player, enchantment)) return true;

        if (player.hasPermission("syvelix.bypass.trade") || 
            player.hasPermission("syvelix.bypass.trade.*")) return true;
        
        String keyName = enchantment.getKey().getKey().toLowerCase();
        // The colon becomes a dot, so "minecraft:sharpness" checks
        // "syvelix.bypass.trade.minecraft.sharpness" as well as "...trade.sharpness".
        String namespaceName = enchantment.getKey().toString().toLowerCase().replace(':', '.');

        return player.hasPermission("syvelix.bypass.trade." + keyName) ||
               player.hasPermission("syvelix.bypass.trade." + namespaceName);
    }

    /**
     * Turns the enchantment key into a display name by capitalising each underscore-separated
     * word. Example: "feather_falling" becomes "Feather Falling". Empty pieces from doubled or
     * edge underscores are skipped, and trim removes the trailing space.
     */
    public String formatEnchantmentName(Enchantment enchantment) {
        String key = enchantment.getKey().getKey();
        String[] words = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase())
                  .append(" ");
            }
        }
        return sb.toString().trim();
    }


    /**
     * Returns a fresh map of the item's enchantments: the stored ones for enchanted books, the
     * applied ones otherwise, or an empty map for null or AIR. The debug log lines use it.
     */
    public Map<Enchantment, Integer> getEnchantmentsOfItem(ItemStack item) {
        Map<Enchantment, Integer> enchants = new HashMap<>();
        if (item == null || item.getType() == Material.AIR) return enchants;
        if (item.getType() == Material.ENCHANTED_BOOK) {
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                if (meta instanceof EnchantmentStorageMeta) {
                    EnchantmentStorageMeta storageMeta = (EnchantmentStorageMeta) meta;
                    enchants.putAll(storageMeta.getStoredEnchants());
                }
            }
        } else {
            enchants.putAll(item.getEnchantments());
        }
        return enchants;
    }

    /**
     * Builds a debug text of the item's data. It first tries reflection into the server's
     * CraftItemStack and returns the native item's tag, or its component map where getTag does not
     * exist. If that yields nothing, it returns a summary built from the Bukkit meta. It never
     * throws: every failure falls through to the next, plainer form.
     */
    public String getRawNBTString(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "{}";
        try {
            // Try the unversioned org.bukkit.craftbukkit.inventory.CraftItemStack
            Class<?> craftItemStackClass = null;
            try {
                craftItemStackClass = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
            } catch (ClassNotFoundException e) {
                // The versioned implementation package is taken from the server class's package,
                // using its last segment, when the unversioned class is not found.
                String cbPackage = Bukkit.getServer().getClass().getPackage().getName();
                String version = cbPackage.substring(cbPackage.lastIndexOf('.') + 1);
                craftItemStackClass = Class.forName("org.bukkit.craftbukkit." + version + ".inventory.CraftItemStack");
            }

            if (craftItemStackClass != null) {
                java.lang.reflect.Method asNMSCopyMethod = craftItemStackClass.getMethod("asNMSCopy", ItemStack.class);
                // asNMSCopy is static, hence the null receiver. It returns the server-internal
                // copy of the item.
                Object nmsItemStack = asNMSCopyMethod.invoke(null, item);
                if (nmsItemStack != null) {
                    try {
                        java.lang.reflect.Method getTagMethod = nmsItemStack.getClass().getMethod("getTag");
                        Object tag = getTagMethod.invoke(nmsItemStack);
                        // A null tag means the item has no extra data. In that case control drops
                        // to the meta summary below rather than returning here.
                        if (tag != null) return tag.toString();
                    } catch (NoSuchMethodException ignored) {
                        try {
                            java.lang.reflect.Method getComponentsMethod = nmsItemStack.getClass().getMethod("getComponents");
                            Object components = getComponentsMethod.invoke(nmsItemStack);
                            if (components != null) return components.toString();
                        } catch (Throwable innerIgnore) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The fallback lists the type, display name, lore, and the persistent data key names
        // without their values.
        try {
            if (item.hasItemMeta()) {
                StringBuilder sb = new StringBuilder();
                ItemMeta meta = item.getItemMeta();
                sb.append("{type=").append(item.getType());
                if (meta.hasDisplayName()) {
                    sb.append(", name=").append(meta.getDisplayName());
                }
                if (meta.hasLore()) {
                    sb.append(", lore=").append(meta.getLore());
                }
                java.util.Set<NamespacedKey> pdcKeys = meta.getPersistentDataContainer().getKeys();
                if (!pdcKeys.isEmpty()) {
                    sb.append(", pdc=[");
                    for (NamespacedKey pdKey : pdcKeys) {
                        sb.append(pdKey.toString()).append(", ");
                    }
                    sb.append("]");
                }
                sb.append("}");
                return sb.toString();
            }
        } catch (Throwable ignored) {}

        // Reached for items without meta, or when reading the meta threw.
        return "{type=" + item.getType() + "}";
    }

    /**
     * Runs at HIGHEST priority and skips already-cancelled events, so it sees the recipe after
     * lower-priority listeners have changed it. The restrict event has no player, since none is
     * involved when a villager gains a trade.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAcquireTrade(VillagerAcquireTradeEvent event) {
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) return;

        AbstractVillager villager = event.getEntity();
        MerchantRecipe recipe = event.getRecipe();

        // Skip villagers tagged as lobotomized while the Purpur lobotomize cache option is on
        if (plugin.getConfig().getBoolean("villager-trades.purpur-lobotomize-cache", true) && 
            villager.getPersistentDataContainer().has(new NamespacedKey(plugin, "lobotomized"), PersistentDataType.BYTE)) {
            return;
        }

        ItemStack result = recipe.getResult();
        Enchantment blockedEnch = getBlockedEnchantmentRecursive(result, villager);
        if (blockedEnch != null) {
            VillagerTradeRestrictEvent restrictEvent = new VillagerTradeRestrictEvent(null, villager, recipe, blockedEnch);
            Bukkit.getPluginManager().callEvent(restrictEvent);
            // A listener that cancels the restrict event leaves the acquired trade untouched.
            if (restrictEvent.isCancelled()) return;

            String action = plugin.getConfig().getString("villager-trades.action", "REPLACE");
            // REMOVE_TRADE cancels the acquisition, so the villager never gains the trade. Any
            // other action swaps in the rebuilt recipe. A null result, for example from HIGH_PRICE
            // when the first ingredient is not emeralds, leaves the original recipe in place.
            if (action.equalsIgnoreCase("REMOVE_TRADE")) {
                event.setCancelled(true);
            } else {
                MerchantRecipe processedRecipe = processBlockedRecipe(recipe, blockedEnch);
                if (processedRecipe != null) {
                    event.setRecipe(processedRecipe);
                }
            }
        }
    }

    /**
     * Returns a tagged clone so the caller's item is not modified. When the clone has no meta, as
     * with AIR, it comes back untagged.
     */
    private ItemStack tagAsProcessed(ItemStack item) {
        if (item == null) return null;
        ItemStack clone = item.clone();
        ItemMeta meta = clone.getItemMeta();
        if (meta != null) {
            NamespacedKey key = new NamespacedKey(plugin, "processed_trade");
            meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
            clone.setItemMeta(meta);
        }
        return clone;
    }

    /**
     * True only when the result carries this plugin's "processed_trade" BYTE. filterExistingTrades
     * uses it to leave already-rebuilt trades alone.
     */
    private boolean isRecipeProcessed(MerchantRecipe recipe) {
        ItemStack result = recipe.getResult();
        if (result == null || !result.hasItemMeta()) return false;
        NamespacedKey key = new NamespacedKey(plugin, "processed_trade");
        return result.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /**
     * Rebuilds a blocked trade for the CLEAR_BOOK, HIGH_PRICE and REPLACE actions, matched
     * case-insensitively. Uses, max uses, experience reward, villager experience and price
     * multiplier are copied from the original. Ingredients are copied too, except that HIGH_PRICE
     * changes the first one. Any other action, or a case that fails its checks, returns null and
     * the caller keeps the original recipe.
     */
    private MerchantRecipe processBlockedRecipe(MerchantRecipe recipe, Enchantment blockedEnch) {
        String action = plugin.getConfig().getString("villager-trades.action", "REPLACE");

        if (action.equalsIgnoreCase("CLEAR_BOOK")) {
            // CLEAR_BOOK swaps any blocked result, whatever its type, for a plain book.
            ItemStack cleanBook = new ItemStack(Material.BOOK);
            ItemStack taggedBook = tagAsProcessed(cleanBook);
            MerchantRecipe cleanRecipe = new MerchantRecipe(
                taggedBook,
                recipe.getUses(),
                recipe.getMaxUses(),
                recipe.hasExperienceReward(),
                recipe.getVillagerExperience(),
                recipe.getPriceMultiplier()
            );
            cleanRecipe.setIngredients(recipe.getIngredients());
            return cleanRecipe;
        } else if (action.equalsIgnoreCase("HIGH_PRICE")) {
            // The ingredient list is copied so that replacing the first entry does not touch the
            // original recipe's list.
            List<ItemStack> ingredients = new ArrayList<>(recipe.getIngredients());
            if (!ingredients.isEmpty()) {
                ItemStack emeralds = ingredients.get(0);
                if (emeralds != null && emeralds.getType() == Material.EMERALD) {
                    ItemStack expensiveEmeralds = emeralds.clone();
                    int currentAmount = expensiveEmeralds.getAmount();
                    int multiplier = plugin.getConfig().getInt("villager-trades.high-price-multiplier", 4);
                    // Example with the default multiplier 4: 10 emeralds become 40, while 20 would
                    // be 80 and are capped to 64. The result keeps its blocked enchantment, so the
                    // tag added next is what stops a later pass from multiplying the price again.
                    expensiveEmeralds.setAmount(Math.min(64, currentAmount * multiplier)); // Cap at 64

                    ingredients.set(0, expensiveEmeralds);
                    ItemStack taggedResult = tagAsProcessed(recipe.getResult());
                    MerchantRecipe expensiveRecipe = new MerchantRecipe(
                        taggedResult,
                        recipe.getUses(),
                        recipe.getMaxUses(),
                        recipe.hasExperienceReward(),
                        recipe.getVillagerExperience(),
                        recipe.getPriceMultiplier()
                    );
                    expensiveRecipe.setIngredients(ingredients);
                    return expensiveRecipe;
                }
            }
        } else if (action.equalsIgnoreCase("REPLACE")) {
            // Only SPECIFIC reads a configured enchantment. Every other strategy, including the
            // default "RANDOM_COMPATIBLE", ends up with unbreaking through the fallback below, as
            // does a SPECIFIC key that does not resolve.
            String replacementStrategy = plugin.getConfig().getString("villager-trades.replacement-strategy", "RANDOM_COMPATIBLE");
            Enchantment replacementEnch = null;

            if (replacementStrategy.equalsIgnoreCase("SPECIFIC")) {
                String specKey = plugin.getConfig().getString("villager-trades.specific-default-replacement", "minecraft:unbreaking");
                replacementEnch = getEnchantmentSafely(specKey);
            }

            if (replacementEnch == null) {
                replacementEnch = getEnchantmentSafely("unbreaking");
            }

            if (replacementEnch != null) {
                // The replacement is always an enchanted book, even when the blocked result was
                // another item such as an enchanted sword.
                ItemStack replacedItem = new ItemStack(Material.ENCHANTED_BOOK);
                ItemMeta meta = replacedItem.getItemMeta();
                if (meta instanceof EnchantmentStorageMeta) {
                    EnchantmentStorageMeta storageMeta = (EnchantmentStorageMeta) meta;
                    // Level 3 is stored with the level restriction ignored, so it holds even for
                    // an enchantment whose maximum level is lower.
                    storageMeta.addStoredEnchant(replacementEnch, 3, true);
                    replacedItem.setItemMeta(storageMeta);
                    // The tag matters because the replacement itself may be on the blocked list.
                    // Without it, every later filter pass would rebuild the same trade again.
                    ItemStack taggedResult = tagAsProcessed(replacedItem);
                    MerchantRecipe replacedRecipe = new MerchantRecipe(
                        taggedResult,
                        recipe.getUses(),
                        recipe.getMaxUses(),
                        recipe.hasExperienceReward(),
                        recipe.getVillagerExperience(),
                        recipe.getPriceMultiplier()
                    );
                    replacedRecipe.setIngredients(recipe.getIngredients());
                    return replacedRecipe;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the villager's trade list from a copy. Unblocked trades, tagged processed trades,
     * trades whose restrict event was vetoed, and trades that processBlockedRecipe could not
     * rebuild are kept as they are. REMOVE_TRADE leaves blocked trades out, and other actions
     * substitute the rebuilt recipe. The list is written back only when something changed.
     */
    public void filterExistingTrades(AbstractVillager villager) {
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) return;
        List<MerchantRecipe> recipes = new ArrayList<>(villager.getRecipes());
        boolean modified = false;

        // 1. Debug-mode logging
        boolean debugMode = plugin.getConfig().getBoolean("general.debug-mode", false)
                || plugin.getConfig().getBoolean("general.debug", false);
        if (debugMode) {
            plugin.getLogger().info("[DEBUG-MODE] Accessed/Filtering trades for villager: " + villager.getType() + " (UUID: " + villager.getUniqueId() + ")");
            int i = 0;
            for (MerchantRecipe recipe : recipes) {
                ItemStack res = recipe.getResult();
                // Each recipe is logged with its index, result type, enchantment map and raw data
                // string.
                plugin.getLogger().info("[DEBUG-MODE]   Option #" + (i++) + " Result: " + res.getType() +
                        " | Enchantments: " + getEnchantmentsOfItem(res) +
                        " | Raw NBT: " + getRawNBTString(res));
            }
        }

        // 2. Replace or drop restricted trades
        List<MerchantRecipe> filteredRecipes = new ArrayList<>();
        for (MerchantRecipe recipe : recipes) {
            ItemStack result = recipe.getResult();
            Enchantment blockedEnch = getBlockedEnchantmentRecursive(result, villager);
            if (blockedEnch != null) {
                // A tagged result was already rebuilt by this plugin and is kept without firing
                // the restrict event again.
                if (isRecipeProcessed(recipe)) {
                    filteredRecipes.add(recipe);
                    continue;
                }
                VillagerTradeRestrictEvent restrictEvent = new VillagerTradeRestrictEvent(null, villager, recipe, blockedEnch);
                Bukkit.getPluginManager().callEvent(restrictEvent);
                if (restrictEvent.isCancelled()) {
                    filteredRecipes.add(recipe);
                    continue;
                }

                String action = plugin.getConfig().getString("villager-trades.action", "REPLACE");
                if (action.equalsIgnoreCase("REMOVE_TRADE")) {
                    // Not adding the recipe drops it. Setting the flag makes sure the shortened
                    // list gets written back.
                    modified = true;
                } else {
                    MerchantRecipe processedRecipe = processBlockedRecipe(recipe, blockedEnch);
                    if (processedRecipe != null) {
                        filteredRecipes.add(processedRecipe);
                        modified = true;
                    } else {
                        filteredRecipes.add(recipe);
                    }
                }
            } else {
                filteredRecipes.add(recipe);
            }
        }

        // Skipping the write when nothing changed avoids resetting the villager's recipes on every
        // trigger. Failures from setRecipes are ignored.
        if (modified) {
            try {
                villager.setRecipes(filteredRecipes);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs the trade filter on every click in a villager merchant screen, then guards the output
     * slot. With no villager holder, the block check uses only the global list, since there is no
     * world or profession to read.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        if (event.getInventory().getType() == org.bukkit.event.inventory.InventoryType.MERCHANT) {
            AbstractVillager villagerHolder = null;
            if (event.getInventory().getHolder() instanceof AbstractVillager) {
                villagerHolder = (AbstractVillager) event.getInventory().getHolder();
            }
            if (villagerHolder != null) {
                filterExistingTrades(villagerHolder);
            }

            // Raw slot 2 is the merchant result slot, where inputs 0 and 1 sit before it.
            if (event.getRawSlot() == 2) { // Slot 2 is the merchant output slot
                ItemStack item = event.getCurrentItem();
                Enchantment blockedEnch = getBlockedEnchantmentRecursive(item, villagerHolder);
                if (blockedEnch != null && !hasBypassPermission(player, blockedEnch)) {
                    VillagerTradeRestrictEvent restrictEvent = new VillagerTradeRestrictEvent(player, villagerHolder, null, blockedEnch);
                    Bukkit.getPluginManager().callEvent(restrictEvent);
                    if (restrictEvent.isCancelled()) return;

                    // Cancelling the click stops the player from taking the result. The
                    // restriction is recorded in the database as TRADE_CLICK_BLOCKED, and the
                    // player gets the message and sound.
                    event.setCancelled(true);
                    plugin.getDatabaseManager().logRestrictionAsync(
                            player.getUniqueId(), player.getName(), "TRADE_CLICK_BLOCKED",
                            "Tried to trade restricted enchantment: " + formatEnchantmentName(blockedEnch)
                    );
                    String prefix = plugin.getTranslationManager().getPrefix();
                    // The template supports {enchantment}, {player} and {action}. When the
                    // translation has no entry, the built-in default is used.
                    String messageTemplate = plugin.getTranslationManager().get("messages.trade-blocked",
                            "<red>This merchant is prohibited from selling <yellow>{enchantment}</yellow> scrolls!</red>");
                    String formattedMessage = messageTemplate
                            .replace("{enchantment}", formatEnchantmentName(blockedEnch))
                            .replace("{player}", player.getName())
                            .replace("{action}", plugin.getConfig().getString("villager-trades.action", "REPLACE"));
                    MessageUtil.sendMessage(player, prefix, formattedMessage);
                    // The sound comes from "interceptions.trade-blocked", with ENTITY_VILLAGER_NO
                    // at volume and pitch 1.0 as the fallback.
                    SoundLoader.playSound(plugin, player, "interceptions.trade-blocked", Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getRightClicked() instanceof AbstractVillager) {
            AbstractVillager villager = (AbstractVillager) event.getRightClicked();
            filterExistingTrades(villager);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getInventory().getType() == org.bukkit.event.inventory.InventoryType.MERCHANT &&
            event.getInventory().getHolder() instanceof AbstractVillager) {
            AbstractVillager villager = (AbstractVillager) event.getInventory().getHolder();
            filterExistingTrades(villager);

            // Log remaining restricted trades, and every trade when debug mode is on
            boolean debugMode = plugin.getConfig().getBoolean("general.debug-mode", false)
                    || plugin.getConfig().getBoolean("general.debug", false);
            // getRecipes is read again on each pass, so the scan sees the list as
            // filterExistingTrades left it.
            for (int i = 0; i < villager.getRecipes().size(); i++) {
                MerchantRecipe recipe = villager.getRecipes().get(i);
                ItemStack result = recipe.getResult();
                Enchantment blocked = getBlockedEnchantmentRecursive(result, villager);
                if (blocked != null) {
                    plugin.getFileLogger().log("[InventoryOpen] Scanned and logged restricted trade containing " + blocked.getKey().getKey() + " for villager: " + villager.getType());
                }

                if (debugMode && event.getPlayer() instanceof Player) {
                    Player player = (Player) event.getPlayer();
                    plugin.getLogger().info("[DEBUG-MODE] Merchant inventory opened by player: " + player.getName() +
                            " | Trade #" + i + " result item: " + result.getType() +
                            " | Enchantments: " + getEnchantmentsOfItem(result) +
                            " | Raw NBT: " + getRawNBTString(result));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTradeSelect(TradeSelectEvent event) {
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        MerchantInventory merchantInventory = event.getInventory();
        Merchant merchant = merchantInventory.getMerchant();
        // Only villager merchants are handled. Merchants of other kinds are ignored.
        if (!(merchant instanceof AbstractVillager)) return;
        AbstractVillager villager = (AbstractVillager) merchant;

        int index = event.getIndex();
        List<MerchantRecipe> recipes = merchant.getRecipes();
        if (index >= 0 && index < recipes.size()) {
            MerchantRecipe recipe = recipes.get(index);
            ItemStack result = recipe.getResult();

            // 1. Trade select debug logging
            boolean debugMode = plugin.getConfig().getBoolean("general.debug-mode", false)
                    || plugin.getConfig().getBoolean("general.debug", false);
            if (debugMode) {
                plugin.getLogger().info("[DEBUG-MODE] Trade accessed/selected! Player: " + player.getName() +
                        " | Option Index: " + index +
                        " | Item: " + result.getType() +
                        " | Enchantments: " + getEnchantmentsOfItem(result) +
                        " | Raw NBT: " + getRawNBTString(result));
            }

            // 2. Blocked trade selection check
            Enchantment blockedEnch = getBlockedEnchantmentRecursive(result, villager);
            if (blockedEnch != null && !hasBypassPermission(player, blockedEnch)) {
                plugin.getFileLogger().log("[TradeSelectEvent] Intercepted restricted trade selection! Player: " + player.getName() +
                        " selected trade option " + index + " with restricted enchantment: " + blockedEnch.getKey().getKey() +
                        ". Action action=" + plugin.getConfig().getString("villager-trades.action", "REPLACE") +
                        ". Trade option selection BLOCKED.");

                event.setCancelled(true);
                plugin.getDatabaseManager().logRestrictionAsync(
                        player.getUniqueId(), player.getName(), "TRADE_SELECT_BLOCKED",
                        "Trade select blocked on restricted enchantment: " + formatEnchantmentName(blockedEnch)
                );

                // Clear the result slot
                try {
                    // Cancelling the selection does not by itself empty the result slot, so it is
                    // cleared here. Any error from setItem is ignored.
                    merchantInventory.setItem(2, null);
                } catch (Throwable ignored) {}

                String prefix = plugin.getTranslationManager().getPrefix();
                String messageTemplate = plugin.getTranslationManager().get("messages.trade-blocked",
                        "<red>This merchant is prohibited from selling <yellow>{enchantment}</yellow> scrolls!</red>");
                String formattedMessage = messageTemplate
                        .replace("{enchantment}", formatEnchantmentName(blockedEnch))
                        .replace("{player}", player.getName())
                        .replace("{action}", plugin.getConfig().getString("villager-trades.action", "REPLACE"));
                MessageUtil.sendMessage(player, prefix, formattedMessage);
                SoundLoader.playSound(plugin, player, "interceptions.trade-blocked", Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        }
    }

    /**
     * Runs filterExistingTrades on every AbstractVillager in all loaded worlds. Then, for each
     * online player with a villager merchant screen open, it reopens that screen. It returns at
     * once when villager trades are disabled.
     */
    public void filterAllVillagersRealTime() {
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) return;

        for (World world : Bukkit.getWorlds()) {
            for (AbstractVillager villager : world.getEntitiesByClass(AbstractVillager.class)) {
                filterExistingTrades(villager);
            }
        }
        
        // Reopen open merchant screens so they show the filtered trades
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only top inventories that are merchant screens backed by an AbstractVillager are
            // reopened. Other open inventories are left alone.
            if (player.getOpenInventory().getTopInventory() instanceof MerchantInventory) {
                MerchantInventory merchantInv = (MerchantInventory) player.getOpenInventory().getTopInventory();
                Merchant merchant = merchantInv.getMerchant();
                if (merchant instanceof AbstractVillager) {
                    AbstractVillager villager = (AbstractVillager) merchant;
                    // Reopening resends the trade list. It is forced, as the villager is already
                    // trading with this player and an unforced open would be refused.
                    player.openMerchant(villager, true);
                }
            }
        }
    }
}
