/*
 * Stack of objects stored in chunks of blockSize slots, linked newest first. push opens a new
 * chunk when the top one is full, and pop returns a chunk to a static free list once the chunk
 * empties. Every ObjectStack shares that free list, so allocBlock reuses chunks released by any
 * instance, and clearPool drops them all.
 */
package com.evsator.collections;

public final class ObjectStack {

    private StackBlock top;
    static int blockSize;
    private static StackBlock freeList;

    static {
        // StackBlock sizes its items array from this value when it is built.
        ObjectStack.blockSize = 5;
        ObjectStack.freeList = null;
    }

    public ObjectStack() {
        this.top = null;
    }

    public static void clearPool() {
        StackBlock block = ObjectStack.freeList;
        while (block != null) {
            // Clears every slot and unlinks each chunk, so nothing in the pool keeps objects or
            // chunks reachable.
            for (int i = 0; i < ObjectStack.blockSize; ++i) {
                block.items[i] = null;
            }
            StackBlock previous = block;
            block = block.next;
            previous.next = null;
        }
        ObjectStack.freeList = null;
    }

    public final void push(Object object) {
        if (this.top == null) {
            this.top = this.allocBlock();
        }
        if (this.top.count == ObjectStack.blockSize) {
            final StackBlock block = this.allocBlock();
            block.next = this.top;
            this.top = block;
        }
        this.top.items[this.top.count++] = object;
    }

    public final Object pop() {
        if (this.top == null) {
            return null;
        }
        // An empty chunk on top is recycled, and pop is retried on the chunk below it.
        if (this.top.count == 0) {
            System.out.println("Should not happen");
            final StackBlock previousTop = this.top;
            this.top = this.top.next;
            previousTop.next = ObjectStack.freeList;
            ObjectStack.freeList = previousTop;
            return this.pop();
        }
        final Object ret = this.top.items[--this.top.count];
        // Clearing the slot lets the popped object be collected even while its chunk sits in the
        // pool.
        this.top.items[this.top.count] = null;
        if (this.top.count == 0) {
            final StackBlock previousTop = this.top;
            this.top = previousTop.next;
            previousTop.next = ObjectStack.freeList;
            ObjectStack.freeList = previousTop;
        }
        if (this.top != null && this.top.count == 0) {
            System.out.println("Strange");
        }
        return ret;
    }

    private StackBlock allocBlock() {
        if (ObjectStack.freeList == null) {
            return new StackBlock(this);
        }
        final StackBlock returnBlock = ObjectStack.freeList;
        ObjectStack.freeList = ObjectStack.freeList.next;
        returnBlock.next = null;
        return returnBlock;
    }
}
