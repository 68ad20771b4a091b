/*
 * Turns clicks in the plugin's two admin menus into configuration changes. The main panel flips
 * boolean switches and cycles action names, while the paged enchantment list toggles
 * per-enchantment bans: left click for the enchantment table, right click for villager trades.
 * Each change is saved with saveConfig, villager-related changes also call the villager listener's
 * real-time filter, and the menu is redrawn through a fresh AdminGUI so it shows the new values.
 * Searching is a two-step flow built on AdminGUI's static per-player search state: the search
 * button sets that state and closes the menu, the next chat line is taken as the query, and tab
 * completion offers enchantment names in the meantime. Menus are recognised only by the type of
 * their inventory holder.
 */
package com.github.syvelix.listener;

import com.github.syvelix.SyveLix;
import com.github.syvelix.gui.AdminGUI;
import com.github.syvelix.gui.AdminMenuHolder;
import com.github.syvelix.gui.EnchantmentListHolder;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.ParticleLoader;
import com.github.syvelix.util.SoundLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.server.TabCompleteEvent;

/**
 * Registered as a Bukkit listener and keeps no per-player data of its own; search state and query
 * are read and written through AdminGUI's static methods.
 */
public final class GUIListener implements Listener {

    /**
     * Plugin instance used for config reads and saves, translations, sounds, the villager listener
     * and scheduling.
     */
    private final SyveLix plugin;

    public GUIListener(SyveLix plugin) {
        this.plugin = plugin;
    }

    /**
     * Dispatches on the holder of the clicked view's top inventory. Main panel clicks are matched
     * by fixed slot numbers; list clicks are matched by control slots 45, 47, 48 and 50 or by an
     * item slot from 0 to 44. Clicks by entities that are not players are ignored.
     */
    @SuppressWarnings({"unused", "deprecation"})
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // Every later branch needs a Player for sounds, messages and reopening menus, so other
        // clickers leave before anything is cancelled.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();

