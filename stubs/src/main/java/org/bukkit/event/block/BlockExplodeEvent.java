// Stand-in for the Bukkit API (not the real library): a block explodes; the host destroys the blocks left in blockList().
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;

public class BlockExplodeEvent extends BlockEvent {

    private final List<Block> blocks;

    public BlockExplodeEvent(Block block, List<Block> blocks) {
        super(block);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The blocks the explosion will destroy; listeners remove the ones to spare. */
    public List<Block> blockList() {
        return blocks;
    }
}
