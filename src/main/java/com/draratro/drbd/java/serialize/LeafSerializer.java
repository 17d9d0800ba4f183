package com.draratro.drbd.java.serialize;

/**
 * An element whose text is the value: serialize is called with the text once the element ends.
 */
public abstract class LeafSerializer extends Serializer {

    public abstract void serialize(String value);
}
