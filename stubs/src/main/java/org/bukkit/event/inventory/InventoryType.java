// Stand-in for the Paper API: the kinds of inventory this stand-in creates.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, MERCHANT, PLAYER, CRAFTING
}
