/*
 * Singly linked node holding an int; push returns a new node pointing at this one, so lists grow
 * at the front like a stack.
 */
package com.eltadex.drjocko;

public final class IntNode {
	public int value = 0;
	public IntNode nextNode = null;
	
	public IntNode(int value) {
		super();
		this.value = value;
	}
	
	public IntNode(int value, IntNode nextNode) {
		super();
		this.value = value;
		this.nextNode = nextNode;
	}
	
	public IntNode push(int value) {
		return new IntNode(value, this);
	}
}
