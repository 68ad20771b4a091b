/*
 * Cancellable Bukkit event that describes a villager trade recipe offered to a player. It also
 * carries the one enchantment on that recipe that the restrictions matched. Everything except the
 * cancelled flag is fixed at construction, so listeners can read the context but only decide
 * whether to cancel.
 */
package com.github.syvelix.api.event;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.MerchantRecipe;

/**
 * 村民交易涉及受限附魔時的自定義事件，可被取消。
 */
public class VillagerTradeRestrictEvent extends Event implements Cancellable {

    /**
     * One static list shared by getHandlers and getHandlerList, which is the pattern Bukkit
     * requires for registering listeners by event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final AbstractVillager villager;
    private final MerchantRecipe recipe;
    private final Enchantment restrictedEnchantment;
    /**
     * Starts false, so the event is not cancelled unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public VillagerTradeRestrictEvent(Player player, AbstractVillager villager, MerchantRecipe recipe, Enchantment restrictedEnchantment) {
        this.player = player;
        this.villager = villager;
        this.recipe = recipe;
        this.restrictedEnchantment = restrictedEnchantment;
    }

    public Player getPlayer() {
        return player;
    }

    public AbstractVillager getVillager() {
        return villager;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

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
