/*
 * Encrypts bytes with the RSA public key of an X.509 certificate stored as an app asset and
 * returns the ciphertext as Base64 text bytes. On any exception it reports the message through
 * IdvApiModel.sendSimpleLog and returns null, so callers must check for null.
 */
package com.alrodor.sdklibrary.util;

import android.content.Context;
import android.util.Base64;

import com.alrodor.sdklibrary.bean.IdvRequestData;
import com.alrodor.sdklibrary.model.IdvApiModel;
import com.alrodor.sdklibrary.model.basebean.ApiBuilder;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

public class RsaUtil {

    public static byte[] rsaEncrypt(Context context, byte[] data, IdvRequestData idvRequestData) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert;
            // The certificate is parsed again from the asset on every call. Try-with-resources
            // closes the stream even when parsing fails.
            try (InputStream fis = AssetUtils.openAsset(context, "Jrsapublickey.der")) {
                cert = (X509Certificate) certificateFactory.generateCertificate(fis);
            }
            PublicKey publicKey = cert.getPublicKey();
            // PKCS#1 v1.5 padding limits input to the key length in bytes minus 11, for example
            // 245 bytes for a 2048-bit key. Longer data makes doFinal throw, and the method then
            // returns null.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            // The ciphertext is then Base64 encoded with DEFAULT flags, which inserts line breaks,
            // and returned as UTF-8 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            //加密结果再做Base64编码
            return android.util.Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT).getBytes("UTF-8");
        } catch (Exception e) {
            // A fresh builder carries the request data, so the log includes the request's base
            // params.
            IdvApiModel.getInstance().sendSimpleLog(ApiBuilder.build().param(idvRequestData), "DJ022--" + e.getMessage());
            return null;
        }
    }

}
