// Stand-in for the Paper API: one villager trade: result, ingredients, uses and rewards.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe implements Recipe {
    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    /**
     * These fields are final and have no setters here, unlike Bukkit, whose MerchantRecipe lets
     * uses, max uses, rewards and the price multiplier change after construction.
     */
    private final int uses;
    private final int maxUses;
    private final boolean experienceReward;
    private final int villagerExperience;
    private final float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this(result, 0, maxUses, false, 0, 0f);
    }

    public MerchantRecipe(ItemStack result, int uses, int maxUses, boolean experienceReward, int villagerExperience,
                          float priceMultiplier) {
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.experienceReward = experienceReward;
        this.villagerExperience = villagerExperience;
        this.priceMultiplier = priceMultiplier;
    }

    @Override
    public ItemStack getResult() {
        return result;
    }

    /** Copies of the ingredients. */
    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) copy.add(item.clone());
        return copy;
    }

    public void setIngredients(List<ItemStack> newIngredients) {
        ingredients.clear();
        for (ItemStack item : newIngredients) addIngredient(item);
    }

    /** A trade takes at most two ingredients. */
    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) throw new IllegalArgumentException("A trade has at most two ingredients");
        ingredients.add(item.clone());
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean hasExperienceReward() {
        return experienceReward;
    }

    public int getVillagerExperience() {
        return villagerExperience;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    @Override
    public String toString() {
        return "MerchantRecipe{" + ingredients + " -> " + result + ", uses " + uses + "/" + maxUses + "}";
    }
}
