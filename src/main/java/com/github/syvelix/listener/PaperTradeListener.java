/*
 * Checks each completed villager trade and stops trades whose result carries an enchantment the
 * shared VillagerListener reports as blocked for that villager. When the check is switched on in
 * config, a blocked trade from a player without bypass permission is cancelled, the result slot of
 * the open merchant view is emptied, and the player gets a translated message and a sound. A
 * player with bypass permission completes the trade, and the bypass is logged. A debug log line
 * with the item's details is written first when debugging is on.
 */
package com.github.syvelix.listener;

import com.github.syvelix.SyveLix;
import com.github.syvelix.util.MessageUtil;
import com.github.syvelix.util.SoundLoader;

import io.papermc.paper.event.player.PlayerTradeEvent;

import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

public class PaperTradeListener implements Listener {

    private final SyveLix plugin;
    private final VillagerListener villagerListener;

    public PaperTradeListener(SyveLix plugin, VillagerListener villagerListener) {
        this.plugin = plugin;
        this.villagerListener = villagerListener;
    }

    /**
     * HIGHEST runs after handlers of lower priority, so this check has the last word before
     * monitors; ignoreCancelled skips trades another handler has already stopped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerTrade(PlayerTradeEvent event) {
        // Defaults to true, so a config without the key keeps the check active.
        if (!plugin.getConfig().getBoolean("villager-trades.enabled", true)) {
            return;
        }

        AbstractVillager villager = event.getVillager();
        Player player = event.getPlayer();
        MerchantRecipe recipe = event.getTrade();
        if (recipe == null) return;
        
        ItemStack result = recipe.getResult();

        // Either of the two keys turns debug logging on; both default to false.
        boolean debugMode = plugin.getConfig().getBoolean("general.debug-mode", false) || plugin.getConfig().getBoolean("general.debug", false);
        if (debugMode) {
            plugin.getLogger().info("[DEBUG-MODE] Trade option purchased/processed! " +
                    "Player: " + player.getName() + " | " +
                    "Item: " + result.getType() + " | " +
                    "Enchantments: " + villagerListener.getEnchantmentsOfItem(result) + " | " +
                    "Raw NBT: " + villagerListener.getRawNBTString(result));
        }

        // A null result means the trade may go ahead untouched; otherwise it names the restricted
        // enchantment used in the log and the message.
        Enchantment blockedEnch = villagerListener.getBlockedEnchantmentRecursive(result, villager);
        if (blockedEnch != null) {
            if (!villagerListener.hasBypassPermission(player, blockedEnch)) {
                plugin.getLogger().warning("[PlayerTradeEvent] Restricted trade completed attempt! Player: " + player.getName() +
                        " tried to purchase restricted enchantment " + blockedEnch.getKey().getKey() +
                        " from villager: " + (villager != null ? villager.getType() : "Unknown") +
                        ". Action action=" + plugin.getConfig().getString("villager-trades.action", "REPLACE") +
                        ". Trade CANCELLED, ensuring Trade API clears result.");

                // Cancelling the event is what stops the trade; clearing the slot below only
                // tidies the open view.
                event.setCancelled(true);

                // Clear the result slot of the open merchant view
                try {
                    // The open top inventory may not be a merchant view by now, so the cast is
                    // guarded; any failure while clearing is swallowed so the cancel, message and
                    // sound still happen.
                    if (player.getOpenInventory().getTopInventory() instanceof MerchantInventory) {
                        MerchantInventory merchantInv = (MerchantInventory) player.getOpenInventory().getTopInventory();
                        // Slot 2 of a merchant inventory is its result slot; slots 0 and 1 hold
                        // the payment items.
                        merchantInv.setItem(2, null);
                    }
                } catch (Throwable ignored) {}

                String prefix = plugin.getTranslationManager().getPrefix();
                String messageTemplate = plugin.getTranslationManager().get("messages.trade-blocked",
                        "<red>This merchant is prohibited from selling <yellow>{enchantment}</yellow> scrolls!</red>");
                
                // Placeholders are swapped as plain text, and a template without one is left
                // unchanged; the action value defaults to REPLACE and is only shown here, never
                // acted on.
                String formattedMessage = messageTemplate
                        .replace("{enchantment}", villagerListener.formatEnchantmentName(blockedEnch))
                        .replace("{player}", player.getName())
                        .replace("{action}", plugin.getConfig().getString("villager-trades.action", "REPLACE"));
                
                MessageUtil.sendMessage(player, prefix, formattedMessage);

                // The sound comes from the config path, with the villager "no" sound as the
                // fallback, at volume and pitch 1.0.
                SoundLoader.playSound(plugin, player, "interceptions.trade-blocked", Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            } else {
                // With bypass permission the event is left as it is, so the trade completes and
                // only this log line records it.
                plugin.getLogger().info("[PlayerTradeEvent] Player " + player.getName() + " bypassed trade completion check for restricted " + blockedEnch.getKey().getKey() + " due to bypass permission.");
            }
        }
    }
}
