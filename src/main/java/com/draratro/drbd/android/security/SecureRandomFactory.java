package com.draratro.drbd.android.security;

import com.draratro.drbd.java.security.ISecureRandomFactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

public class SecureRandomFactory implements ISecureRandomFactory {

    @Override
    public SecureRandom getInstance(String cipher) throws NoSuchAlgorithmException, NoSuchProviderException {
        // No provider is named, so the first provider offering the algorithm is used.
        // cipher is the algorithm name.
        return SecureRandom.getInstance(cipher);
    }
}
