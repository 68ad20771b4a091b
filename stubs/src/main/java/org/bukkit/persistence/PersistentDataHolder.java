// Stand-in for the Paper API: an item meta or entity that carries plug-in data under namespaced keys.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
