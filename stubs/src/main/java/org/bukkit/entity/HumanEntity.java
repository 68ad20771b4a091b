// Stand-in for the Paper API: a human with an inventory and an open view; opening and closing fire the inventory events.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.PlayerInventory;

public abstract class HumanEntity extends Entity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory;
    /** Shown when nothing else is open: the player's own crafting grid over their inventory. */
    private final InventoryView ownView;
    private InventoryView openView;

    protected HumanEntity(UUID uniqueId, String name, World world) {
        super(uniqueId, world);
        this.name = name;
        this.inventory = new PlayerInventory(this);
        this.ownView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"), inventory, this);
        this.openView = ownView;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Never null: the player's own inventory view when nothing else is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Opens the inventory over the player's own; null when an InventoryOpenEvent handler cancels it. */
    public InventoryView openInventory(Inventory top) {
        return open(new InventoryView(top, inventory, this));
    }

    /**
     * Opens the merchant's trading screen. Unless forced, a merchant already trading, even with
     * this player, is refused (null).
     */
    public InventoryView openMerchant(Merchant merchant, boolean force) {
        HumanEntity trader = merchant.getTrader();
        if (!force && trader != null) {
            return null;
        }
        if (trader != null && trader != this) {
            trader.closeInventory();
        }
        InventoryView view = open(new InventoryView(new MerchantInventory(merchant, "Villager"), inventory, this));
        if (view != null) {
            merchant.setTrader(this);
        }
        return view;
    }

    private InventoryView open(InventoryView view) {
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    /** Closes whatever is open (firing InventoryCloseEvent) and goes back to the player's own view. */
    public void closeInventory() {
        if (openView == ownView) return;
        InventoryView leaving = openView;
        openView = ownView;
        if (leaving.getTopInventory() instanceof MerchantInventory) {
            Merchant merchant = ((MerchantInventory) leaving.getTopInventory()).getMerchant();
            if (merchant.getTrader() == this) merchant.setTrader(null);
        }
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(leaving));
    }
}
