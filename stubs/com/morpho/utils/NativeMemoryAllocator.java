/*
 * Stand-in for the panorama engine vendor's native memory allocator (com.morpho.utils.NativeMemoryAllocator, not
 * served by any registry): buffers the engine can read are direct ByteBuffers, freed by the garbage collector.
 */
package com.morpho.utils;

import java.nio.ByteBuffer;

public final class NativeMemoryAllocator {
    private NativeMemoryAllocator() {
    }

    public static ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    public static void freeBuffer(ByteBuffer buffer) {
        // A direct ByteBuffer is released when it is no longer referenced.
    }
}
