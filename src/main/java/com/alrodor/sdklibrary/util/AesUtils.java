/*
 * Encrypts bytes with AES in CBC mode with PKCS7 padding, taking both the key and the IV from one
 * string; any failure is logged through IdvApiModel and returned as null.
 */
package com.alrodor.sdklibrary.util;

import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    /**
     * 根据原始key加密data
     *
     * @param originalKey 原始key
     * @return AES加密后的字节数据
     */
    public static byte[] encrypt(byte[] data, String originalKey, IdvRequestData params) {
        // Stays null whenever a step throws, so callers must check the result for null.
        byte[] encrypted = null;
        try {
            // The key bytes are the UTF-8 encoding of the string, so it must encode to 16, 24 or
            // 32 bytes; otherwise init throws and the result is null.
            encrypted = aesCbcEncrypt(data, originalKey.getBytes("UTF-8"), originalKey);
        } catch (Exception e) {
            // 错误日志上报
            IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build().param(params), "DJ022--AES: " + e.getMessage());
        }
        return encrypted;
    }


    private static byte[] aesCbcEncrypt(byte[] content, byte[] keyByte, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
        // The IV is the key's first 16 characters, which must encode to exactly 16 bytes; a key
        // shorter than 16 characters throws StringIndexOutOfBoundsException, which encrypt
        // catches.
        String subKey = key.substring(0, 16);
        IvParameterSpec iv = new IvParameterSpec(subKey.getBytes("utf-8"));//使用CBC模式，需要一个向量iv
        //"算法/模式/补码方式"
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        return cipher.doFinal(content);
    }

}
