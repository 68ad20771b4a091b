// Stand-in for the Paper API: the meta of a block item (a shulker box) carrying the block's state and contents.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;

public class BlockStateMeta extends ItemMeta {
    private final Material blockType;
    private BlockState state;

    public BlockStateMeta(Material blockType) {
        this.blockType = blockType;
    }

    /** A copy of the stored state; a shulker box without one gets an empty container. */
    public BlockState getBlockState() {
        if (state == null) {
            return new Container(blockType);
        }
        return state.copy();
    }

    public void setBlockState(BlockState blockState) {
        this.state = blockState == null ? null : blockState.copy();
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state == null ? null : state.copy();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(state, ((BlockStateMeta) o).state);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(state);
    }
}
