/*
 * Encrypts and decrypts strings with AES-GCM under a 128-bit key derived from a text key. Each
 * call draws a fresh random IV. The IV is stored in front of the ciphertext and tag, and the whole
 * is encoded as unpadded URL-safe Base64. Any failure, including a wrong key or altered text,
 * becomes SystemException.
 */
package cn.com.telmezo.commons.util;

import cn.com.telmezo.commons.exception.SystemException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密(AES/GCM)。密钥为任意长度的字符串，取其SHA-256摘要的前16字节作为AES-128密钥；
 * 密文为随机IV加密文，以不带填充的URL安全Base64编码，可直接放入cookie、header或请求参数。
 */
public class AES {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String plain, String key) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call means the same text and key give different ciphertext each time.
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
			// GCM appends a 16-byte tag: a 5-byte UTF-8 text gives 21 bytes here.
			byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// IV then ciphertext: 12 + 21 = 33 bytes, which encode to 44 Base64 characters.
			byte[] result = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
			return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
		} catch (Exception e) {
			throw new SystemException("AES加密失败", e);
		}
	}

	public static String decrypt(String cipherText, String key) {
		try {
			byte[] data = Base64.getUrlDecoder().decode(cipherText);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// The first 12 decoded bytes are taken as the IV; text shorter than that fails here
			// and becomes SystemException.
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// A wrong key or any changed byte makes the tag check fail, so no plaintext is
			// returned.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SystemException("AES解密失败", e);
		}
	}

	private static SecretKeySpec secretKey(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// Both methods derive the same key from the same string, so decrypt needs the exact key
		// text used to encrypt.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
