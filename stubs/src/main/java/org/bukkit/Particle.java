// Stand-in for the Paper API: particle types; getDataType tells which need a data payload to spawn.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public enum Particle {
    PORTAL, CRIT, ENCHANT, HAPPY_VILLAGER, ANGRY_VILLAGER, LARGE_SMOKE, FLAME,
    DUST(DustOptions.class),
    BLOCK(Material.class),
    ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** Void.class when the particle spawns without data. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** The payload type of DUST; nothing here can build one, so DUST cannot be spawned without data. */
    public static final class DustOptions {
        private DustOptions() {
        }
    }
}
