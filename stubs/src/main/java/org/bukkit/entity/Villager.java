// Stand-in for the Paper API: a villager with a profession.
package org.bukkit.entity;

import org.bukkit.World;

public class Villager extends AbstractVillager {
    private final Profession profession;

    /** Spawns the villager into the world. */
    public Villager(World world, Profession profession) {
        super(world);
        this.profession = profession;
    }

    @Override
    public EntityType getType() {
        return EntityType.VILLAGER;
    }

    public Profession getProfession() {
        return profession;
    }

    @Override
    public String toString() {
        return "Villager{" + profession + ", " + getUniqueId() + "}";
    }

    public enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON,
        NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}
