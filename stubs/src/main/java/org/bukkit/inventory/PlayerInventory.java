// Stand-in for the Paper API: a player's inventory: 36 storage slots, 4 armour slots and the off hand.
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private static final int STORAGE = 36;
    private static final int ARMOR = 36;
    private static final int OFF_HAND = 40;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    /** The live stacks of the 36 storage slots (hotbar first). */
    @Override
    public ItemStack[] getContents() {
        return Arrays.copyOfRange(super.getContents(), 0, STORAGE);
    }

    /** The live armour stacks: boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(super.getContents(), ARMOR, ARMOR + 4);
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) {
            setItem(ARMOR + i, items != null && i < items.length ? items[i] : null);
        }
    }

    /** The live stacks of the extra slots: the off hand. */
    public ItemStack[] getExtraContents() {
        return new ItemStack[] {getItem(OFF_HAND)};
    }

    /** The off-hand stack; an air stack when it is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    int addableSlots() {
        return STORAGE;
    }
}
