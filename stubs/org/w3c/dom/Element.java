package org.w3c.dom;

/**
 * Stand-in for the JSR-226 subset of the DOM: an element node.
 */
public interface Element extends Node {
}
