// Stand-in for the Paper API: an entity with a UUID, a world, a location and persistent data.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public abstract class Entity implements PersistentDataHolder {
    private final UUID uniqueId;
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Location location;

    protected Entity(UUID uniqueId, World world) {
        this.uniqueId = uniqueId;
        this.location = new Location(world, 0, 64, 0);
    }

    public abstract EntityType getType();

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** A copy of where the entity stands. */
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity; the location's world becomes the entity's world. */
    public void teleport(Location to) {
        this.location = to.clone();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}
