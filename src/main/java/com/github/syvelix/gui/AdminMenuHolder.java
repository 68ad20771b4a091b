package com.github.syvelix.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as the admin control panel. AdminGUI.isSameInventory compares the simple
 * class name with "AdminMenuHolder", so the name must stay.
 */
public class AdminMenuHolder implements InventoryHolder {

    private Inventory inventory;

    /**
     * Called right after Bukkit.createInventory, because the holder has to exist first.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
