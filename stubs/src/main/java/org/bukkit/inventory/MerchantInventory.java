// Stand-in for the Paper API: a merchant screen: two ingredient slots, the result slot 2 and the selected trade.
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class MerchantInventory extends Inventory {
    private final Merchant merchant;
    private int selectedIndex;

    public MerchantInventory(Merchant merchant, String title) {
        super(merchant instanceof InventoryHolder ? (InventoryHolder) merchant : null, InventoryType.MERCHANT, 3, title);
        this.merchant = merchant;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    /** The selected trade, or null when the index is out of range. */
    public MerchantRecipe getSelectedRecipe() {
        int count = merchant.getRecipes().size();
        return selectedIndex >= 0 && selectedIndex < count ? merchant.getRecipe(selectedIndex) : null;
    }

    /** Selects a trade as the client does: its ingredients go to slots 0-1 and its result to slot 2. */
    public void setSelectedRecipeIndex(int index) {
        this.selectedIndex = index;
        MerchantRecipe recipe = getSelectedRecipe();
        for (int i = 0; i < 3; i++) setItem(i, null);
        if (recipe != null) {
            java.util.List<ItemStack> ingredients = recipe.getIngredients();
            for (int i = 0; i < ingredients.size() && i < 2; i++) setItem(i, ingredients.get(i));
            setItem(2, recipe.getResult());
        }
    }
}
