package org.w3c.dom;

/**
 * Stand-in for the JSR-226 subset of the DOM: the document, which makes elements.
 */
public interface Document extends Node {

    Element createElementNS(String namespaceURI, String qualifiedName);

    Element getDocumentElement();
}
