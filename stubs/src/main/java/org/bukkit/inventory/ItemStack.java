// Stand-in for the Paper API: an item stack with type, amount, enchantments and a meta that is copied in and out.
package org.bukkit.inventory;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** Null until the stack gets a name, lore, enchantment or persistent data. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of this stack's meta (a blank one of the right kind if it has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta != null ? meta.clone() : blankMeta(type);
    }

    /** Stores a copy of the given meta; null removes it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    private static ItemMeta blankMeta(Material type) {
        switch (type) {
            case ENCHANTED_BOOK:
                return new EnchantmentStorageMeta();
            case SHULKER_BOX:
                return new BlockStateMeta(type);
            case BUNDLE:
                return new BundleMeta();
            default:
                return new ItemMeta();
        }
    }

    private ItemMeta writableMeta() {
        if (meta == null) meta = blankMeta(type);
        return meta;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Collections.emptyMap() : meta.getEnchants();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    /** 0 when the stack lacks the enchantment. */
    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /** Removes the enchantment and returns the level it had (0 if none). */
    public int removeEnchantment(Enchantment enchantment) {
        int level = getEnchantmentLevel(enchantment);
        if (meta != null) meta.removeEnchant(enchantment);
        return level;
    }

    /** Adds the enchantment at any level, whatever the item. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        writableMeta().addEnchant(enchantment, level, true);
    }


    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemStack)) return false;
        ItemStack other = (ItemStack) o;
        return type == other.type && amount == other.amount && Objects.equals(meta, other.meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
