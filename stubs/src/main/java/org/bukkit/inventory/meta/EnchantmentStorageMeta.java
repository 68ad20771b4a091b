// Stand-in for the Paper API: the meta of an enchanted book, holding its stored enchantments.
package org.bukkit.inventory.meta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    /** Refuses (returns false) a level outside 1..max unless the restriction is ignored. */
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // This stub fixes the lower bound at 1, whereas Paper checks the level against the
        // enchantment's start level and its max level.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = stored.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean hasStoredEnchant(Enchantment enchantment) {
        return stored.containsKey(enchantment);
    }

    /** 0 when the enchantment is not stored. */
    public int getStoredEnchantLevel(Enchantment enchantment) {
        return stored.getOrDefault(enchantment, 0);
    }

    public boolean removeStoredEnchant(Enchantment enchantment) {
        return stored.remove(enchantment) != null;
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(stored));
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && stored.equals(((EnchantmentStorageMeta) o).stored);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + stored.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "{stored=" + stored + "}";
    }
}
