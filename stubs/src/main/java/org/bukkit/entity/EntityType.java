// Stand-in for the Paper API: the kinds of entity this stand-in has.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, VILLAGER
}
