/*
 * Reports one enchantment and its level being removed from a player's stack. It has the same
 * cancellable shape as the pre-remove event, but no reason. The constructor sets every field once,
 * and only the cancelled flag changes afterwards. All instances share the static HandlerList.
 */
package com.github.syvelix.api.event;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Cancelling it leaves the stack untouched and out of the clear command's count.
 */
public class EnchantmentRemovalEvent extends Event implements Cancellable {

    /**
     * Both getHandlers and getHandlerList return this, so Bukkit finds the listeners of this
     * class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ItemStack item;
    private final Enchantment enchantment;
    private final int level;
    /**
     * Stays false until a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public EnchantmentRemovalEvent(Player player, ItemStack item, Enchantment enchantment, int level) {
        this.player = player;
        this.item = item;
        this.enchantment = enchantment;
        this.level = level;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItem() {
        return item;
    }

    public Enchantment getEnchantment() {
        return enchantment;
    }

    public int getLevel() {
        return level;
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
