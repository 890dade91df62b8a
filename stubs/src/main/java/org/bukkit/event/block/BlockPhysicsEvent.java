// Stand-in for the Bukkit API (not the real library): a block is about to update because of a change next to it.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {

    private final Material changedType;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block, Material changedType) {
        super(block);
        this.changedType = changedType;
    }

    /** The type of the block whose change caused the update. */
    public Material getChangedType() {
        return changedType;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
