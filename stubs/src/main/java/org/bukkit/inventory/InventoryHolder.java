// Stand-in for the Paper API: whatever owns an inventory (a menu holder, a villager, a container, a player).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
