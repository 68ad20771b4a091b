// Stand-in for the Paper API: item categories an enchantment applies to, decided from material names.
package org.bukkit.enchantments;

import org.bukkit.Material;

public enum EnchantmentTarget {
    ARMOR, ARMOR_FEET, ARMOR_LEGS, ARMOR_TORSO, ARMOR_HEAD,
    WEAPON, TOOL, BOW, FISHING_ROD, BREAKABLE, WEARABLE, TRIDENT, CROSSBOW, VANISHABLE, MACE;

    public boolean includes(Material material) {
        if (material == null) return false;
        String n = material.name();
        switch (this) {
            case ARMOR:
                return ARMOR_HEAD.includes(material) || ARMOR_TORSO.includes(material)
                        || ARMOR_LEGS.includes(material) || ARMOR_FEET.includes(material);
            case ARMOR_FEET:
                return n.endsWith("_BOOTS");
            case ARMOR_LEGS:
                return n.endsWith("_LEGGINGS");
            case ARMOR_TORSO:
                return n.endsWith("_CHESTPLATE");
            case ARMOR_HEAD:
                return n.endsWith("_HELMET");
            case WEAPON:
                return n.endsWith("_SWORD");
            case TOOL:
                return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_AXE") || n.endsWith("_HOE");
            case BOW:
                return material == Material.BOW;
            case FISHING_ROD:
                return material == Material.FISHING_ROD;
            case TRIDENT:
                return material == Material.TRIDENT;
            case CROSSBOW:
                return material == Material.CROSSBOW;
            case MACE:
                return material == Material.MACE;
            case BREAKABLE:
                // Only durability is checked here; Bukkit also requires a maximum stack size of 1.
                return material.getMaxDurability() > 0;
            case WEARABLE:
                return ARMOR.includes(material) || material == Material.ELYTRA || material == Material.CARVED_PUMPKIN
                        || n.endsWith("_HEAD") || n.endsWith("_SKULL");
            case VANISHABLE:
                return BREAKABLE.includes(material) || WEARABLE.includes(material) || material == Material.COMPASS;
            default:
                return false;
        }
    }
}
