// Stand-in for the Paper API: what a player has open: a top inventory over their own, with a title.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = top.getTitle();
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The live stack at a raw slot: raw slots below the top size are the top inventory, the next 27
     * the player's main storage and the last 9 the hotbar. Null for an empty or outside slot.
     */
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int index = rawSlot - top.getSize();
        if (bottom.getType() == InventoryType.PLAYER) {
            if (index < 27) return bottom.getItem(index + 9);
            if (index < 36) return bottom.getItem(index - 27);
            return null;
        }
        return index < bottom.getSize() ? bottom.getItem(index) : null;
    }
}
