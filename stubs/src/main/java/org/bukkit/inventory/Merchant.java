// Stand-in for the Paper API: something that trades (a villager), with its trades and current trading player.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Merchant {
    /** The trades; the returned list cannot be used to change them (use setRecipes). */
    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);

    MerchantRecipe getRecipe(int index);

    /** The player trading with this merchant, or null. */
    HumanEntity getTrader();

    /** Set by the server when a player opens or leaves this merchant's screen. */
    void setTrader(HumanEntity trader);
}
