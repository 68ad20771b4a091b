// Stand-in for the Paper API: the vanilla enchantments with key, name, max level and target.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

/**
 * Paper's Enchantment is abstract and its constants come from the server's registry. Here each
 * constant is a fixed instance holding only key, name, max level and target, without start level,
 * treasure, curse or conflict data.
 */
public class Enchantment {
    // Declared before the constants so that each constant can register itself while being built.
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = register("protection", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4, EnchantmentTarget.ARMOR);
    public static final Enchantment RESPIRATION = register("respiration", 3, EnchantmentTarget.ARMOR_HEAD);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1, EnchantmentTarget.ARMOR_HEAD);
    public static final Enchantment THORNS = register("thorns", 3, EnchantmentTarget.ARMOR_TORSO);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1, EnchantmentTarget.WEARABLE);
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3, EnchantmentTarget.ARMOR_FEET);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3, EnchantmentTarget.ARMOR_LEGS);
    public static final Enchantment SHARPNESS = register("sharpness", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment SMITE = register("smite", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, EnchantmentTarget.WEAPON);
    public static final Enchantment KNOCKBACK = register("knockback", 2, EnchantmentTarget.WEAPON);
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2, EnchantmentTarget.WEAPON);
    public static final Enchantment LOOTING = register("looting", 3, EnchantmentTarget.WEAPON);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3, EnchantmentTarget.WEAPON);
    public static final Enchantment EFFICIENCY = register("efficiency", 5, EnchantmentTarget.TOOL);
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1, EnchantmentTarget.TOOL);
    public static final Enchantment UNBREAKING = register("unbreaking", 3, EnchantmentTarget.BREAKABLE);
    public static final Enchantment FORTUNE = register("fortune", 3, EnchantmentTarget.TOOL);
    public static final Enchantment POWER = register("power", 5, EnchantmentTarget.BOW);
    public static final Enchantment PUNCH = register("punch", 2, EnchantmentTarget.BOW);
    public static final Enchantment FLAME = register("flame", 1, EnchantmentTarget.BOW);
    public static final Enchantment INFINITY = register("infinity", 1, EnchantmentTarget.BOW);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, EnchantmentTarget.FISHING_ROD);
    public static final Enchantment LURE = register("lure", 3, EnchantmentTarget.FISHING_ROD);
    public static final Enchantment LOYALTY = register("loyalty", 3, EnchantmentTarget.TRIDENT);
    public static final Enchantment IMPALING = register("impaling", 5, EnchantmentTarget.TRIDENT);
    public static final Enchantment RIPTIDE = register("riptide", 3, EnchantmentTarget.TRIDENT);
    public static final Enchantment CHANNELING = register("channeling", 1, EnchantmentTarget.TRIDENT);
    public static final Enchantment MULTISHOT = register("multishot", 1, EnchantmentTarget.CROSSBOW);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3, EnchantmentTarget.CROSSBOW);
    public static final Enchantment PIERCING = register("piercing", 4, EnchantmentTarget.CROSSBOW);
    public static final Enchantment MENDING = register("mending", 1, EnchantmentTarget.BREAKABLE);
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1, EnchantmentTarget.VANISHABLE);
    public static final Enchantment DENSITY = register("density", 5, EnchantmentTarget.MACE);
    public static final Enchantment BREACH = register("breach", 4, EnchantmentTarget.MACE);
    public static final Enchantment WIND_BURST = register("wind_burst", 3, EnchantmentTarget.MACE);

    private final NamespacedKey key;
    private final String name;
    private final int maxLevel;
    private final EnchantmentTarget target;

    private Enchantment(NamespacedKey key, int maxLevel, EnchantmentTarget target) {
        this.key = key;
        // Paper's getName gives the legacy name for most vanilla enchantments, such as DAMAGE_ALL
        // for sharpness; this stub upper-cases the key and gives SHARPNESS.
        this.name = key.getKey().toUpperCase();
        this.maxLevel = maxLevel;
        this.target = target;
    }

    private static Enchantment register(String key, int maxLevel, EnchantmentTarget target) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key), maxLevel, target);
        BY_KEY.put(enchantment.key, enchantment);
        BY_NAME.put(enchantment.name, enchantment);
        return enchantment;
    }

    /** Every enchantment, in registration order. */
    public static Enchantment[] values() {
        List<Enchantment> all = new ArrayList<>(BY_KEY.values());
        return all.toArray(new Enchantment[0]);
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** Looks up the constant-style name, e.g. "SHARPNESS"; null when unknown. */
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** True when the item's type is in this enchantment's target; books are in no target. */
    public boolean canEnchantItem(ItemStack item) {
        return item != null && target.includes(item.getType());
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
