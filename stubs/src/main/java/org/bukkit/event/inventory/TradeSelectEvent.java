// Stand-in for the Paper API: a player picked a trade in a merchant view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;

public class TradeSelectEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final int index;

    /** The view's top inventory must be a MerchantInventory. */
    public TradeSelectEvent(InventoryView view, int index) {
        super(view);
        // Bukkit's constructor does not check the view; there a non-merchant view fails only when
        // getInventory casts it.
        if (!(view.getTopInventory() instanceof MerchantInventory)) {
            throw new IllegalArgumentException("TradeSelectEvent needs a merchant view");
        }
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public MerchantInventory getInventory() {
        return (MerchantInventory) super.getInventory();
    }

    public Merchant getMerchant() {
        return getInventory().getMerchant();
    }
}
