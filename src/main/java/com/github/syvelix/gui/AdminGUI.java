/*
 * Builds two chest-style admin screens. The first is a 54-slot panel showing the on/off state of
 * several config switches and the two configured intercept actions. The second is a paged,
 * filterable list of every registered enchantment, each marked by whether it appears in the table
 * or villager-trade blocked list. Both open methods read config and translation text, build every
 * item up front, record the menu type in the player's syvelix_open_gui metadata, then either fill
 * the inventory at once or reveal it in waves through tasks scheduled a few ticks apart. Each
 * delayed wave first asks isSameInventory whether the player still views that menu and stops if
 * not. Per-player filter text and search state live in two static maps keyed by player UUID,
 * shared by every instance; the list screen reads the filter each time it opens.
 */
package com.github.syvelix.gui;

import com.github.syvelix.SyveLix;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.ParticleLoader;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Instances hold only the plugin reference, while the search maps are static, so a filter set
 * through one instance is seen by every other instance.
 */
public final class AdminGUI {

    /**
     * Source of config values (getConfig) and translated text (getTranslationManager), and the
     * owner passed to scheduled tasks and to the metadata value set on the player.
     */
    private final SyveLix plugin;
    /**
     * Maps a player's UUID to an already lower-cased filter string; a missing entry means no
     * filter, and entries leave only through setSearchQuery with null or empty text.
     */
    private static final java.util.Map<java.util.UUID, String> playerSearchQueries = new java.util.HashMap<>();
    /**
     * Maps a player's UUID to a free-form state string stored exactly as given; only the getter
     * and setter below touch it here.
     */
    private static final java.util.Map<java.util.UUID, String> playerSearchStates = new java.util.HashMap<>();

    /**
     * Returns an empty string rather than null when no filter is stored, so
     * openEnchantmentListMenu can test isEmpty() directly and skip filtering.
     */
    public static String getSearchQuery(Player player) {
        return playerSearchQueries.getOrDefault(player.getUniqueId(), "");
    }

    /**
     * Null and empty both clear the entry instead of storing a blank filter.
     */
    public static void setSearchQuery(Player player, String query) {
        if (query == null || query.isEmpty()) {
            playerSearchQueries.remove(player.getUniqueId());
        } else {
            // Lower-casing here lets the list screen compare against lower-cased keys without
            // converting again; "Sharp" is stored as "sharp". Spaces are kept, so " aspect" later
            // matches the formatted name "fire aspect" but neither underscore key.
            playerSearchQueries.put(player.getUniqueId(), query.toLowerCase());
        }
    }

    /**
     * Unlike getSearchQuery, this returns null when nothing is stored, so callers must check for
     * null.
     */
    public static String getSearchState(Player player) {
        return playerSearchStates.get(player.getUniqueId());
    }

    /**
     * Only null removes the entry; an empty string is stored as a real state value.
     */
    public static void setSearchState(Player player, String state) {
        if (state == null) {
            playerSearchStates.remove(player.getUniqueId());
        } else {
            playerSearchStates.put(player.getUniqueId(), state);
        }
    }

