/*
 * Wraps jnacl's crypto_box primitives for ApiClient. keypair makes a fresh 32-byte Curve25519
 * pair, randombytes supplies nonces from one shared SecureRandom, and encrypt boxes a message for
 * a recipient's public key with the sender's private key and a 24-byte nonce.
 */
package com.chartboost.sdk.Libraries;

import com.neilalexander.jnacl.crypto.curve25519xsalsa20poly1305;

import java.security.SecureRandom;

/**
 * Public-key authenticated encryption (crypto_box: Curve25519, XSalsa20, Poly1305), handed on to
 * jnacl. The same inputs always give the same box.
 */
public final class NaCl
{
    private static final SecureRandom random = new SecureRandom();

    private NaCl() {}

    public static NaClKeyPair keypair()
    {
        NaClKeyPair pair = new NaClKeyPair();
        // crypto_box keys are 32 bytes, and jnacl fills these arrays in place.
        pair.publicKey = new byte[32];
        pair.privateKey = new byte[32];
        curve25519xsalsa20poly1305.crypto_box_keypair(pair.publicKey, pair.privateKey);
        return pair;
    }

    public static byte[] randombytes(int count)
    {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Boxes the message from the private key's owner to the public key's owner. The box starts with
     * 16 zero bytes, as crypto_box gives it.
     */
    public static byte[] encrypt(byte[] message, byte[] nonce, byte[] publicKey, byte[] privateKey)
    {
        try
        {
            // jnacl's NaCl takes the private key first and the public key second. ApiClient
            // supplies the 24-byte nonce that XSalsa20 needs.
            return new com.neilalexander.jnacl.NaCl(privateKey, publicKey).encrypt(message, nonce);
        }
        catch(Exception e)
        {
            // Any exception from jnacl is rethrown unchecked with the original as its cause.
            throw new IllegalArgumentException("Invalid key for encryption", e);
        }
    }
}
