/*
 * Maps block X and Z coordinates to chunk keys for the protection lookup index.
 */
package com.zendeto.lederprotections.lookup;

public record ChunkKey(int chunkX, int chunkZ) {

    private static final int CHUNK_SHIFT = 4;

    /**
     * Shifting right by 4 divides by 16 rounding down, so block 17 gives chunk 1 and block -1
     * gives chunk -1.
     */
    public static ChunkKey fromBlock(int blockX, int blockZ) {
        return new ChunkKey(blockX >> CHUNK_SHIFT, blockZ >> CHUNK_SHIFT);
    }
}