    /**
     * Keeps the plugin reference only; nothing is opened or scheduled until an open method is
     * called.
     */
    public AdminGUI(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Decides whether a delayed animation wave may keep writing into inv. Checks run from
     * strictest to loosest: same object or equal, same holder, same holder class name, metadata
     * naming inv's holder class, and finally title text. The first match returns true. A true
     * result lets the task write into the captured inv, which is not necessarily the inventory on
     * screen.
     */
    private boolean isSameInventory(Player player, Inventory inv) {
        // Either argument missing means there is nothing to compare, so the wave is skipped.
        if (player == null || inv == null) return false;
        
        try {
            // Any exception thrown from here on is caught below and turned into false.
            org.bukkit.inventory.InventoryView view = player.getOpenInventory();
            if (view == null) return false;
            
            // The top inventory is the chest part of the view, the part a menu created by this
            // class would occupy.
            Inventory top = view.getTopInventory();
            if (top == null) return false;
            
            // Fast identity bypass
            if (top == inv || top.equals(inv)) {
                return true;
            }

            // Custom holder validation bypass
            if (top.getHolder() != null && inv.getHolder() != null) {
                if (top.getHolder() == inv.getHolder()) {
                    return true;
                }
                // Matching by class name makes any two holders of the same type count as equal,
                // for example two AdminMenuHolder objects from two separate openMainMenu calls.
                if (top.getHolder().getClass().getName().equals(inv.getHolder().getClass().getName())) {
                    return true;
                }
            }

            // Check if player has target metadata active
            if (player.hasMetadata("syvelix_open_gui") && inv.getHolder() != null) {
                // Only the first metadata value is read. The open methods set it to
                // "AdminMenuHolder" or "EnchantmentListHolder", exactly the simple class names of
                // the holders they create, so this succeeds whenever the last menu opened had the
                // same type as inv's holder, whatever the view now shows.
                String expected = player.getMetadata("syvelix_open_gui").get(0).asString();
                if (expected.equals(inv.getHolder().getClass().getSimpleName())) {
                    return true;
                }
            }

            // Fallback: compare the open view's title against the expected menu titles
            String topTitle = view.getTitle();
            // Without a title the text fallback cannot run, so the answer is false.
            if (topTitle == null) return false;
            
            // Match by the holder type of the inventory being checked
            if (inv.getHolder() instanceof AdminMenuHolder) {
                if (topTitle.contains("Control Panel") || topTitle.contains("Панель") || topTitle.contains("Panel")) return true;
            }
            // Same text test for the enchantment list, using words from its default title and
            // their Cyrillic alternatives.
            if (inv.getHolder() instanceof EnchantmentListHolder) {
                if (topTitle.contains("Banned Enchants") || topTitle.contains("Ограничения") || topTitle.contains("Manager") || topTitle.contains("Менеджер")) return true;
            }
            
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Plays two sounds and a short particle burst when a menu opens. The type string picks a
     * preset: "MAIN", "GENERATOR" and "MENU" share the ring effect, and any other value, such as
     * the "LIST" passed by the enchantment list, gets the general sounds and the enchant swirl.
     * Sound and particle switches are read from config on every call.
     */
    private void playOpeningEffects(Player player, String type) {
        // GUI opening sounds
        boolean guiSoundEnabled = plugin.getConfig().getBoolean("gui-sounds.enabled", true);
        // Sounds need both gui-sounds.enabled and general.use-sounds true; each defaults to true
        // when the key is absent.
        if (guiSoundEnabled) {
            // Generic sounds switch
            if (plugin.getConfig().getBoolean("general.use-sounds", true)) {
                String s1path;
                String s1def;
                String s2path;
                String s2def;
                float v1, p1, v2, p2;
                
                // Each branch picks a config path plus a fallback sound name for each of two
                // sounds, with a fixed volume and pitch; all four are handed to
                // SoundLoader.playSound unchanged.
                if ("MAIN".equalsIgnoreCase(type)) {
                    s1path = "gui-effects.sounds.main-panel-sound-1";
                    s1def = "BLOCK_CHEST_OPEN";
                    s2path = "gui-effects.sounds.main-panel-sound-2";
                    s2def = "BLOCK_AMETHYST_BLOCK_CHIME";
                    v1 = 0.4f; p1 = 1.2f;
                    v2 = 0.5f; p2 = 1.1f;
                } else if ("GENERATOR".equalsIgnoreCase(type) || "MENU".equalsIgnoreCase(type)) {
                    s1path = "gui-effects.sounds.generator-sound-1";
                    s1def = "BLOCK_ANVIL_USE";
                    s2path = "gui-effects.sounds.generator-sound-2";
                    s2def = "BLOCK_BEACON_ACTIVATE";
                    v1 = 0.3f; p1 = 1.5f;
                    v2 = 0.4f; p2 = 1.3f;
                } else {
                    s1path = "gui-effects.sounds.general-sound-1";
                    s1def = "ITEM_BOOK_PAGE_TURN";
                    s2path = "gui-effects.sounds.general-sound-2";
                    s2def = "UI_BUTTON_CLICK";
                    v1 = 0.6f; p1 = 1.1f;
                    v2 = 0.3f; p2 = 1.2f;
                }
                // Both sounds are started back to back in the same tick, so they overlap instead
                // of playing in sequence.
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, s1path, s1def, v1, p1);
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, s2path, s2def, v2, p2);
            }
        }

        // Particles if enabled
        if (plugin.getConfig().getBoolean("general.use-particles", true)) {
            try {
                // Base location slightly above the player's feet
                Location loc = player.getLocation().add(0.0, 0.5, 0.0);
                if ("MAIN".equalsIgnoreCase(type) || "GENERATOR".equalsIgnoreCase(type) || "MENU".equalsIgnoreCase(type)) {
                    // Portal particle ring around the player
                    for (double angle = 0.0; angle < Math.PI * 2; angle += Math.PI / 4.0) {
                        double x = Math.cos(angle) * 0.8;
                        double z = Math.sin(angle) * 0.8;
                        // The location is rebuilt from the base location's world and coordinates
                        // rather than by calling add on loc, so loc stays unchanged across
                        // iterations.
                        Location partLoc = new Location(loc.getWorld(), loc.getX() + x, loc.getY() + 0.5, loc.getZ() + z);
                        // Count 1 with zero spread and zero speed puts exactly one particle at
                        // each ring point.
                        spawnSafeParticle(player, Particle.PORTAL, partLoc, 1, 0.0, 0.0, 0.0, 0.0);
                    }
                    // Crit spark right at player's eye level facing
                    Location eyeLoc = player.getEyeLocation().add(player.getLocation().getDirection().multiply(0.8));
                    spawnSafeParticle(player, Particle.CRIT, eyeLoc, 4, 0.1, 0.1, 0.1, 0.02);
                } else {
                    // Small light enchantment swirl right in front of the player
                    Location eyeLoc = player.getEyeLocation().add(player.getLocation().getDirection().multiply(0.7));
                    // Five particles spread 0.15 in each axis at speed 0.05, 0.7 blocks in front
                    // of the eyes.
                    spawnSafeParticle(player, Particle.ENCHANT, eyeLoc, 5, 0.15, 0.15, 0.15, 0.05);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Spawn particle safely with dynamic requirements checking.
     * @param p Player
     * @param particle Target particle enum
     * @param loc Location to spawn
     * @param count count
     * @param dx Spread x
     * @param dy Spread y
     * @param dz Spread z
     * @param speed Speed
     */
    private void spawnSafeParticle(Player p, Particle particle, Location loc, int count, double dx, double dy, double dz, double speed) {
        // A null particle is replaced with CRIT before any checks run.
        if (particle == null) particle = Particle.CRIT;
        try {
            // Particles reported as needing extra data are sent on purpose into the
            // IllegalArgumentException handler below, so they become CRIT instead of calling
            // spawnParticle without data; an IllegalArgumentException raised by spawnParticle
            // itself takes the same path.
            if (ParticleLoader.requiresExtraData(particle)) {
                throw new IllegalArgumentException("Particle requires additional data options");
            }
            p.spawnParticle(particle, loc, count, dx, dy, dz, speed);
        } catch (IllegalArgumentException ignored) {
            // Fallback to safe simple particle
            try {
                // Retries once with CRIT at the same location, count, spread and speed; if that
                // also fails, nothing is shown and nothing is thrown.
                p.spawnParticle(Particle.CRIT, loc, count, dx, dy, dz, speed);
            } catch (Throwable ignored2) {}
        } catch (Throwable ignored) {
        }
    }

    /**
     * Varargs form for fixed lore; with no lore arguments the list is empty and the item gets an
     * empty lore.
     */
    private static ItemStack createGuiItem(Material material, String name, String... lore) {
        return createGuiItem(material, name, java.util.Arrays.asList(lore));
    }

    /**
     * Builds a single item whose name and every lore line pass through
     * MessageUtil.translateHexColorCodes. The lore goes into a new ArrayList, so fixed-size or
     * shared caller lists are never written to. If the material yields no ItemMeta, the bare item
     * is returned with no name or lore.
     */
    private static ItemStack createGuiItem(Material material, String name, java.util.List<String> loreList) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtil.translateHexColorCodes(name));
            java.util.List<String> list = new java.util.ArrayList<>();
            for (String line : loreList) {
                list.add(MessageUtil.translateHexColorCodes(line));
            }
            meta.setLore(list);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Opens the main control panel for one player. Every button is built before the layout is
     * chosen, so the animated waves show the config state read at open time, not at the tick each
     * wave runs. The layout puts buttons at slots 11, 13, 15, 20, 22, 24, 29, 33, 38, 40 and 42
     * inside a black perimeter, and both branches below use this same map.
     */
    public void openMainMenu(Player player) {
        // The value must equal AdminMenuHolder's simple class name, since isSameInventory compares
        // the two strings.
        player.setMetadata("syvelix_open_gui", new org.bukkit.metadata.FixedMetadataValue(plugin, "AdminMenuHolder"));
        String title = MessageUtil.translateHexColorCodes(plugin.getTranslationManager().get("gui.main-title", "&#ffaa00&lSyveLix Control Panel"));
        AdminMenuHolder holder = new AdminMenuHolder();
        // 54 slots is six rows of nine; the holder keeps a back reference so it can return this
        // exact inventory later.
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // A dark-gray single-space name, so hovering the border pane shows an effectively blank
        // title; one instance is reused for every border slot.
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, "&8 ");

        // Table protection config status
        boolean tableEnabled = plugin.getConfig().getBoolean("enchantment-table.enabled", true);
        String tableStatus = tableEnabled ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String tableTitle = tableEnabled ? plugin.getTranslationManager().get("gui.table-protection-enabled", "&a&lTable Protection: &e&lENABLED") : plugin.getTranslationManager().get("gui.table-protection-disabled", "&7&lTable Protection: &c&lDISABLED");
        java.util.List<String> tableLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.table-protection-lore")) {
            tableLore.add(line.replace("{status}", tableStatus));
        }
        // Built-in lines still hold raw & codes and the status text; createGuiItem converts the
        // codes later, so no conversion is done here.
        if (tableLore.isEmpty()) {
            tableLore.add("&7Toggles the active enchantment table blocks.");
            tableLore.add("");
            tableLore.add("&eCurrent Status: " + tableStatus);
            tableLore.add("&b&l[Click to toggle status]");
        }
        ItemStack tableItem = createGuiItem(tableEnabled ? Material.LIME_DYE : Material.GRAY_DYE, tableTitle, tableLore);

        // Table blocking craft & place config status
        boolean craftPlaceBlocked = plugin.getConfig().getBoolean("enchantment-table.block-craft-and-place", false);
        String craftPlaceStatus = craftPlaceBlocked ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String craftPlaceTitle = craftPlaceBlocked ? plugin.getTranslationManager().get("gui.table-block-craft-place-enabled", "&a&lBlock Table Craft & Place: &e&lENABLED") : plugin.getTranslationManager().get("gui.table-block-craft-place-disabled", "&7&lBlock Table Craft & Place: &c&lDISABLED");
        java.util.List<String> craftPlaceLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.table-block-craft-place-lore")) {
            craftPlaceLore.add(line.replace("{status}", craftPlaceStatus));
        }
        if (craftPlaceLore.isEmpty()) {
            craftPlaceLore.add("&7Restricts players from crafting and placing");
            craftPlaceLore.add("&7Enchantment Tables in the worlds.");
            craftPlaceLore.add("");
            craftPlaceLore.add("&eCurrent Status: " + craftPlaceStatus);
            craftPlaceLore.add("&b&l[Click to toggle status]");
        }
        ItemStack craftPlaceItem = createGuiItem(craftPlaceBlocked ? Material.LIME_DYE : Material.GRAY_DYE, craftPlaceTitle, craftPlaceLore);

        // Trade protection config status
        boolean villagerEnabled = plugin.getConfig().getBoolean("villager-trades.enabled", true);
        String tradeStatus = villagerEnabled ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String tradeTitle = villagerEnabled ? plugin.getTranslationManager().get("gui.trade-protection-enabled", "&a&lVillager Restrictions: &e&lENABLED") : plugin.getTranslationManager().get("gui.trade-protection-disabled", "&7&lVillager Restrictions: &c&lDISABLED");
        java.util.List<String> tradeLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.trade-protection-lore")) {
            tradeLore.add(line.replace("{status}", tradeStatus));
        }
        if (tradeLore.isEmpty()) {
            tradeLore.add("&7Toggles the villager shop trade bans.");
            tradeLore.add("");
            tradeLore.add("&eCurrent Status: " + tradeStatus);
            tradeLore.add("&b&l[Click to toggle status]");
        }
        ItemStack villagerItem = createGuiItem(villagerEnabled ? Material.LIME_DYE : Material.GRAY_DYE, tradeTitle, tradeLore);

        // Bypass permissions status
        boolean permissionsEnabled = plugin.getConfig().getBoolean("general.enable-permissions", true);
        String permStatus = permissionsEnabled ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String permTitle = permissionsEnabled ? plugin.getTranslationManager().get("gui.bypass-protection-enabled", "&a&lPermissions Bypass: &e&lENABLED") : plugin.getTranslationManager().get("gui.bypass-protection-disabled", "&7&lPermissions Bypass: &c&lDISABLED");
        java.util.List<String> permLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.bypass-protection-lore")) {
            permLore.add(line.replace("{status}", permStatus));
        }
        if (permLore.isEmpty()) {
            permLore.add("&7When active, players with permissions like");
            permLore.add("&7enchantrestrictor.bypass.* can skip bans.");
            permLore.add("");
            permLore.add("&eCurrent Status: " + permStatus);
            permLore.add("&b&l[Click to toggle status]");
        }
        ItemStack permissionsItem = createGuiItem(permissionsEnabled ? Material.LIME_DYE : Material.GRAY_DYE, permTitle, permLore);

