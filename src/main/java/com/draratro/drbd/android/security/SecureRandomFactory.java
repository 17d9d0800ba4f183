package com.draratro.drbd.android.security;

import com.draratro.drbd.java.security.ISecureRandomFactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class SecureRandomFactory implements ISecureRandomFactory {

    @Override
    public SecureRandom getInstance(String cipher) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The second argument of getInstance names the provider, and here that is "SHA1PRNG".
        // cipher is the algorithm name.
        return SecureRandom.getInstance(cipher, "SHA1PRNG");
    }
}
