// Stand-in for the Paper API: a villager is about to gain a new trade, which listeners may replace or refuse.
package org.bukkit.event.entity;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.MerchantRecipe;

/**
 * In this stub the class extends Event directly, unlike the Paper API, where it extends
 * EntityEvent; getEntity still returns the villager passed to the constructor.
 */
public class VillagerAcquireTradeEvent extends Event implements Cancellable {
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

    private final AbstractVillager villager;
    private MerchantRecipe recipe;

    public VillagerAcquireTradeEvent(AbstractVillager what, MerchantRecipe recipe) {
        this.villager = what;
        this.recipe = recipe;
    }

    public AbstractVillager getEntity() {
        return villager;
    }

    public MerchantRecipe getRecipe() {
        return recipe;
    }

    public void setRecipe(MerchantRecipe recipe) {
        this.recipe = recipe;
    }
}
