// Stand-in for the Paper API: one enchanting-table offer (enchantment, level, experience cost).
package org.bukkit.enchantments;

public class EnchantmentOffer {
    private final Enchantment enchantment;
    private final int enchantmentLevel;
    private final int cost;

    /**
     * Paper rejects a level or cost below 1 and has setters; this stub does neither.
     */
    public EnchantmentOffer(Enchantment enchantment, int enchantmentLevel, int cost) {
        this.enchantment = enchantment;
        this.enchantmentLevel = enchantmentLevel;
        this.cost = cost;
    }

    public Enchantment getEnchantment() {
        return enchantment;
    }

    public int getEnchantmentLevel() {
        return enchantmentLevel;
    }

    public int getCost() {
        return cost;
    }

    @Override
    public String toString() {
        return "EnchantmentOffer{" + enchantment + " " + enchantmentLevel + ", cost " + cost + "}";
    }
}
