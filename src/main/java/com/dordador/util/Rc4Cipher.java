/*
 * Keeps RC4 state between calls, so one instance serves one stream; decrypting needs a fresh
 * instance built with the same key.
 */
package com.dordador.util;

/**
 * RC4 stream cipher; crypt() both encrypts and decrypts, continuing the key stream.
 */
public final class Rc4Cipher {
	private final int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public Rc4Cipher(byte[] key) {
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Key bytes are read unsigned and repeated cyclically; an empty key throws
			// ArithmeticException from the modulo.
			j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public byte[] crypt(byte[] data) {
		byte[] out = new byte[data.length];
		for (int n = 0; n < data.length; n++) {
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int t = state[x];
			state[x] = state[y];
			state[y] = t;
			out[n] = (byte) (data[n] ^ state[(state[x] + state[y]) & 0xff]);
		}
		return out;
	}
}
