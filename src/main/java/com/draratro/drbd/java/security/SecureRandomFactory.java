package com.draratro.drbd.java.security;

/**
 * Holds the platform's secure random factory, installed once by the service at start.
 */
public class SecureRandomFactory {

    private static ISecureRandomFactory factory;

    public static synchronized void setSecureRandomFactory(ISecureRandomFactory secureRandomFactory) {
        factory = secureRandomFactory;
    }
}
