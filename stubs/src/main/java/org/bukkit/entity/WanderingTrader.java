// Stand-in for the Paper API: the wandering trader, a trading entity without a profession.
package org.bukkit.entity;

import org.bukkit.World;

public class WanderingTrader extends AbstractVillager {
    /** Spawns the trader into the world. */
    public WanderingTrader(World world) {
        super(world);
    }

    @Override
    public EntityType getType() {
        return EntityType.WANDERING_TRADER;
    }
}
