// Stand-in for the Paper API: a player takes the result of a crafting recipe.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Recipe;

public class CraftItemEvent extends InventoryClickEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Recipe recipe;

    /** A left click on the result slot (raw slot 0) of the crafter's open view. */
    public CraftItemEvent(Recipe recipe, HumanEntity whoClicked) {
        super(whoClicked.getOpenInventory(), 0, ClickType.LEFT);
        this.recipe = recipe;
    }

    public Recipe getRecipe() {
        return recipe;
    }
}
