package com.draratro.drbd.java.serialize;

import java.util.SortedMap;

/**
 * An element with child elements. For each child the parser asks createInstance for the child's
 * serializer; a null answer skips the child and everything inside it.
 */
public abstract class BranchSerializer extends Serializer {

    public abstract Serializer createInstance(String localName, SortedMap<String, String> attributes);
}
