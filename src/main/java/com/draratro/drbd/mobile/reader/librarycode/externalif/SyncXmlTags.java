/*
 * Declares an empty public class with no fields or methods.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

public class SyncXmlTags {
}
