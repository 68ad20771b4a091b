// Stand-in for the Paper API: a player completes a trade with a villager; cancelling stops it.
package io.papermc.paper.event.player;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.MerchantRecipe;

public class PlayerTradeEvent extends PlayerEvent implements Cancellable {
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
    /**
     * Final with no setter here, so a listener cannot replace the trade, unlike Paper, whose event
     * offers setTrade.
     */
    private final MerchantRecipe trade;

    public PlayerTradeEvent(Player player, AbstractVillager villager, MerchantRecipe trade) {
        super(player);
        this.villager = villager;
        this.trade = trade;
    }

    public AbstractVillager getVillager() {
        return villager;
    }

    public MerchantRecipe getTrade() {
        return trade;
    }
}
