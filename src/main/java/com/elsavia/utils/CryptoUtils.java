/*
 * Groups Base64 helpers built on android.util.Base64 with NO_WRAP, MD5 hex digests of strings and
 * files, and SHA1withRSA signing. signWithRsa decodes the Base64 PKCS#8 key through
 * decodeBase64Bytes, signs the UTF-8 bytes of the data, and encodes the signature through
 * encodeBase64Bytes. Both MD5 methods format their digest with toHexString, which uses HEX_DIGITS
 * and gives upper-case hex.
 */
package com.elsavia.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 加密类
 * @Description 目前包含base64,MD5,RSA签名常用方法
 */
public class CryptoUtils {
	/**
	 * 签名算法：SHA1withRSA
	 */
	public static final String SIGNATURE_ALGORITHM = "SHA1WithRSA";

	/**
	 * RSA加密、解密算法： RSA
	 */
	public static final String RSA_ALGORITHM = "RSA";
	
	public static final String CHARSET_UTF8 = "UTF-8";
	/**
	 * Maps a 4-bit value from 0 to 15 to its upper-case hex character.
	 */
	public static final char[] HEX_DIGITS = new char[] { '0', '1', '2', '3','4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/** 
     * 用私钥对信息生成数字签名 
     *  
     * @param data 
     *            要签名的数据 
     
     * @param privateKey 
     *            私钥 
     *  
     * @return 签名结果（BASE64编码），失败时为null 
     *  
     */
	public static String signWithRsa(String data, String privateKey) {

		// Stays null when any step throws, such as a null data string, a bad key or a missing
		// provider.
		String signResult = null;
		try {
			// An empty or null key makes decodeBase64Bytes return null; the spec constructor then
			// throws, and the catch turns this into a null result.
			PKCS8EncodedKeySpec priPvcs8 = new PKCS8EncodedKeySpec(
					decodeBase64Bytes(privateKey));
			// The key factory comes from the provider registered as "BC". If that provider is
			// absent, the exception is caught and the method returns null.
			KeyFactory keyf = KeyFactory.getInstance(RSA_ALGORITHM, "BC");
			PrivateKey priKey = keyf.generatePrivate(priPvcs8);

			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(priKey);
			// Encoding as UTF-8 makes the signed bytes independent of the platform default
			// charset.
			signature.update(data.getBytes(CHARSET_UTF8));

			byte[] signed = signature.sign();

			signResult = encodeBase64Bytes(signed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signResult;
	}

	/**
	 * base64加密二进制数据
	 * @param byteEncode 二进制数据
	 * @return 经过base64加密后的结果
	 */
	public static String encodeBase64Bytes(byte[] byteEncode) {
		if(byteEncode == null || byteEncode.length == 0) {
			return null;
		}
		// NO_WRAP leaves out line breaks. The output is ASCII, so the default charset decodes it
		// unchanged.
		return new String(Base64.encode(byteEncode, Base64.NO_WRAP));
	}

	/**
	 * base64加密字符串
	 * @param stringEncode 字符串
	 * @return 经过base64加密后的结果
	 */
	public static String encodeBase64String(String stringEncode) {
		if(TextUtils.isEmpty(stringEncode)) {
			return null;
		}
		// Unlike signWithRsa, this uses the platform default charset for the input bytes.
		return new String(Base64.encode(stringEncode.getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * base64解密二进制数据
	 * @param byteDecode 二进制数据
	 * @return 经过base64解密后的结果
	 */
	public static String decodeBase64ToString(byte[] byteDecode) {
		if(byteDecode == null || byteDecode.length == 0) {
			return null;
		}
		// Input that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
		// this method does not catch.
		return new String(Base64.decode(byteDecode, Base64.NO_WRAP));
	}
	
	/**
	 * base64解密字符串
	 * @param stringDecode 字符串
	 * @return 经过base64解密后的结果
	 */
	public static String decodeBase64String(String stringDecode) {
		if(TextUtils.isEmpty(stringDecode)) {
			return null;
		}
		return new String(Base64.decode(stringDecode.getBytes(), Base64.NO_WRAP));
	}

	/**
	 * base64解密
	 * @param base64Str base64加密的字符串
	 * @return 返回解密后的二进制数据
	 */
	public static byte[] decodeBase64Bytes(String base64Str) {
		// Returns null for null or empty input instead of an empty array.
		return TextUtils.isEmpty(base64Str) ? null : Base64.decode(base64Str,
				Base64.NO_WRAP);
	}

	/**
	 * MD5
	 * @param str 字符串
	 * @return 经MD5加密后的字符串
	 */
	public static String md5String(String str) {

		// An empty string is the failure result here, while md5File returns null on failure.
		String md5Result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			byte[] md5 = md.digest();
			md5Result = toHexString(md5);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5Result;
	}

	/**
	 * MD5
	 * @param file 文件路径
	 * @return 经MD5加密后的字符串
	 */
	public static String md5File(String file) {

		String md5 = null;
		InputStream is = null;
		byte[] buffers = new byte[4 * 1024];
		int length;

		try {
			is = new FileInputStream(file);
			MessageDigest d = MessageDigest.getInstance("MD5");

			// read returns -1 at end of file, which ends the loop; each chunk holds at most 4096
			// bytes.
			while ((length = is.read(buffers)) > 0) {
				d.update(buffers, 0, length);
			}
			is.close();
			// A 16-byte MD5 digest becomes 32 hex characters.
			md5 = toHexString(d.digest());

		} catch (Exception e) {
		} 
		
		return md5;
	}

	/**
	 * Each byte gives two characters, high nibble first. For 0x3C, (0x3C & 0xf0) >>> 4 is 3 and
	 * 0x3C & 0x0f is 12, giving "3C". For the negative byte -1, the masks drop the sign extension,
	 * giving "FF". A null array throws.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
