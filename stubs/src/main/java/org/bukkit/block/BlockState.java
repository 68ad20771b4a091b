// Stand-in for the Paper API: a snapshot of a block's state (here only its type).
package org.bukkit.block;

import org.bukkit.Material;

public class BlockState {
    private final Material type;

    public BlockState(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** An independent snapshot of this state. */
    public BlockState copy() {
        return new BlockState(type);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((BlockState) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }
}
