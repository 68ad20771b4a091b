// Stand-in for the Paper API: the meta of a bundle, holding the items inside it.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.inventory.ItemStack;

public class BundleMeta extends ItemMeta {
    private List<ItemStack> items = new ArrayList<>();

    /** Copies of the items in the bundle. */
    public List<ItemStack> getItems() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : items) {
            copy.add(item.clone());
        }
        return copy;
    }

    public void addItem(ItemStack item) {
        // Null or air is skipped silently here, whereas Bukkit's bundle meta throws
        // IllegalArgumentException for it.
        if (item != null && item.getType() != org.bukkit.Material.AIR) {
            items.add(item.clone());
        }
    }

    @Override
    public BundleMeta clone() {
        BundleMeta copy = (BundleMeta) super.clone();
        copy.items = new ArrayList<>();
        for (ItemStack item : items) {
            copy.items.add(item.clone());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && items.equals(((BundleMeta) o).items);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + items.hashCode();
    }
}
