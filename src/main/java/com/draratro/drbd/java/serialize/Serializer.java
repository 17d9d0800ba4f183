package com.draratro.drbd.java.serialize;

/**
 * Receives one XML element while a document is read: a BranchSerializer makes the serializers of
 * its child elements, a LeafSerializer takes the element's text.
 */
public abstract class Serializer {
}
