// Stand-in for the Paper API: the state of a container block (a shulker box) with its 27-slot inventory.
package org.bukkit.block;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Material type) {
        super(type);
        // Every container here gets 27 slots whatever its type, while in Paper a hopper has 5 and
        // a dispenser 9.
        this.inventory = new Inventory(this, 27, type.name());
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Container copy() {
        Container copy = new Container(getType());
        ItemStack[] items = inventory.getContents();
        for (int i = 0; i < items.length; i++) {
            copy.inventory.setItem(i, items[i]);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o)
                && Arrays.equals(inventory.getContents(), ((Container) o).inventory.getContents());
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Arrays.hashCode(inventory.getContents());
    }
}
