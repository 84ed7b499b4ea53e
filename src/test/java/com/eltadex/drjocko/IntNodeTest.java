/*
 * Checks that IntNode.push stacks values: each push returns the new head, and the older values
 * follow through nextNode down to null.
 */
package com.eltadex.drjocko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IntNodeTest {

	@Test
	public void pushReturnsTheNewHeadOverThePreviousOnes() {
		IntNode head = new IntNode(1).push(2).push(3);
		assertEquals(3, head.value);
		assertEquals(2, head.nextNode.value);
		assertEquals(1, head.nextNode.nextNode.value);
		assertNull(head.nextNode.nextNode.nextNode);
	}
}
