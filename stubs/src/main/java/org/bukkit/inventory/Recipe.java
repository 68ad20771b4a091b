// Stand-in for the Paper API: anything that produces a result item.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
