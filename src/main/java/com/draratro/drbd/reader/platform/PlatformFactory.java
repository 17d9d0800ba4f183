/*
 * Non-instantiable factory that returns a new HybridPlatformImpl as the PlatformInterface on every
 * call.
 */
package com.draratro.drbd.reader.platform;

import platform.PlatformInterface;

public class PlatformFactory {

    private PlatformFactory() {
    }

    public static PlatformInterface createInstance() {
        return new HybridPlatformImpl();
    }
}
