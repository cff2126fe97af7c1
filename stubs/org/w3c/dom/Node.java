package org.w3c.dom;

/**
 * Stand-in for the JSR-226 subset of the DOM (absent from MicroEmulator): a document node.
 */
public interface Node {

    Node appendChild(Node newChild);
}
