/*
 * Offers one static method whose body is empty, so calling it has no effect.
 */
package com.draratro.drbd.epubreader2;

public abstract class NoOpHelper {
    public static void doNothing() {
    }
}
