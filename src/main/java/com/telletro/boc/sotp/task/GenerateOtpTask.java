/*
 * Produces six-digit time-based one-time passwords. generateOtp reads the stored pre-OTP through
 * EncryptPreOtpTask and appends a SHA-512 hash of the secret key to form an HMAC-SHA512 key. It
 * signs the current 30-second time step, then truncates the MAC to six digits. If the stored value
 * cannot be read or decrypted, it returns a random dummy OTP of the same form.
 */
package com.telletro.boc.sotp.task;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenerateOtpTask {
    /**
     * Rounds toward negative infinity, e.g. floorDiv(-7, 30) gives -1 where -7 / 30 gives 0; for
     * non-negative x it equals plain division.
     */
    private long floorDiv(long x, long y) {
        long r = x / y;
        // if the signs are different and modulo not zero, round down
        if ((x ^ y) < 0 && (r * y != x)) {
            r--;
        }
        return r;
    }

    /**
     * Length is 0 to maxLen - 1, and the characters fall in the code range 32 to 127.
     */
    private String randomString(int maxLen) {
        Random random = new Random();
        StringBuilder rnd = new StringBuilder();
        int length = random.nextInt(maxLen);
        for (int i = 0; i < length; i++) {
            rnd.append((char) (random.nextInt(96) + 32));
        }
        return rnd.toString();
    }

    private String computeOtp(byte[] preOtp, String secretKey, Long timestamp) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(secretKey.getBytes("UTF-8"));
            byte[] preOtpHash = new byte[64];
            // Writes the 64-byte SHA-512 of the secret key into preOtpHash, so the MAC key is
            // preOtp followed by that hash.
            md.digest(preOtpHash, 0, preOtpHash.length);
            ByteBuffer buff = ByteBuffer.allocate(preOtp.length + preOtpHash.length);
            buff.put(preOtp);
            buff.put(preOtpHash);
            long tmTI = timestamp != null ? timestamp : System.currentTimeMillis();
            // Converts milliseconds to seconds, then to 30-second steps, e.g. 1000000000000 ms
            // gives 1000000000 s and step 33333333, which is signed as its decimal string.
            long ti = floorDiv((tmTI) / 1000, 30);
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(buff.array(), "HmacSHA512"));
            byte[] tiStr = Long.toString(ti).getBytes("UTF-8");
            byte[] HS = mac.doFinal(tiStr);
            // The low four bits of the last MAC byte give an offset from 0 to 15, so the four
            // bytes read stay within the 64-byte MAC.
            int offset = (HS[HS.length - 1]) & 0x0f;
            byte[] bin_code = new byte[4];
            for (int i = 0; i < 4; i++) {
                bin_code[i] = HS[offset + i];
            }
            long P = (((long) (bin_code[0] & 0xff) << 24) | ((long) (bin_code[1] & 0xff) << 16) | ((long) (bin_code[2] & 0xff) << 8) |
                    ((long) (bin_code[3] & 0xff)));
            // Clears the sign bit and keeps the last six decimal digits; %06d then pads, e.g. 4821
            // becomes "004821".
            P = (P & 0x7FFFFFFF) % 1000000;
            return String.format("%06d", P);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DigestException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Any of the caught errors ends with null.
        return null;
    }

    private byte[] randomKey() {
        Random random = new Random();
        final byte[] dummy = new byte[64];
        random.nextBytes(dummy);
        return dummy;
    }

    public String generateDummyOtp() {
        // Uses a random 64-byte key, a random secret of 0 to 3 characters and the current time, so
        // the output has the same six-digit form as a real OTP.
        return computeOtp(randomKey(), randomString(4), null);
    }

    public String generateOtp(String secretKey) {
        return generateOtp(secretKey, null);
    }

    public String generateOtp(String secretKey, String timestamp) {
        // A timestamp that is not a number is ignored, and the current time is used.
        Long ts = null;
        if (timestamp != null) {
            try {
                ts = Long.valueOf(timestamp);
            } catch (NumberFormatException ignored) {

            }
        }
        EncryptPreOtpTask potpTask = new EncryptPreOtpTask();
        try {
            return computeOtp(potpTask.readFromLocalAndDecrypt(), secretKey, ts);
        } catch (Exception e) {
            // Any failure reading or decrypting the stored pre-OTP, including a missing file,
            // gives a dummy OTP instead of an error.
            return generateDummyOtp();
        }
    }
}
