/*
 * Holds the public and private halves that NaCl.keypair fills. Both fields are public and can be
 * changed.
 */
package com.chartboost.sdk.Libraries;

/**
 * A Curve25519 key pair for NaCl boxes.
 */
public class NaClKeyPair
{
    public byte[] publicKey;
    public byte[] privateKey;
}
