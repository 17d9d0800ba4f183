/*
 * Empty abstract base type; it declares no members or behavior.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

public abstract class ActivityBase {
}
