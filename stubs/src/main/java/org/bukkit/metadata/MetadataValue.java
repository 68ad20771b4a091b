// Stand-in for the Paper API: one value attached to a Metadatable by a plug-in.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    String asString();

    Plugin getOwningPlugin();
}
