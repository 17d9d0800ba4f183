package com.draratro.drbd.java.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * Makes the platform's secure random generators.
 */
public interface ISecureRandomFactory {

    SecureRandom getInstance(String cipher) throws NoSuchAlgorithmException, NoSuchProviderException;
}
