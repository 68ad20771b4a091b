// Stand-in for the Paper API: a fixed-size set of item slots with a holder, a type and a title.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] slots;

    /** A chest inventory, as the server's createInventory makes it; the size must be 9 to 54 in rows of 9. */
    public Inventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, checkChestSize(size), title);
    }

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? "" : title;
        this.slots = new ItemStack[size];
    }

    private static int checkChestSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, got " + size);
        }
        return size;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    /** The title a view of this inventory shows. */
    String getTitle() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    /** The live stack in the slot (changing it changes the inventory), or null when empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Puts a copy of the stack in the slot; null or air empties it. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /** The live stacks of every slot (null for empty ones) in a new array. */
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /**
     * Puts each stack into the first empty slot it may use and returns the ones that found no room,
     * keyed by their argument index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType() == Material.AIR) continue;
            int free = firstEmpty(addableSlots());
            if (free < 0) {
                leftover.put(i, item);
            } else {
                setItem(free, item);
            }
        }
        return leftover;
    }

    /** How many leading slots addItem may fill. */
    int addableSlots() {
        return slots.length;
    }

    private int firstEmpty(int limit) {
        for (int i = 0; i < limit; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    public void clear() {
        java.util.Arrays.fill(slots, null);
    }

    @Override
    public String toString() {
        return "Inventory{" + type + ", size=" + slots.length + ", title=" + title + "}";
    }
}
