/*
 * Declares an abstract class with no members, so there is nothing in it to call.
 */
package com.draratro.drbd.epubreader2;

public abstract class EmptyMagnifierHelper {
}
