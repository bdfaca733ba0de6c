/*
 * Static RSA helpers for signing and verifying with SHA256WithRSA, MD5 digests, and PKCS#1
 * encryption or decryption with either key of a pair. String keys are Base64 text that is decoded
 * to X.509 bytes for public keys or PKCS#8 bytes for private keys, and stream keys first have
 * their dash marker lines stripped. Encryption splits the UTF-8 plaintext into 117-byte chunks,
 * each producing one cipher block, and decryption reads 128-byte blocks, so both sides assume
 * 128-byte RSA blocks. Signatures, digests and ciphertext leave through Base64Util.encode. sign
 * and verify catch every exception and return null or false, while the crypt methods throw.
 */
package com.pelronor.hybird.module.rsa;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 加密解密的过程中，需要注意byte缓冲区大小
 */
public class RsaCrypto {
	/**
	 * 签名算法
	 */
	private static final String SIGN_ALGORITHM = "SHA256WithRSA";
	/**
	 *  加解密算法/工作模式/填充方式
	 */
	private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	
	/**
	 * RSA最大加密明文大小
	*/
	private static final int MAX_ENCRYPT_BLOCK = 117;
	/**
	 * RSA最大解密密文大小
	 */
	private static final int MAX_DECRYPT_BLOCK = 128;

	/**
	 *  加解密编码
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 *  非对称加密密钥算法
	 */
	private static final String ALGORITHM_RSA = "RSA";

	/** 摘要算法  */
	private static final String DIGEST_ALGORITHM = "MD5";