        // Controlla se l'inventario appartiene al nostro pannello
        if (event.getInventory().getHolder() instanceof AdminMenuHolder) {
            // Cancelled before the bounds check, so while the panel is open item moves are blocked
            // even for clicks in the player's own inventory below it.
            event.setCancelled(true);
            
            // Usa getRawSlot() per ignorare i click nell'inventario proprio del giocatore
            int slot = event.getRawSlot();
            // Raw slots from 0 to size - 1 are the panel itself. Higher raw slots belong to the
            // player's inventory, and negative ones come from clicks outside the window; both
            // return silently after the cancel.
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // Built once per click and used only to redraw a menu after the change.
            AdminGUI gui = new AdminGUI(plugin);

            switch (slot) {
                // Each toggle reads the current value with a default, stores its negation and
                // saves to disk before redrawing. With a default of true, a missing key is treated
                // as on and the first click writes false.
                case 11 -> {
                    // Tabella Incantamenti: Attiva/Disattiva globalmente
                    boolean tableEnabled = plugin.getConfig().getBoolean("enchantment-table.enabled", true);
                    plugin.getConfig().set("enchantment-table.enabled", !tableEnabled);
                    plugin.saveConfig();
                    // Two sounds play on every handled click: the button's own configurable sound
                    // first, then the shared button-click sound.
                    SoundLoader.playSound(plugin, player, "buttons.toggle-table", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player); // Ricarica la schermata GUI con i valori aggiornati
                }
                case 13 -> {
                    // Azione Tabella: Alterna tra REMOVE e REPLACE_BY_CLEAN
                    String tableAct = plugin.getConfig().getString("enchantment-table.blocked-action", "REMOVE").toUpperCase();
                    // Two-state cycle on the upper-cased value, so a stored 'remove' counts as
                    // REMOVE and becomes REPLACE_BY_CLEAN. Any other stored text, including an
                    // unknown value, becomes REMOVE.
                    String nextTableAct = tableAct.equals("REMOVE") ? "REPLACE_BY_CLEAN" : "REMOVE";
                    plugin.getConfig().set("enchantment-table.blocked-action", nextTableAct);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.cycle-table-action", Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 15 -> {
                    // Bypass Tabella: Attiva/Disattiva
                    boolean bypassTable = plugin.getConfig().getBoolean("general.bypass-table", true);
                    plugin.getConfig().set("general.bypass-table", !bypassTable);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.toggle-bypass-table", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 20 -> {
                    // Villager Trade: Attiva/Disattiva blocco scambi
                    boolean villagerEnabled = plugin.getConfig().getBoolean("villager-trades.enabled", true);
                    plugin.getConfig().set("villager-trades.enabled", !villagerEnabled);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.toggle-villager", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 22 -> {
                    // Azione Villager: Cicla comportamento di sostituzione scambi
                    String villagerAct = plugin.getConfig().getString("villager-trades.action", "REPLACE").toUpperCase();
                    // Four-step cycle REPLACE -> REMOVE_TRADE -> HIGH_PRICE -> CLEAR_BOOK ->
                    // REPLACE. Any unrecognised value restarts the cycle at REPLACE.
                    String nextVillagerAct;
                    if (villagerAct.equals("REPLACE")) {
                        nextVillagerAct = "REMOVE_TRADE";
                    } else if (villagerAct.equals("REMOVE_TRADE")) {
                        nextVillagerAct = "HIGH_PRICE";
                    } else if (villagerAct.equals("HIGH_PRICE")) {
                        nextVillagerAct = "CLEAR_BOOK";
                    } else {
                        nextVillagerAct = "REPLACE";
                    }
                    plugin.getConfig().set("villager-trades.action", nextVillagerAct);
                    plugin.saveConfig();
                    // Applica immediatamente le modifiche alle forniture dei mercanti in REAL-TIME!
                    if (plugin.getVillagerListener() != null) {
                        // Runs after the new value is set so loaded villagers are re-filtered with
                        // it. The null check covers the case where getVillagerListener returns
                        // null.
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }
                    SoundLoader.playSound(plugin, player, "buttons.cycle-villager-action", Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 24 -> {
                    // Bypass Villager: Attiva/Disattiva
                    boolean bypassVillager = plugin.getConfig().getBoolean("general.bypass-villager", true);
                    plugin.getConfig().set("general.bypass-villager", !bypassVillager);
                    plugin.saveConfig();
                    // Applica la restrizione immediatamente alle forniture dei mercanti presenti!
                    if (plugin.getVillagerListener() != null) {
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }
                    SoundLoader.playSound(plugin, player, "buttons.toggle-bypass-villager", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 29 -> {
                    // Crafting/Piazzamento: Attiva/Disattiva Blocca Craft & Place
                    boolean blockCraftPlace = plugin.getConfig().getBoolean("enchantment-table.block-craft-and-place", false);
                    // Unlike the other switches this one defaults to false, so a missing key turns
                    // on with the first click.
                    plugin.getConfig().set("enchantment-table.block-craft-and-place", !blockCraftPlace);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.toggle-craft-place", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 33 -> {
                    // Bypass Craft/Place: Attiva/Disattiva
                    boolean bypassCP = plugin.getConfig().getBoolean("general.bypass-craft-place", true);
                    plugin.getConfig().set("general.bypass-craft-place", !bypassCP);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.toggle-bypass-craftplace", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 38 -> {
                    // General Permissions: Attiva/Disattiva filtri dei permessi dei singoli utenti
                    boolean permEnabled = plugin.getConfig().getBoolean("general.enable-permissions", true);
                    plugin.getConfig().set("general.enable-permissions", !permEnabled);
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.toggle-permissions", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openMainMenu(player);
                }
                case 40 -> {
                    // Apre la matrice incantamenti paginata
                    SoundLoader.playSound(plugin, player, "buttons.open-matrix", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    // The list always opens at its first page from this button.
                    gui.openEnchantmentListMenu(player, 0);
                }
                case 42 -> {
                    // Ricarica config.yml dal disco
                    plugin.reloadConfig();

                    // Applica le modifiche immediatamente in tempo reale ai villager caricati!
                    if (plugin.getVillagerListener() != null) {
                        // Called after reloadConfig so villagers are filtered with the values just
                        // read from disk instead of the earlier in-memory ones.
                        plugin.getVillagerListener().filterAllVillagersRealTime();
                    }

                    SoundLoader.playSound(plugin, player, "buttons.reload-config", Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    String prefix = plugin.getTranslationManager().getPrefix();
                    String reloadSuccessMsg = plugin.getTranslationManager().get("messages.reload-success",
                        "<green>Parameters and enchantment restriction matrix successfully reloaded!</green>");
                    MessageUtil.sendMessage(player, prefix, reloadSuccessMsg);
                    gui.openMainMenu(player);
                }
                default -> {
                    // Slot vuoto o click non valido
                    SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.ENTITY_VILLAGER_NO, 0.8f, 0.5f);
                }
            }
        }
        // Controlla se l'inventario appartiene al nostro menù della Matrice Incantamenti
        else if (event.getInventory().getHolder() instanceof EnchantmentListHolder) {
            // Uses the same cancel-then-bounds pattern as the main panel.
            event.setCancelled(true);

            // Usa getRawSlot() per bloccare i click nella parte bassa dell'inventario del giocatore
            int slot = event.getRawSlot();
            if (slot < 0 || slot >= event.getInventory().getSize()) return;

            // The holder carries the page the list was opened at, which is the base for paging and
            // for mapping item slots.
            EnchantmentListHolder holder = (EnchantmentListHolder) event.getInventory().getHolder();
            int currentPage = holder.getPage();
            AdminGUI gui = new AdminGUI(plugin);

            // Slot 45: Torna indietro al Menu Principale
            if (slot == 45) {
                SoundLoader.playSound(plugin, player, "buttons.back-button", Sound.UI_BUTTON_CLICK, 0.5f, 0.8f);

                SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                gui.openMainMenu(player);
                return;
            }

            // Filtra gli incantamenti in base alla ricerca attuale per determinare il totale delle pagine
            List<Enchantment> allEnchants = new ArrayList<>(Arrays.asList(Enchantment.values()));
            String query = AdminGUI.getSearchQuery(player);
            if (!query.isEmpty()) {
                // An enchantment is kept if the query occurs in its namespaced key, in its bare
                // key, or in the bare key with underscores turned into spaces. For example, 'fire
                // asp' matches only the spaced form of 'fire_aspect'.
                allEnchants.removeIf(enchantment -> {
                    String fullKeyText = enchantment.getKey().toString().toLowerCase();
                    String shortKey = enchantment.getKey().getKey().toLowerCase();
                    String spacedName = enchantment.getKey().getKey().toLowerCase().replace('_', ' ');
                    return !fullKeyText.contains(query) && !shortKey.contains(query) && !spacedName.contains(query);
                });
            }

            int totalEnchants = allEnchants.size();
            // There are 45 items per page, so 46 matches give ceil(46 / 45.0) = 2 pages. Zero
            // matches give 0, which is raised to 1 so the next-page check still sees page 0 as the
            // last page.
            int totalPages = (int) Math.ceil(totalEnchants / 45.0);
            if (totalPages == 0) totalPages = 1;

            // Slot 47: click sinistro avvia la ricerca in chat, click destro resetta la ricerca
            if (slot == 47) {
                // Left click hands input over to chat. Closing the inventory also fires
                // onInventoryClose, which removes the open-GUI metadata and plays the close sound.
                if (event.isLeftClick()) {
                    player.closeInventory();
                    // A non-null state is what makes onPlayerChat consume the next line and
                    // onServerTabComplete offer names. Both handlers check only for null, not for
                    // the value 'LIST'.
                    AdminGUI.setSearchState(player, "LIST");
                    player.sendMessage("");
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-1", "§d§l========================================")));
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-2", "§b§lSyveLix Search System")));
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-3", "§ePlease type your search term in chat below:")));
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-4", "§7(e.g., 'mending', 'sharp', 'fire_aspect')")));
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-5", "§7Type §ccancel §7to abort/close.")));
                    player.sendMessage(MessageUtil.translateHexColorCodes(
                            plugin.getTranslationManager().get("gui.search-chat-prompt-6", "§d§l========================================")));
                    SoundLoader.playSound(plugin, player, "buttons.search-prompt", Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                } else if (event.isRightClick()) {
                    // Right click clears the query and redraws from page 0. Other click types on
                    // this slot do nothing beyond the cancel.
                    AdminGUI.setSearchQuery(player, null);
                    SoundLoader.playSound(plugin, player, "buttons.clear-search", Sound.UI_BUTTON_CLICK, 0.5f, 0.5f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openEnchantmentListMenu(player, 0);
                }
                return;
            }

            // Slot 48: Pagina precedente
            if (slot == 48) {
                // Page 0 has no previous page, so only the error sound plays.
                if (currentPage > 0) {
                    SoundLoader.playSound(plugin, player, "buttons.page-change", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openEnchantmentListMenu(player, currentPage - 1);
                } else {
                    SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.ENTITY_VILLAGER_NO, 0.8f, 0.5f);
                }
                return;
            }

            // Slot 50: Pagina successiva
            if (slot == 50) {
                // The last valid page index is totalPages - 1. With 2 pages, a next click on page
                // 1 is refused with the error sound.
                if (currentPage < totalPages - 1) {
                    SoundLoader.playSound(plugin, player, "buttons.page-change", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openEnchantmentListMenu(player, currentPage + 1);
                } else {
                    SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.ENTITY_VILLAGER_NO, 0.8f, 0.5f);
                }
                return;
            }

            // Controlla se il click è avvenuto su uno degli slot degli incantamenti (indici 0-44)
            if (slot >= 0 && slot < 45) {
                // Item slots map to the filtered list by page offset: page 2, slot 3 gives 2 * 45
                // + 3 = 93. The result is the clicked item only if the list was drawn with this
                // same filter and order.
                int clickedIndex = currentPage * 45 + slot;
                // Slots past the last match on the final page are empty and get the error sound.
                if (clickedIndex >= 0 && clickedIndex < totalEnchants) {
                    Enchantment ench = allEnchants.get(clickedIndex);
                    // Ban entries are written as lower-cased namespaced keys.
                    String fullKey = ench.getKey().toString().toLowerCase();
                    String prefix = plugin.getTranslationManager().getPrefix();

                    if (event.isLeftClick()) {
                        // Tasto Sinistro: Banna/Sbanna Tabella
                        List<String> list = new ArrayList<>(plugin.getConfig().getStringList("enchantment-table.blocked-enchantments"));
                        String msg;
                        // Presence is tested on the full key only. Removal drops both the full and
                        // the bare key, so a bare-key entry is cleared as well, but only when the
                        // full key is also in the list.
                        if (list.contains(fullKey)) {
                            list.removeAll(List.of(fullKey, ench.getKey().getKey()));
                            msg = plugin.getTranslationManager().get("messages.unbanned-table-success", "<green>Successfully unbanned <yellow>{enchantment}</yellow> on the Enchantment Table.</green>").replace("{enchantment}", ench.getKey().getKey());
                        } else {
                            list.add(fullKey);
                            msg = plugin.getTranslationManager().get("messages.banned-table-success", "<green>Successfully banned <yellow>{enchantment}</yellow> on the Enchantment Table.</green>").replace("{enchantment}", ench.getKey().getKey());
                        }
                        MessageUtil.sendMessage(player, prefix, msg);
                        // Only the in-memory config is set here; the shared saveConfig call below
                        // persists whichever list changed.
                        plugin.getConfig().set("enchantment-table.blocked-enchantments", list);
                    } else if (event.isRightClick()) {
                        // Tasto Destro: Banna/Sbanna Villager
                        List<String> list = new ArrayList<>(plugin.getConfig().getStringList("villager-trades.blocked-enchantments"));
                        String msg;
                        // Same full-key test and dual removal as the table list.
                        if (list.contains(fullKey)) {
                            list.removeAll(List.of(fullKey, ench.getKey().getKey()));
                            msg = plugin.getTranslationManager().get("messages.unbanned-trade-success", "<green>Successfully unbanned <yellow>{enchantment}</yellow> in Villager trades.</green>").replace("{enchantment}", ench.getKey().getKey());
                        } else {
                            list.add(fullKey);
                            msg = plugin.getTranslationManager().get("messages.banned-trade-success", "<green>Successfully banned <yellow>{enchantment}</yellow> in Villager trades.</green>").replace("{enchantment}", ench.getKey().getKey());
                        }
                        MessageUtil.sendMessage(player, prefix, msg);
                        plugin.getConfig().set("villager-trades.blocked-enchantments", list);
                        // Applica le modifiche immediatamente in tempo reale ai villager caricati!
                        if (plugin.getVillagerListener() != null) {
                            // Only the villager branch re-filters loaded villagers after a ban
                            // change.
                            plugin.getVillagerListener().filterAllVillagersRealTime();
                        }
                    }
                    // Reached for any click type on a valid item. A middle click therefore saves,
                    // plays sounds and redraws without changing either list.
                    plugin.saveConfig();
                    SoundLoader.playSound(plugin, player, "buttons.list-toggle-enchantment", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

                    SoundLoader.playSound(plugin, player, "events.BUTTON_CLICK", Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
                    gui.openEnchantmentListMenu(player, currentPage); // Ricarica la GUI aggiornata
                } else {
                    SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.ENTITY_VILLAGER_NO, 0.8f, 0.5f);
                }
            } else {
                // Any other slot in the control row lands here.
                SoundLoader.playSound(plugin, player, "events.ERROR_ACTION", Sound.ENTITY_VILLAGER_NO, 0.8f, 0.5f);
            }
        }

    }

    /**
     * Builds a title-cased name from the bare key, so 'fire_aspect' becomes 'Fire Aspect'. Empty
     * pieces from repeated underscores are skipped, and trim removes the trailing space.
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
        return sb.toString().trim();
    }

    /**
     * Returns Roman numerals for levels 1 to 10, plain digits above 10 (12 gives '12'), and an
     * empty string for 0 or negative levels.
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

    /**
     * Drag events are received at HIGH priority but left unchanged.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Il trascinamento non viene gestito
    }

    /**
     * Runs for every inventory close, not only the plugin's menus. The open-GUI metadata is
     * removed for any player, while the close sound plays only for the two menu holder types.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        player.removeMetadata("syvelix_open_gui", plugin);
        
        if (event.getInventory().getHolder() instanceof AdminMenuHolder || event.getInventory().getHolder() instanceof EnchantmentListHolder) {
            // Suono di chiusura dell'interfaccia
            SoundLoader.playSound(plugin, player, "events.MENU_CLOSE", Sound.BLOCK_CHEST_CLOSE, 0.4f, 0.8f);
        }
    }

    // ========================================================================
    // Ricerca testuale in chat
    // ========================================================================
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // LOWEST priority makes this run before other chat handlers at higher priorities, which
        // then see the event already cancelled. The event arrives asynchronously, so only state
        // and messages are handled here and reopening the menu is deferred to the main thread.
        Player player = event.getPlayer();

        // Controlla se il giocatore sta attendendo di scrivere una ricerca
        String state = AdminGUI.getSearchState(player);
        if (state == null) {
            return; // Nessuna ricerca in corso
        }

        // Cancella il messaggio in chat
        event.setCancelled(true);

        // The trimmed text serves both as the command word and as the stored query.
        String message = event.getMessage().trim();
        // The state is cleared before any branch, so exactly one chat line is consumed and the
        // next message goes to chat normally.
        AdminGUI.setSearchState(player, null); // Resetta lo stato di attesa

        // 'cancel' and 'close', in any letter case, leave the current query as it is and reopen
        // the list at page 0.
        if (message.equalsIgnoreCase("cancel") || message.equalsIgnoreCase("close")) {
            player.sendMessage(MessageUtil.translateHexColorCodes(
                    plugin.getTranslationManager().get("gui.search-cancelled", "§cSearch cancelled.")));
            // Riapri la matrice sul thread principale
            Bukkit.getScheduler().runTask(plugin, () -> {
                // runTask queues this lambda for a later tick on the main server thread, where
                // opening an inventory is allowed.
                AdminGUI gui = new AdminGUI(plugin);
                gui.openEnchantmentListMenu(player, 0);
            });
            return;
        }

        // Controlla azioni speciali di reset
        if (message.equalsIgnoreCase("clear") || message.equalsIgnoreCase("all") || message.equalsIgnoreCase("reset")) {
            // 'clear', 'all' and 'reset' remove the filter. Any other text, even a single letter,
            // becomes the new query.
            AdminGUI.setSearchQuery(player, null);
            player.sendMessage(MessageUtil.translateHexColorCodes(
                    plugin.getTranslationManager().get("gui.search-cleared", "§aSearch filter cleared.")));
        } else {
            // Applica la nuova ricerca
            AdminGUI.setSearchQuery(player, message);
            // The {query} placeholder is replaced with the trimmed message as typed.
            String successMsg = plugin.getTranslationManager().get("gui.search-success", "&aFiltered by: &e{query}");
            player.sendMessage(MessageUtil.translateHexColorCodes(successMsg.replace("{query}", message)));
        }

        // Riapri la matrice dei filtri con la ricerca applicata
        Bukkit.getScheduler().runTask(plugin, () -> {
            // After a new or cleared query the list always reopens at page 0, because the number
            // of matches may have changed.
            AdminGUI gui = new AdminGUI(plugin);
            gui.openEnchantmentListMenu(player, 0);
        });
    }

    /**
     * Spawns count particles one block above the player's feet, spread by offset on each axis,
     * with speed 0.05. The name is resolved with Particle.valueOf; if that throws, one alternative
     * name is tried for each of three known names.
     */
    private void spawnSafeParticle(Player p, String name, int count, double offset) {
        try {
            Particle particle = null;
            try {
                particle = Particle.valueOf(name);
            } catch (Throwable ignored) {
                // Prova i nomi alternativi delle particelle usati da altre versioni del server
                if ("HAPPY_VILLAGER".equals(name)) {
                    try { particle = Particle.valueOf("VILLAGER_HAPPY"); } catch (Throwable ignored2) {}
                } else if ("ANGRY_VILLAGER".equals(name)) {
                    try { particle = Particle.valueOf("VILLAGER_ANGRY"); } catch (Throwable ignored2) {}
                } else if ("SMOKE_LARGE".equals(name)) {
                    try { particle = Particle.valueOf("LARGE_SMOKE"); } catch (Throwable ignored2) {}
                }
            }

            // Falls back to PORTAL when no name resolved, or when ParticleLoader reports that the
            // particle needs extra data, which this spawn call does not pass.
            if (particle == null || ParticleLoader.requiresExtraData(particle)) {
                particle = Particle.PORTAL;
            }

            p.spawnParticle(particle, p.getLocation().add(0, 1.0, 0), count, offset, offset, offset, 0.05);
        } catch (Throwable t) {
            // Any failure in the first attempt leads to one retry with PORTAL. A second failure is
            // swallowed, so the method never throws to its caller.
            try {
                p.spawnParticle(Particle.PORTAL, p.getLocation().add(0, 1.0, 0), count, offset, offset, offset, 0.05);
            } catch (Throwable ignored) {
                // Ignora l'errore
            }
        }
    }

    /**
     * Completes only non-command input from a player whose search state is set; in every other
     * case the event is left unchanged.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onServerTabComplete(TabCompleteEvent event) {
        if (!(event.getSender() instanceof Player)) return;
        Player player = (Player) event.getSender();
        String buffer = event.getBuffer();

        String state = AdminGUI.getSearchState(player);
        // When this branch runs, the event's completions are replaced with this list, so only the
        // words built here are offered.
        if (state != null && !buffer.startsWith("/")) {
            List<String> suggestions = new ArrayList<>();
            // Aggiungi comandi di utilità
            suggestions.add("cancel");
            // Command words come first, then the bare key of every enchantment.
            suggestions.add("clear");
            suggestions.add("reset");
            suggestions.add("all");
            
            // Aggiungi tutti i nomi degli incantamenti
            for (Enchantment opt : Enchantment.values()) {
                suggestions.add(opt.getKey().getKey().toLowerCase());
            }

            // Filtra le opzioni in base a ciò che l'utente ha già scritto
            String typed = buffer.toLowerCase().trim();
            // Prefix match on the lower-cased, trimmed buffer. Typing 'fi' keeps only the entries
            // that start with 'fi', and an empty buffer keeps them all.
            List<String> completions = new ArrayList<>();
            for (String opt : suggestions) {
                if (opt.startsWith(typed)) {
                    completions.add(opt);
                }
            }

            // Sovrascrivi i suggerimenti del server
            event.setCompletions(completions);
        }
    }
}
