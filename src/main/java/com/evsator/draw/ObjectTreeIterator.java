/*
 * Visits the values of a tree of ObjectNode entries, reached through NodeStack.getRoot, in
 * ascending key order, with a second NodeStack as the pending list keyed by node key. The
 * constructor queues the root's left spine and keeps the leftmost node as next; each next()
 * returns that node's value, queues its right child's left spine, then takes and removes the
 * pending node that firstValue gives. current() and key() report the node last returned by next().
 */
package com.evsator.draw;

/**
 * 
 * Iterate through all the elements contained (not keys)
 *
 * 
 */
public final class ObjectTreeIterator implements Cursor {
    
    /** Nodes to search to find smaller values. */
    private NodeStack tree;

    private ObjectNode next;
    
	private ObjectNode current = null;
    
    //--------------------------------------------------------------------------------------size

	public final int size() {
		return -1;
	}
    
    //--------------------------------------------------------------------------------------build

    public ObjectTreeIterator(final NodeStack tree) {
        
        this.tree = new NodeStack();
        this.next = (ObjectNode)(NodeStack.getRoot(tree));
        
        if (this.next != null) {
           
            while (this.next.left != null) {
                
                this.tree.put(this.next.key, this.next);
                this.next = this.next.left;
            }
        } else {
            
            return;
        }
    }
    
    //--------------------------------------------------------------------------------------hasNext
    
    final public boolean hasNext() {
        
        if (this.next != null) {
            
            return true;
        } else {
            
            return false;
        }
    }
    
    final public Object current() {
        
        return this.current.value;
    }
   


	public final Object key() {
		
		return this.current.key;
	}
    
    final public Object next() {
        
        // Call only while hasNext() is true: with next null this line throws NullPointerException.
        final Object datum = this.next.value;
        
        this.current = this.next;
        
        ObjectNode buffer = this.next.right;
        
        while (buffer != null) {
            
            this.tree.put(buffer.key, buffer);
            buffer = buffer.left;
        }
        
        this.next = (ObjectNode)this.tree.firstValue();
        
        if (this.next != null) {
            
            this.tree.remove(this.next.key);
        }
        
        return datum;
    }
    
}
