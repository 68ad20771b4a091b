// Stand-in for the Paper API: a trading entity with its trades, its own small inventory and its world.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public abstract class AbstractVillager extends Entity implements Merchant, InventoryHolder {
    private final List<MerchantRecipe> recipes = new ArrayList<>();
    private final Inventory inventory;
    private HumanEntity trader;

    /** A new entity with a random UUID, added to the world. */
    protected AbstractVillager(World world) {
        super(UUID.randomUUID(), world);
        this.inventory = new Inventory(this, InventoryType.CHEST, 8, "Villager");
        if (world != null) world.addEntity(this);
    }

    /** A read-only snapshot of the trades. */
    @Override
    public List<MerchantRecipe> getRecipes() {
        return Collections.unmodifiableList(new ArrayList<>(recipes));
    }

    @Override
    public void setRecipes(List<MerchantRecipe> newRecipes) {
        recipes.clear();
        recipes.addAll(newRecipes);
    }

    @Override
    public MerchantRecipe getRecipe(int index) {
        return recipes.get(index);
    }

    @Override
    public HumanEntity getTrader() {
        return trader;
    }

    @Override
    public void setTrader(HumanEntity trader) {
        this.trader = trader;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
