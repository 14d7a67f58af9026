/*
 * Turns a password into a key with the PBEWITHSHA256AND256BITAES-CBC-BC algorithm and uses it to
 * encrypt or decrypt. encrypt and decrypt work on strings and carry the ciphertext as uppercase
 * hex. The settings backup calls createCipher directly to encrypt raw bytes. Both directions use
 * the same salt and iteration count, so data only decrypts with the exact password string used to
 * encrypt it.
 */
package app.backup;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 *  Class to encrypt and decrypt strings with a password-based cipher.
 */
public class CryptoUtil
{
	private static final byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * Reverses encrypt: hex to bytes, decrypt, then decode as UTF-8. With the wrong password,
	 * doFinal normally throws BadPaddingException.
	 */
	public static String decrypt (String password, String hex) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte [] encryptedBytes = hexToBytes(hex);
		Cipher cipher = CryptoUtil.createCipher(password, false);
		byte [] decryptedBytes = cipher.doFinal(encryptedBytes);

		return new String (decryptedBytes, "UTF8");
	}


	public static String encrypt (String password, String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte [] plainTextBytes = plainText.getBytes("UTF8");
		Cipher cipher = CryptoUtil.createCipher(password, true);

		return bytesToHex(cipher.doFinal(plainTextBytes));
	}


	public static Cipher createCipher(String password, boolean encrypt) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException
	{
		// The key spec and the parameter spec must both carry the same salt and 201 iterations.
		// Changing either value changes the key, so earlier ciphertext would no longer decrypt.
		PBEKeySpec keySpec = new PBEKeySpec (password.toCharArray(), CryptoUtil.salt, 201 );
		Key key = SecretKeyFactory.getInstance ("PBEWITHSHA256AND256BITAES-CBC-BC").generateSecret(keySpec);
		// The cipher is looked up by the key's own algorithm name, so the key and the cipher
		// always match.
		Cipher cipher = Cipher.getInstance (key.getAlgorithm());
		cipher.init (encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new PBEParameterSpec(CryptoUtil.salt, 201));

		return cipher;
	}

	private static final String hexDigits = "0123456789ABCDEF";


	/**
	 * Writes the high nibble, then the low one. The & 0xf removes sign extension, so (byte)0xA5,
	 * which is -91, still gives "A" then "5".
	 */
	private static void appendHexByte (StringBuffer stringBuffer, byte byteValue)
	{
		stringBuffer.append (CryptoUtil.hexDigits.charAt ((byteValue >> 4) & 0xf));
		stringBuffer.append (CryptoUtil.hexDigits.charAt (byteValue & 0xf));
	}


	/**
	 * Reads two characters per byte and ignores an odd trailing character; a pair that is not hex
	 * throws NumberFormatException. Example: "0AFF" gives 0x0A, then Integer.valueOf("FF", 16) =
	 * 255, whose byteValue is -1.
	 */
	private static byte[] hexToBytes (String hexString)
	{
		int hexStringLength = hexString.length();
		int outputLength = hexStringLength / 2;

		byte[] outputBytes = new byte[outputLength];
		int index;

		for (index = 0; index < outputLength; index++)
			outputBytes[index] = Integer.valueOf (hexString.substring (2*index, 2*index+2), 16).byteValue();

		return outputBytes;
	}


	private static String bytesToHex (byte[] byteValues)
	{
		// A null array yields the empty string instead of throwing.
		String result = "";
		if (null == byteValues)
			return result;
		StringBuffer stringBuffer = new StringBuffer (byteValues.length * 2);

		for (int index = 0; index < byteValues.length; index++)
			appendHexByte (stringBuffer, byteValues[index]);

		return stringBuffer.toString();
	}
}
