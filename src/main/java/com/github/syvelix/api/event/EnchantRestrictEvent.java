/*
 * Carries one enchanting-table restriction to listeners: the player, the item, the offers and,
 * optionally, one blocked enchantment. Which constructor is used decides the form: the
 * three-argument one leaves restrictedEnchantment null. All fields except the cancelled flag are
 * final and set once. The static HandlerList is shared by every instance, as Bukkit needs for each
 * event type.
 */
package com.github.syvelix.api.event;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentOffer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired once per table preparation with all offers, and once for each blocked enchantment with
 * offers null. Cancelling it lets the table, or that enchantment, through.
 */
public class EnchantRestrictEvent extends Event implements Cancellable {

    /**
     * getHandlers and the static getHandlerList must return this same object, or Bukkit would not
     * find the listeners registered for this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ItemStack item;
    private final EnchantmentOffer[] offers;
    private final Enchantment restrictedEnchantment;
    /**
     * Starts false, so an event that no listener touches counts as not cancelled.
     */
    private boolean cancelled = false;

    public EnchantRestrictEvent(Player player, ItemStack item, EnchantmentOffer[] offers) {
        // Passing a null enchantment is what marks the whole-table form, which listeners detect
        // through getRestrictedEnchantment.
        this(player, item, offers, null);
    }

    public EnchantRestrictEvent(Player player, ItemStack item, EnchantmentOffer[] offers, Enchantment restrictedEnchantment) {
        this.player = player;
        this.item = item;
        this.offers = offers;
        this.restrictedEnchantment = restrictedEnchantment;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * Null for the per-enchantment event.
     */
    public EnchantmentOffer[] getOffers() {
        return offers;
    }

    /**
     * Null for the whole-table event.
     */
    public Enchantment getRestrictedEnchantment() {
        return restrictedEnchantment;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
