// Stand-in for the Paper API: an item was put on the enchanting table; listeners edit the offers array in place.
package org.bukkit.event.enchantment;

import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PrepareItemEnchantEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    private final Player enchanter;
    private final ItemStack item;
    private final EnchantmentOffer[] offers;

    /** Keeps the given array itself, so the caller sees the listeners' changes. */
    public PrepareItemEnchantEvent(Player enchanter, ItemStack item, EnchantmentOffer[] offers) {
        this.enchanter = enchanter;
        this.item = item;
        this.offers = offers;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public ItemStack getItem() {
        return item;
    }

    public EnchantmentOffer[] getOffers() {
        return offers;
    }
}
