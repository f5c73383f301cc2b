/*
 * Encrypts with AES/CBC/PKCS7Padding from the BouncyCastle provider through one lazily created
 * static Cipher shared by all callers. The string overload encrypts the string's default-charset
 * bytes and converts the result with StringTools.byte2String. Every failure is swallowed and
 * yields null.
 */
package com.selranor.carnetveto;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SimpleCrypto
{
	public static final String NAME = "SimpleCrypto";
	private static final String algorithm = "AES";
	private static final String iv = "0123456789123456";
	private static final IvParameterSpec ivspec = new IvParameterSpec(
			SimpleCrypto.iv.getBytes());

	// Cipher is created lazily and reused
	private static Cipher cipher = null;

	public static String crypt(final String data, final String pass)
	{
		if (cipher == null)
		{
			createCipher();
		}
		String result = null;
		try
		{
			result = StringTools.byte2String(crypt(data.getBytes(), pass));
		}
		catch (final Exception e)
		{
		}

		return result;
	}

	/**
	 * Registers the provider on each call; if the cipher cannot be created, the field stays null
	 * and both crypt methods return null.
	 */
	private static synchronized void createCipher()
	{
		Security.addProvider(new BouncyCastleProvider());
		try
		{
			SimpleCrypto.cipher = Cipher.getInstance(
					"AES/CBC/PKCS7Padding", "BC");
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * Pads with zeros or truncates: "abc" with length 16 gives the three bytes followed by 13 zero
	 * bytes.
	 */
	public static byte[] copyOf(final byte[] original, final int newLength)
	{
		final byte[] copy = new byte[newLength];
		System.arraycopy(original, 0, copy, 0,
				Math.min(original.length, newLength));
		return copy;
	}

	public static byte[] crypt(final byte[] in, final String pass)
	{
		if (SimpleCrypto.cipher == null)
		{
			createCipher();
		}
		byte[] result = null;
		if (SimpleCrypto.cipher != null && in != null && pass != null)
		{
			// Locked because init, update and doFinal change the state of the one shared cipher.
			synchronized (SimpleCrypto.cipher)
			{
				try
				{
					// Key is the password bytes, padded or truncated to 16 bytes
					byte[] byKey = SimpleCrypto.copyOf(
							pass.getBytes(), 16);

					final SecretKeySpec skeySpec = new SecretKeySpec(
							byKey, SimpleCrypto.algorithm);

					SimpleCrypto.cipher.init(Cipher.ENCRYPT_MODE,
							skeySpec, SimpleCrypto.ivspec);

					// Output is sized by getOutputSize; with PKCS7 padding, 20 input bytes become
					// 32.
					result = new byte[SimpleCrypto.cipher
							.getOutputSize(in.length)];
					int ctLength = SimpleCrypto.cipher.update(in, 0,
							in.length, result, 0);
					ctLength += SimpleCrypto.cipher.doFinal(result,
							ctLength);
				}
				catch (final Exception e)
				{
				}
			}
		}
		return result;
	}
}