	/**
	 * 使用私钥字符串创建签名
	 */
	public static String sign(String message, String key) {
		// Stays null if key loading, signing or encoding throws, so callers get null rather than
		// an exception.
		String output = null;

		try {
			PrivateKey privateKey = loadPrivateKey(key);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initSign(privateKey);
			// The message is hashed as UTF-8 bytes, the same encoding verify uses, so both sides
			// agree on the signed data.
			signature.update(message.getBytes(CHARSET));
			byte[] signData = signature.sign();
			output = Base64Util.encode(signData);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return output;
	}

	/**
	 * 验证签名
	 */
	public static boolean verify(String message, String sign, String key) {
		// Any exception, such as a malformed key or signature string, leaves this false, so false
		// means either a mismatch or an error.
		boolean flag = false;
		try {
			PublicKey publicKey = loadPublicKey(key);
			Signature signature = Signature.getInstance(SIGN_ALGORITHM);
			signature.initVerify(publicKey);
			signature.update(message.getBytes(CHARSET));
			// The signature is expected in the Base64 form that sign produces.
			flag = signature.verify(Base64Util.decode(sign));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * 摘要
	 * @param input 字节数组
	 * @return 摘要之后的数组
	 * @throws NoSuchAlgorithmException 算法不存在异常
	 */
	public static byte[] md5Digest(byte[] input) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		messageDigest.update(input);
		return messageDigest.digest();
	}

	public static String md5Hex(String input) throws NoSuchAlgorithmException {
		MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		// getBytes() with no argument uses the platform default charset, unlike the UTF-8 used
		// elsewhere; the digest is passed through Base64Util.encode, not converted to hex.
		messageDigest.update(input.getBytes());
		return Base64Util.encode(messageDigest.digest());
	}

	/**
	 * 使用公钥字符串解密
	 */
	public static String decryptByPublicKey(String encryptData, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Recovers text produced by encryptByPrivateKey with the matching private key.
		PublicKey publicKey = loadPublicKey(key);
		String data = decrypt(encryptData,publicKey);

		return data;
	}

	/**
	 * 使用私钥字符串加密
	 */
	public static String encryptByPrivateKey(String plainData, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		PrivateKey privateKey = loadPrivateKey(key);
		String data = encrypt(plainData, privateKey);

		return data;
	}

	/**
	 * 使用私钥字符串解密
	 */
	public static String decryptByPrivateKey(String encryptData, String key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		PrivateKey privateKey = loadPrivateKey(key);
		String data = decrypt(encryptData, privateKey);

		return data;
	}

	/**
	 * 使用公钥字符串加密
	 */
	public static String encryptByPublicKey(String plainData, String key)throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		// Output can only be recovered by decryptByPrivateKey with the matching private key.
		PublicKey publicKey = loadPublicKey(key);
		String data = encrypt(plainData, publicKey);

		return data;
	}

	/**
	 * Load the public key.
	 */
	private static PublicKey loadPublicKey(String publicKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The string must be Base64 of a DER X.509 SubjectPublicKeyInfo; other bytes make
		// generatePublic throw InvalidKeySpecException.
		byte[] buffer = Base64Util.decode(publicKeyStr);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
		PublicKey pKey = keyFactory.generatePublic(keySpec);

		return pKey;
	}
	/**
	 * Load the private key.
	 */
	protected static PrivateKey loadPrivateKey(String privateKeyStr) throws NoSuchAlgorithmException, InvalidKeySpecException  {
		// The decoded bytes must be a PKCS#8 DER private key, otherwise generatePrivate throws
		// InvalidKeySpecException.
		byte[] buffer = Base64Util.decode(privateKeyStr);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
		KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
		PrivateKey pKey = keyFactory.generatePrivate(keySpec);

		return pKey;
	}
	/**
	 * Load the public key from InputStream.
	 */
	protected static PublicKey loadPublicKeyFromStream(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		// The stream is reduced to its Base64 body and then parsed exactly like a string key.
		String publicKeyStr = readKeyBody(in);
		PublicKey publicKey = loadPublicKey(publicKeyStr);

		return publicKey;
	}
	/**
	 * Load the private key from InputStream.
	 */
	protected static PrivateKey loadPrivateKeyFromStream(InputStream in) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException  {
		String privateKeyStr = readKeyBody(in);
		PrivateKey privateKey = loadPrivateKey(privateKeyStr);

		return privateKey;
	}

	/**
	 * Read the string of key body.
	 */
	private static String readKeyBody(InputStream in) throws IOException{
		String key;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder buffer = new StringBuilder();

		// Reads the stream to its end; closing it is left to the caller.
		while ((key = reader.readLine()) != null) {
			// Blank lines and lines starting with '-', such as PEM BEGIN and END markers, are
			// skipped, and each kept line is followed by '\r'.
			if (!key.isEmpty() && key.charAt(0) != '-') {
				buffer.append(key);
				buffer.append('\r');
			}
		}

		return buffer.toString();
	}

	/**
	 * 使用密钥（公钥或私钥）解密
	 */
	private static String decrypt(String encryptData, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		// A new Cipher is created on each call, so nothing is shared between calls.
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		InputStream ins = new ByteArrayInputStream(Base64Util.decode(encryptData));
		ByteArrayOutputStream writer = new ByteArrayOutputStream();
		// 128 bytes is one ciphertext block for a 1024-bit key; each block is decrypted on its
		// own.
		byte[] buf = new byte[MAX_DECRYPT_BLOCK]; //分段解密
		int bufl;
		while ((bufl = ins.read(buf)) != -1) {
			byte[] block = null;

			// A full read passes buf directly; a shorter final read is copied into an array of
			// exactly bufl bytes so doFinal sees no stale bytes. For 256 input bytes both reads
			// are full and nothing is copied.
			if (buf.length == bufl) {
				block = buf;
			} else {
				block = new byte[bufl];
				for (int i = 0; i < bufl; i++) {
					block[i] = buf[i];
				}
			}

			// doFinal resets the cipher, so the same instance handles the next block.
			writer.write(cipher.doFinal(block));
		}

		// Decoding UTF-8 only after all blocks are joined keeps a multi-byte character that spans
		// two blocks intact.
		String result = new String(writer.toByteArray(), CHARSET);

		return result;
	}

	/**
	 * 使用密钥（公钥或私钥）加密
	 */
	@SuppressLint("TrulyRandom")
	private static String encrypt(String plainData, Key key) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] plainTextData = plainData.getBytes(CHARSET);
		int inputLen = plainTextData.length;

		// 数据大于规定的长度,需使用分段加密
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offSet = 0;
		byte[] cache;
		int i = 0;
		// 对数据分段加密
		while (inputLen - offSet > 0) {
			// 117 is 128 minus the 11 bytes of PKCS#1 v1.5 padding. For 250 bytes the offsets are
			// 0, 117 and 234, giving chunks of 117, 117 and 16 bytes and three ciphertext blocks.
			if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
				cache = cipher.doFinal(plainTextData, offSet, MAX_ENCRYPT_BLOCK);
			} else {
				// Empty plaintext never enters the loop and yields the Base64 of an empty array.
				cache = cipher.doFinal(plainTextData, offSet, inputLen - offSet);
			}
			out.write(cache, 0, cache.length);
			// The offset is derived from the chunk count, so after chunk i it is i times 117.
			offSet = ++i * MAX_ENCRYPT_BLOCK;
		}
		byte[] encryptedData = out.toByteArray();
		out.close();

		String encryptedBase64Data = Base64Util.encode(encryptedData);

		return encryptedBase64Data;
	}
}
