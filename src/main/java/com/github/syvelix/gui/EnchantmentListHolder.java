package com.github.syvelix.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one page of the enchantment matrix and carries its zero-based page, which
 * GUIListener reads to know which page was clicked.
 */
public class EnchantmentListHolder implements InventoryHolder {

    private final int page;
    private Inventory inventory;

    public EnchantmentListHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