        // Villager Bypass Permission
        boolean bypassVillager = plugin.getConfig().getBoolean("general.bypass-villager", true);
        String bypassVilStatus = bypassVillager ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String bypassVilTitle = bypassVillager ? plugin.getTranslationManager().get("gui.bypass-villager-enabled", "&a&lVillager Bypass Perms: &e&lENABLED") : plugin.getTranslationManager().get("gui.bypass-villager-disabled", "&7&lVillager Bypass Perms: &c&lDISABLED");
        java.util.List<String> bypassVilLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.bypass-villager-lore")) {
            bypassVilLore.add(line.replace("{status}", bypassVilStatus));
        }
        if (bypassVilLore.isEmpty()) {
            bypassVilLore.add("&7When enabled, players with permissions");
            bypassVilLore.add("&7can bypass Villager trade restrictions.");
            bypassVilLore.add("");
            bypassVilLore.add("&eCurrent Status: " + bypassVilStatus);
            bypassVilLore.add("&b&l[Click to toggle status]");
        }
        ItemStack bypassVillagerItem = createGuiItem(bypassVillager ? Material.LIME_DYE : Material.GRAY_DYE, bypassVilTitle, bypassVilLore);

        // Table Bypass Permission
        boolean bypassTable = plugin.getConfig().getBoolean("general.bypass-table", true);
        String bypassTabStatus = bypassTable ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String bypassTabTitle = bypassTable ? plugin.getTranslationManager().get("gui.bypass-table-enabled", "&a&lTable Bypass Perms: &e&lENABLED") : plugin.getTranslationManager().get("gui.bypass-table-disabled", "&7&lTable Bypass Perms: &c&lDISABLED");
        java.util.List<String> bypassTabLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.bypass-table-lore")) {
            bypassTabLore.add(line.replace("{status}", bypassTabStatus));
        }
        if (bypassTabLore.isEmpty()) {
            bypassTabLore.add("&7When enabled, players with permissions");
            bypassTabLore.add("&7can bypass Enchantment Table restrictions.");
            bypassTabLore.add("");
            bypassTabLore.add("&eCurrent Status: " + bypassTabStatus);
            bypassTabLore.add("&b&l[Click to toggle status]");
        }
        ItemStack bypassTableItem = createGuiItem(bypassTable ? Material.LIME_DYE : Material.GRAY_DYE, bypassTabTitle, bypassTabLore);

        // Craft & Place Bypass Permission
        boolean bypassCraftPlace = plugin.getConfig().getBoolean("general.bypass-craft-place", true);
        String bypassCPStatus = bypassCraftPlace ? plugin.getTranslationManager().get("gui.status-active", "&a&lActive ✔") : plugin.getTranslationManager().get("gui.status-inactive", "&c&lInactive ❌");
        String bypassCPTitle = bypassCraftPlace ? plugin.getTranslationManager().get("gui.bypass-craftplace-enabled", "&a&lCraft/Place Bypass Perms: &e&lENABLED") : plugin.getTranslationManager().get("gui.bypass-craftplace-disabled", "&7&lCraft/Place Bypass Perms: &c&lDISABLED");
        java.util.List<String> bypassCPLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.bypass-craftplace-lore")) {
            bypassCPLore.add(line.replace("{status}", bypassCPStatus));
        }
        if (bypassCPLore.isEmpty()) {
            bypassCPLore.add("&7When enabled, players with permissions");
            bypassCPLore.add("&7can bypass Craft & Place table restrictions.");
            bypassCPLore.add("");
            bypassCPLore.add("&eCurrent Status: " + bypassCPStatus);
            bypassCPLore.add("&b&l[Click to toggle status]");
        }
        ItemStack bypassCraftPlaceItem = createGuiItem(bypassCraftPlace ? Material.LIME_DYE : Material.GRAY_DYE, bypassCPTitle, bypassCPLore);

        // Interception Action settings
        String tableAction = plugin.getConfig().getString("enchantment-table.blocked-action", "REMOVE");
        String tableActTitle = plugin.getTranslationManager().get("gui.table-intercept-title", "&6&lTable Intercept Action");
        java.util.List<String> tableActLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.table-intercept-lore")) {
            // Action buttons substitute {action} rather than {status} and always use a fixed
            // material, since they show a named mode rather than on/off.
            tableActLore.add(line.replace("{action}", tableAction.toUpperCase()));
        }
        if (tableActLore.isEmpty()) {
            tableActLore.add("&7Action triggered on blocked enchantments:");
            tableActLore.add("&e- REMOVE &7(Safely strips blocked keys)");
            tableActLore.add("&e- REPLACE_BY_CLEAN &7(Completely clean item)");
            tableActLore.add("");
            tableActLore.add("&eCurrent Action: &f&l" + tableAction.toUpperCase());
            tableActLore.add("&b&l[Click to cycle actions]");
        }
        ItemStack tableActItem = createGuiItem(Material.BOOK, tableActTitle, tableActLore);

        // Defaults to REPLACE when the key is missing; this is the second action button.
        String villagerAction = plugin.getConfig().getString("villager-trades.action", "REPLACE");
        String vilActTitle = plugin.getTranslationManager().get("gui.villager-trade-title", "&a&lVillager Trade Action");
        java.util.List<String> vilActLore = new java.util.ArrayList<>();
        for (String line : plugin.getTranslationManager().getList("gui.villager-trade-lore")) {
            vilActLore.add(line.replace("{action}", villagerAction.toUpperCase()));
        }
        if (vilActLore.isEmpty()) {
            vilActLore.add("&7Action triggered on restricted trades:");
            vilActLore.add("&e- REPLACE &7(Swaps for Unbreaking/Safe option)");
            vilActLore.add("&e- REMOVE_TRADE &7(Prunes trade slot entirely)");
            vilActLore.add("&e- HIGH_PRICE &7(Sells book for 4x emerald cost)");
            vilActLore.add("&e- CLEAR_BOOK &7(Returns empty blank book)");
            vilActLore.add("");
            vilActLore.add("&eCurrent Action: &f&l" + villagerAction.toUpperCase());
            vilActLore.add("&b&l[Click to cycle actions]");
        }
        ItemStack villagerActItem = createGuiItem(Material.EMERALD, vilActTitle, vilActLore);

        // Reload config button
        String reloadTitle = plugin.getTranslationManager().get("gui.reload-title", "&d&lReload Config Parameters");
        // The translated list is used directly when present; an empty one is swapped for a
        // fixed-size Arrays.asList, which is fine because createGuiItem copies the lines.
        java.util.List<String> reloadLore = plugin.getTranslationManager().getList("gui.reload-lore");
        if (reloadLore.isEmpty()) {
            reloadLore = java.util.Arrays.asList(
                    "&7Reloads all bans and trade settings",
                    "&7right from the disk config.yml.",
                    "",
                    "&d&l[Click to reload plugin]"
            );
        }
        ItemStack reloadItem = createGuiItem(Material.REDSTONE_TORCH, reloadTitle, reloadLore);

        // Enchantment matrix manager button
        String matrixTitle = plugin.getTranslationManager().get("gui.matrix-title", "&b&lManage Restriction Matrix");
        java.util.List<String> matrixLore = plugin.getTranslationManager().getList("gui.matrix-lore");
        if (matrixLore.isEmpty()) {
            matrixLore = java.util.Arrays.asList(
                    "&7Lists vanilla enchantments, allowing you",
                    "&7to toggle table bans or trade bans on-the-fly.",
                    "",
                    "&b&l[Click to edit restricted enchants]"
            );
        }
        ItemStack matrixItem = createGuiItem(Material.ENCHANTED_BOOK, matrixTitle, matrixLore);

        // Animated reveal in four steps: an instant loading frame, then waves at 2, 4 and 6 ticks
        // (about 0.1, 0.2 and 0.3 seconds at the normal 20 ticks per second). Each wave checks
        // isSameInventory on its own, so closing the menu partway stops the waves still pending
        // and leaves whatever was already drawn.
        if (plugin.getConfig().getBoolean("gui-effects.enable-animations", true)) {
            // Phase 1: apply base loading border of perimeter
            for (int i = 0; i < 54; i++) {
                // Perimeter test: slots 0–8 are the top row, 45–53 the bottom row, i % 9 == 0 the
                // left column and i % 9 == 8 the right column. For example, 18 is left edge, 26 is
                // right edge and 20 is interior.
                if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                    inv.setItem(i, border);
                } else {
                    // Each interior slot gets a new gray loading pane; these are cleared in the
                    // last wave.
                    inv.setItem(i, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "&8Loading...")); // progress background loading state
                }
            }
            // Opening after the first fill means the player's first frame is border plus loading
            // panes, never an empty chest.
            player.openInventory(inv);
            playOpeningEffects(player, "MAIN");

            // Phase 2: Wave Stagger top buttons
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isSameInventory(player, inv)) return;
                // Top border jitter
                ItemStack topJitter = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "&8 ");
                for (int i = 0; i < 9; i++) inv.setItem(i, topJitter);
                
                // Draw table interactive switches
                inv.setItem(11, tableItem);
                inv.setItem(13, tableActItem);
                inv.setItem(15, bypassTableItem);
                // The chime pitch rises across the three waves, 1.2, 1.4 and 1.6, for an ascending
                // effect.
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, "gui-effects.sounds.wave-stagger-sound", Sound.BLOCK_NOTE_BLOCK_CHIME, 0.3f, 1.2f);
            }, 2L);

            // Phase 3: Restore top border, jitter bottom border
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isSameInventory(player, inv)) return;
                for (int i = 0; i < 9; i++) inv.setItem(i, border);
                ItemStack botJitter = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "&8 ");
                for (int i = 45; i < 54; i++) inv.setItem(i, botJitter);
                
                // Draw trade status row 2
                inv.setItem(20, villagerItem);
                inv.setItem(22, villagerActItem);
                inv.setItem(24, bypassVillagerItem);
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, "gui-effects.sounds.wave-stagger-sound", Sound.BLOCK_NOTE_BLOCK_CHIME, 0.3f, 1.4f);
            }, 4L);

            // Phase 4: Final settle bottom Wave
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isSameInventory(player, inv)) return;
                for (int i = 45; i < 54; i++) inv.setItem(i, border);
                
                // Draw Craftplace status row 3, open matrix, etc.
                inv.setItem(29, craftPlaceItem);
                inv.setItem(33, bypassCraftPlaceItem);
                inv.setItem(38, permissionsItem);
                inv.setItem(40, matrixItem);
                inv.setItem(42, reloadItem);

                // Purge loading item placeholders
                for (int i = 0; i < 54; i++) {
                    if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) continue;
                    if (i == 11 || i == 13 || i == 15 || i == 20 || i == 22 || i == 24 || i == 29 || i == 33 || i == 38 || i == 40 || i == 42) continue;
                    // Setting null empties the slot, removing the loading pane.
                    inv.setItem(i, null);
                }
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, "gui-effects.sounds.wave-stagger-sound", Sound.BLOCK_NOTE_BLOCK_CHIME, 0.4f, 1.6f);
            }, 6L);
            
        } else {
            // Draw everything instantly
            for (int i = 0; i < 54; i++) {
                if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                    inv.setItem(i, border);
                }
            }
            inv.setItem(11, tableItem);
            inv.setItem(13, tableActItem);
            inv.setItem(15, bypassTableItem);

            inv.setItem(20, villagerItem);
            inv.setItem(22, villagerActItem);
            inv.setItem(24, bypassVillagerItem);

            inv.setItem(29, craftPlaceItem);
            inv.setItem(33, bypassCraftPlaceItem);

            inv.setItem(38, permissionsItem);
            inv.setItem(40, matrixItem);
            inv.setItem(42, reloadItem);

            // Opened only after everything is placed, so the player sees the finished panel in one
            // frame.
            player.openInventory(inv);
            playOpeningEffects(player, "MAIN");
        }
    }

    /**
     * Opens the enchantment list at a zero-based page. The full registry is narrowed by the stored
     * search filter, the page is clamped into range, and 45 entries fill rows one to five. The
     * bottom row holds back, search, previous, indicator and next controls. Each entry's dye color
     * and lore reflect whether its key appears in the table or trade blocked lists read from
     * config at open time.
     */
    public void openEnchantmentListMenu(Player player, int page) {
        // Must equal EnchantmentListHolder's simple class name for the metadata check in
        // isSameInventory.
        player.setMetadata("syvelix_open_gui", new org.bukkit.metadata.FixedMetadataValue(plugin, "EnchantmentListHolder"));
        // Copied into an ArrayList because removeIf below needs a list that supports removal,
        // which a bare Arrays.asList view does not.
        java.util.List<Enchantment> allEnchants = new java.util.ArrayList<>(java.util.Arrays.asList(Enchantment.values()));

        // Apply search filter if exists
        String query = getSearchQuery(player);
        if (!query.isEmpty()) {
            // An enchantment stays if any of the three forms contains the filter. "fire" keeps
            // fire_aspect and fire_protection through their keys. "fire a" matches only the
            // formatted name "fire aspect", because the keys use underscores.
            allEnchants.removeIf(ench -> {
                String fullKey = ench.getKey().toString().toLowerCase();
                String shortKey = ench.getKey().getKey().toLowerCase();
                String formattedName = formatEnchantmentName(ench).toLowerCase();
                return !fullKey.contains(query) && !shortKey.contains(query) && !formattedName.contains(query);
            });
        }

        // Counts only the filtered entries, so the page count and the indicator's total both
        // follow the active search.
        int totalEnchants = allEnchants.size();
        int itemsPerPage = 45; // Rows 1 to 5 for items

        // Example: 46 matches gives ceil(46 / 45) = 2 pages. With no matches this is 0, which is
        // raised to 1 on the next line so an empty page 0 still renders.
        int totalPages = (int) Math.ceil((double) totalEnchants / itemsPerPage);
        if (totalPages == 0) totalPages = 1;

        // Out-of-range requests are clamped, not rejected: -1 becomes 0, and page 5 with 2 pages
        // becomes 1. The clamped value is the one stored in the holder.
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        String title = MessageUtil.translateHexColorCodes(plugin.getTranslationManager().get("gui.manager-title", "&#00ffcc&lManager &8| &#ffaa00Banned Enchants"));
        // The holder carries the page actually shown, so later code can learn which page this
        // inventory displays.
        EnchantmentListHolder holder = new EnchantmentListHolder(page);
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // Setup dark bottom margin border
        ItemStack border = createGuiItem(Material.BLACK_STAINED_GLASS_PANE, "&8 ");
        // The whole bottom row starts as border; slots 45 and 47–50 are then overwritten, leaving
        // 46 and 51–53 as plain panes.
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, border);
        }

        // Back Button (Slot 45)
        inv.setItem(45, createGuiItem(Material.ARROW,
                plugin.getTranslationManager().get("gui.back-button", "&c&l« Back to Control Panel"),
                plugin.getTranslationManager().get("gui.back-button-lore", "&7Click to return to main configuration.")
        ));

        // Search Query Block (Slot 47)
        String noneDisplay = plugin.getTranslationManager().get("gui.search-none", "&7None (Showing all)");
        // An active filter is shown in quotes, e.g. "sharp"; otherwise the translated none text is
        // used.
        String searchQueryDisplay = query.isEmpty() ? noneDisplay : "&f&l\"" + query + "\"";
        java.util.List<String> rawSearchLore = plugin.getTranslationManager().getList("gui.search-item-lore");
        java.util.List<String> searchLore = new java.util.ArrayList<>();
        // Translated lines get {query} replaced; a null or empty list falls back to built-in lines
        // holding the same display text.
        if (rawSearchLore != null && !rawSearchLore.isEmpty()) {
            for (String s : rawSearchLore) {
                searchLore.add(s.replace("{query}", searchQueryDisplay));
            }
        } else {
            searchLore = java.util.Arrays.asList(
                    "&7Easily narrow down specific enchantments",
                    "&7from this long list.",
                    "",
                    "&b» Current Search: " + searchQueryDisplay,
                    "",
                    "&a&l[Left-Click] &eTo Type Filter in Chat",
                    "&c&l[Right-Click] &eTo Clear Active Filter"
            );
        }
        String searchTitle = plugin.getTranslationManager().get("gui.search-item-title", "&6&lSearch / Filter Enchantments");
        inv.setItem(47, createGuiItem(Material.COMPASS, searchTitle, searchLore));

        // Navigation items (Slots 48, 49, 50)
        if (page > 0) {
            String prevTitle = plugin.getTranslationManager().get("gui.prev-page", "&b« Previous Page");
            String prevLore = plugin.getTranslationManager().get("gui.prev-page-lore", "&eGo to page {page} of {total}")
                    .replace("{page}", String.valueOf(page)).replace("{total}", String.valueOf(totalPages));
            inv.setItem(48, createGuiItem(Material.PAPER, prevTitle, prevLore));
        } else {
            String prevTitle = plugin.getTranslationManager().get("gui.prev-page-first", "&8« Previous Page");
            String prevLore = plugin.getTranslationManager().get("gui.prev-page-first-lore", "&7You are on the first page.");
            // On the first page a gray pane fills the slot, with no arrow item.
            inv.setItem(48, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, prevTitle, prevLore));
        }

        // Converts the zero-based page to 1-based for display; the count is the filtered total,
        // not the registry size.
        String indicatorTitle = plugin.getTranslationManager().get("gui.page-indicator", "&e&lPage {page} / {total}")
                .replace("{page}", String.valueOf(page + 1)).replace("{total}", String.valueOf(totalPages));
        String indicatorLore = plugin.getTranslationManager().get("gui.page-indicator-lore", "&7Total Enchantments: &f{count}")
                .replace("{count}", String.valueOf(totalEnchants));
        inv.setItem(49, createGuiItem(Material.BOOK, indicatorTitle, indicatorLore));

        // The next page's 1-based number is page + 2; index 0 reads "Go to page 2 of N".
        if (page < totalPages - 1) {
            String nextTitle = plugin.getTranslationManager().get("gui.next-page", "&bNext Page »");
            String nextLore = plugin.getTranslationManager().get("gui.next-page-lore", "&eGo to page {page} of {total}")
                    .replace("{page}", String.valueOf(page + 2)).replace("{total}", String.valueOf(totalPages));
            inv.setItem(50, createGuiItem(Material.PAPER, nextTitle, nextLore));
        } else {
            String nextTitle = plugin.getTranslationManager().get("gui.next-page-last", "&8Next Page »");
            String nextLore = plugin.getTranslationManager().get("gui.next-page-last-lore", "&7You are on the last page.");
            inv.setItem(50, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, nextTitle, nextLore));
        }

        // Get blocked lists from config
        java.util.List<String> tableBlocked = plugin.getConfig().getStringList("enchantment-table.blocked-enchantments");
        java.util.List<String> tradeBlocked = plugin.getConfig().getStringList("villager-trades.blocked-enchantments");

        // Populate items
        int start = page * itemsPerPage;
        int end = Math.min(start + itemsPerPage, totalEnchants);

        String allowedStr = plugin.getTranslationManager().get("gui.allowed-status", "&a&lALLOWED ✔");
        String bannedStr = plugin.getTranslationManager().get("gui.banned-status", "&c&lBANNED ❌");

        java.util.List<ItemStack> listItems = new java.util.ArrayList<>();
        for (int i = start; i < end; i++) {
            Enchantment ench = allEnchants.get(i);
            String fullKey = ench.getKey().toString().toLowerCase();
            String shortKey = ench.getKey().getKey().toLowerCase();

            // Accepts the namespaced key, the bare key, or the bare key with a minecraft: prefix.
            // For vanilla enchantments the first and third forms are the same string, e.g.
            // minecraft:sharpness.
            boolean tableBanned = tableBlocked.contains(fullKey)
                    || tableBlocked.contains(shortKey)
                    || tableBlocked.contains("minecraft:" + shortKey);

            boolean tradeBanned = tradeBlocked.contains(fullKey)
                    || tradeBlocked.contains(shortKey)
                    || tradeBlocked.contains("minecraft:" + shortKey);

            String formattedName = formatEnchantmentName(ench);

            // Color code: red when banned in both places, orange for table only, yellow for trade
            // only, lime when allowed everywhere.
            Material dynamicMaterial;
            if (tableBanned && tradeBanned) {
                dynamicMaterial = Material.RED_DYE;
            } else if (tableBanned) {
                dynamicMaterial = Material.ORANGE_DYE;
            } else if (tradeBanned) {
                dynamicMaterial = Material.YELLOW_DYE;
            } else {
                dynamicMaterial = Material.LIME_DYE;
            }

            String table_status = tableBanned ? bannedStr : allowedStr;
            String trade_status = tradeBanned ? bannedStr : allowedStr;

            // Fetched again for every entry; each line gets {key}, {table_status} and
            // {trade_status} filled in.
            java.util.List<String> rawLore = plugin.getTranslationManager().getList("gui.enchantment-item-lore");
            java.util.List<String> itemLore = new java.util.ArrayList<>();
            if (rawLore != null && !rawLore.isEmpty()) {
                for (String line : rawLore) {
                    itemLore.add(line.replace("{key}", fullKey)
                            .replace("{table_status}", table_status)
                            .replace("{trade_status}", trade_status));
                }
            } else {
                itemLore.add("&8Key: &f" + fullKey);
                itemLore.add("");
                itemLore.add("&7┌── &d&lMECHANICS GATEWAYS");
                itemLore.add("&7│ &fEnchanting Table Block:  " + table_status);
                itemLore.add("&7│ &fVillager Trade Block:     " + trade_status);
                itemLore.add("&7└───");
                itemLore.add("");
                itemLore.add("&e&lINTERACTIVE SWITCHES:");
                itemLore.add("&a&l[Left-Click] &7Toggle Table Block Status");
                itemLore.add("&b&l[Right-Click] &7Toggle Trade Block Status");
            }

            // Display name is the formatted key in bold yellow; the dye material carries the ban
            // state.
            listItems.add(createGuiItem(dynamicMaterial, "&e&l" + formattedName, itemLore));
        }

        // Animated list reveal: a loading frame at once, then waves at 2 and 4 ticks, each checked
        // with isSameInventory first. Rewriting the bottom row with plain border hides the
        // controls placed above until the second wave puts them back.
        if (plugin.getConfig().getBoolean("gui-effects.enable-animations", true)) {
            // Phase 1: Fill area for loading
            for (int i = 0; i < 45; i++) {
                inv.setItem(i, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "&8Loading..."));
            }
            // Bottom border
            for (int i = 45; i < 54; i++) {
                inv.setItem(i, border);
            }
            player.openInventory(inv);
            playOpeningEffects(player, "LIST");

            // Phase 2: Stagger Top items
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isSameInventory(player, inv)) return;
                // The bottom row flashes gray during the first wave, as the main panel's does.
                ItemStack botJitter = createGuiItem(Material.GRAY_STAINED_GLASS_PANE, "&8 ");
                for (int i = 45; i < 54; i++) inv.setItem(i, botJitter);
                
                // At most the first 22 entries appear now; with 10 entries only slots 0–9 are
                // filled and the second wave skips its item loop.
                int mid = Math.min(22, listItems.size());
                for (int i = 0; i < mid; i++) {
                    inv.setItem(i, listItems.get(i));
                }
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, "gui-effects.sounds.wave-stagger-sound", Sound.BLOCK_NOTE_BLOCK_CHIME, 0.3f, 1.2f);
            }, 2L);

            // page, totalPages and searchLore are reassigned above, so the lambda needs these
            // effectively final copies.
            int finalPage = page;
            int finalTotalPages = totalPages;
            java.util.List<String> finalSearchLore = searchLore;

            // Phase 3: Finalize bottom items
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!isSameInventory(player, inv)) return;
                for (int i = 45; i < 54; i++) inv.setItem(i, border);
                inv.setItem(45, createGuiItem(Material.ARROW,
                    plugin.getTranslationManager().get("gui.back-button", "&c&l« Back to Control Panel"),
                    plugin.getTranslationManager().get("gui.back-button-lore", "&7Click to return to main configuration.")
                ));
                inv.setItem(47, createGuiItem(Material.COMPASS, searchTitle, finalSearchLore));
                
                if (finalPage > 0) {
                    String prevTitle = plugin.getTranslationManager().get("gui.prev-page", "&b« Previous Page");
                    String prevLore = plugin.getTranslationManager().get("gui.prev-page-lore", "&eGo to page {page} of {total}")
                            .replace("{page}", String.valueOf(finalPage)).replace("{total}", String.valueOf(finalTotalPages));
                    inv.setItem(48, createGuiItem(Material.PAPER, prevTitle, prevLore));
                } else {
                    String prevTitle = plugin.getTranslationManager().get("gui.prev-page-first", "&8« Previous Page");
                    String prevLore = plugin.getTranslationManager().get("gui.prev-page-first-lore", "&7You are on the first page.");
                    inv.setItem(48, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, prevTitle, prevLore));
                }
                
                inv.setItem(49, createGuiItem(Material.BOOK, indicatorTitle, indicatorLore));
                
                if (finalPage < finalTotalPages - 1) {
                    String nextTitle = plugin.getTranslationManager().get("gui.next-page", "&bNext Page »");
                    String nextLore = plugin.getTranslationManager().get("gui.next-page-lore", "&eGo to page {page} of {total}")
                            .replace("{page}", String.valueOf(finalPage + 2)).replace("{total}", String.valueOf(finalTotalPages));
                    inv.setItem(50, createGuiItem(Material.PAPER, nextTitle, nextLore));
                } else {
                    String nextTitle = plugin.getTranslationManager().get("gui.next-page-last", "&8Next Page »");
                    String nextLore = plugin.getTranslationManager().get("gui.next-page-last-lore", "&7You are on the last page.");
                    inv.setItem(50, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, nextTitle, nextLore));
                }
                
                // Places the remaining entries from slot 22 onward; entries map one to one onto
                // slots 0–44 by list index.
                for (int i = 22; i < listItems.size(); i++) {
                    inv.setItem(i, listItems.get(i));
                }
                
                // Clears loading panes past the last entry; with 30 entries, slots 30–44 become
                // empty.
                for (int i = listItems.size(); i < 45; i++) inv.setItem(i, null);
                com.github.syvelix.util.SoundLoader.playSound(plugin, player, "gui-effects.sounds.wave-stagger-sound", Sound.BLOCK_NOTE_BLOCK_CHIME, 0.4f, 1.5f);
            }, 4L);
        } else {
            // Instant branch: controls are placed again (the same items as above), then entries
            // fill slots from 0; unused item slots stay empty because the inventory is new.
            for (int i = 45; i < 54; i++) {
                inv.setItem(i, border);
            }
            inv.setItem(45, createGuiItem(Material.ARROW,
                    plugin.getTranslationManager().get("gui.back-button", "&c&l« Back to Control Panel"),
                    plugin.getTranslationManager().get("gui.back-button-lore", "&7Click to return to main configuration.")
            ));
            inv.setItem(47, createGuiItem(Material.COMPASS, searchTitle, searchLore));
            if (page > 0) {
                String prevTitle = plugin.getTranslationManager().get("gui.prev-page", "&b« Previous Page");
                String prevLore = plugin.getTranslationManager().get("gui.prev-page-lore", "&eGo to page {page} of {total}")
                        .replace("{page}", String.valueOf(page)).replace("{total}", String.valueOf(totalPages));
                inv.setItem(48, createGuiItem(Material.PAPER, prevTitle, prevLore));
            } else {
                String prevTitle = plugin.getTranslationManager().get("gui.prev-page-first", "&8« Previous Page");
                String prevLore = plugin.getTranslationManager().get("gui.prev-page-first-lore", "&7You are on the first page.");
                inv.setItem(48, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, prevTitle, prevLore));
            }
            inv.setItem(49, createGuiItem(Material.BOOK, indicatorTitle, indicatorLore));
            if (page < totalPages - 1) {
                String nextTitle = plugin.getTranslationManager().get("gui.next-page", "&bNext Page »");
                String nextLore = plugin.getTranslationManager().get("gui.next-page-lore", "&eGo to page {page} of {total}")
                        .replace("{page}", String.valueOf(page + 2)).replace("{total}", String.valueOf(totalPages));
                inv.setItem(50, createGuiItem(Material.PAPER, nextTitle, nextLore));
            } else {
                String nextTitle = plugin.getTranslationManager().get("gui.next-page-last", "&8Next Page »");
                String nextLore = plugin.getTranslationManager().get("gui.next-page-last-lore", "&7You are on the last page.");
                inv.setItem(50, createGuiItem(Material.GRAY_STAINED_GLASS_PANE, nextTitle, nextLore));
            }
            for (int i = 0; i < listItems.size(); i++) {
                inv.setItem(i, listItems.get(i));
            }
            // Opened only after the page is complete, then the general opening effects play.
            player.openInventory(inv);
            playOpeningEffects(player, "LIST");
        }
    }

    /**
     * Turns the bare key into a title: "fire_aspect" becomes "Fire Aspect". The namespace is
     * ignored. Empty pieces from doubled or edge underscores are skipped, and trim drops the
     * trailing space added after the last word.
     */
    private String formatEnchantmentName(Enchantment enchantment) {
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
        // trim also returns an empty string for a key made only of underscores, since every piece
        // is skipped.
        return sb.toString().trim();
    }
}
