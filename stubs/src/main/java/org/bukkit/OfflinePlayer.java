// Stand-in for the Paper API: a player known to the server by name and UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean isOp();
}
