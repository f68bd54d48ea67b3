/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a fixed key and
 * IV taken from string constants. The constructor builds the key and IV specs once, and encrypt
 * and decrypt each create a fresh Cipher from them on every call. Encrypt puts one random byte in
 * front of the ciphertext, while decrypt passes its whole input to the cipher. Both return null on
 * any failure.
 */
package com.dortefen.xxzl;

import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes 加密解密类
 */

public class DataAesEncryptor {

	private static final String TAG = "DataAesEncryptor";

	private final static String CIPHERMODEPADDING = "AES/CBC/PKCS5Padding";//使用CBC模式，需要一个向量iv，可增加加密算法的强度
	private final static String IV = "YOUR_AES_KEY_16B";//16字节
	private  static final String KEY = "YOUR_AES_KEY_16B";//AES加解密密钥
	private SecretKeySpec skforAES = null;
	private IvParameterSpec ivParameterSpec = null;

	/**
	 * Any exception is swallowed and the specs stay null, so later calls fail in Cipher.init and
	 * return null.
	 */
	public DataAesEncryptor() {
		try {
			skforAES = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
			ivParameterSpec = new IvParameterSpec(IV.getBytes());

		} catch (Exception e) {
		}
	}

	/**
	 * 对数据进行加密，密文前面增补1字节随机头（取值20~29）
	 * @param data 原始数据
	 * @return  随机头加密文，失败时返回null
	 */
	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHERMODEPADDING);
			cipher.init(Cipher.ENCRYPT_MODE, skforAES, ivParameterSpec);// 初始化为加密模式的密码器
			byte[] encryptedBytes = cipher.doFinal(data);

			// The output is one byte longer than the ciphertext. For 5 input bytes, padding gives
			// 16 ciphertext bytes and ret holds 17; for exactly 16 input bytes, padding adds a
			// full block, giving 32 and 33.
			byte[] ret = new byte[encryptedBytes.length + 1];
			Random random = new Random();
			// nextInt(10) yields 0 to 9, so the head byte is 20 to 29.
			byte head = (byte) (20 + random.nextInt(10));
			ret[0] = head;

			System.arraycopy(encryptedBytes, 0, ret, 1, encryptedBytes.length);

			return ret;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 对数据进行解密
	 * @param data 原始数据
	 * @return  解密后的字节数组
	 */
	public byte[] decrypt(byte[] data) {
		try {
			Cipher cipherDecrypt = Cipher.getInstance(CIPHERMODEPADDING);
			cipherDecrypt.init(Cipher.DECRYPT_MODE, skforAES, ivParameterSpec);// 初始化为解密模式的密码器
			return cipherDecrypt.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
