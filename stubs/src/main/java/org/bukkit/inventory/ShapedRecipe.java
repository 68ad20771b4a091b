// Stand-in for the Paper API: a crafting recipe, known here by its key and result.
package org.bukkit.inventory;

import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    /** A copy of the result. */
    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    @Override
    public String toString() {
        return "ShapedRecipe{" + key + " -> " + result + "}";
    }
}
