package com.qualevik.sdk.crypto.encoding;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Class that XORs text with a static key and then encodes/decodes it using the
 * v1.0 format, which spreads each bit over a byte followed by random filler bytes.
 * 
 *
 */
public class VersionedXorCodec extends AbstractTextCodec {

	private SecureRandom random;

	public void initRandom() {
		
		if (random==null){
			random = new SecureRandom();
		}
	}

	private int readBit(InputStream is, int noOfRandomBetweenBits) throws IOException {
		// read bit
		int bit = is.read();
		if (bit < 0) {
			throw new EOFException("Unexpected end of encoded stream");
		}
		int objBit = bit & 0x01;
		// Skip/ Remove Random bits
		int skipGateNumber = bit & 0xff;
		for (int w = 0; w < noOfRandomBetweenBits; w++) {
			skipGateNumber = skipGateNumber >> 1 | (skipGateNumber & 0x01) << 7; 	
		}
		readBytes(is, skipGateNumber);
		
		return objBit;
	}

	/**
	 * Writes a byte into a stream
	 * @param out
	 * @param b
	 * @throws IOException
	 */
	private void writeByte(OutputStream out, byte b) throws IOException {
		int maBite = b;
		// Write Bites
		for(int i = 0; i < 8; i++) {
			// Write Bit
			writeBit(out,(maBite & 0x0001), i);
			// Move to next Bit
			maBite = maBite >> 1;
		}
	}
	
	private void writeRandomBytes(OutputStream out, int nuBytes) throws IOException {
		byte[] randomBytes = randomBytes(nuBytes);
		// Write the random bytes
		for (int i = 0; i < randomBytes.length; i++) {
			out.write(randomBytes[i]);	
		}
	}
	
	/**
	 * Writes a bit into a stream
	 * @param out
	 * @param bit
	 * @param noOfRandomBetweenBits
	 * @throws IOException
	 */
	private void writeBit(OutputStream out, int bit, int noOfRandomBetweenBits) throws IOException {
		// Write Random bits
		byte[] randomBytes = randomBytes(1);
		// Write Bit Byte.
		int bitByte = ((randomBytes[0] << 1) | bit) & 0xFF;
		out.write((byte)bitByte);
		// get skip/ no of random bits
		int skipGateNumber = bitByte;
		for (int w = 0; w < noOfRandomBetweenBits; w++) {
			skipGateNumber = skipGateNumber >> 1 | (skipGateNumber & 0x01) << 7; 	
		}
		writeRandomBytes(out,skipGateNumber);
	}
	
    private byte[] randomBytes(int nuBytes) {
       byte[] bytes = new byte[nuBytes];
       this.random.nextBytes(bytes);
       return bytes;
    }

	/**
	 * read a byte from a stream
	 * @param is
	 * @return
	 * @throws IOException
	 */
	private byte readByte(InputStream is) throws IOException {
		int bite = 0;
		int x = 0;
		for (int t = 0; t < 8; t++) {
			x = readBit(is, t);
			bite = bite | (x << t);
		}
		return (byte) bite;
	}
	
	/**
	 * read a specified number of bytes.  
	 * @param is
	 * @param nbBytes
	 * @return
	 * @throws IOException
	 */
    private byte[] readBytes(InputStream is, int nbBytes) throws IOException {
        byte[] bytes = new byte[nbBytes];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)is.read();
        }
        return bytes;        
    }

    /**
     * Check that the version embedded in the input stream is using the same version as this 
     * code base
     * @param is
     * @throws EncodingException
     */
    private void checkVersion(InputStream is) throws EncodingException {
        byte[] version = new byte[3];
        try {
            for (int i = 0; i < 3; i++) {
                version[i] = (byte) is.read();
            }
        } catch (IOException e) {
            throw new EncodingException(
                            "There was a error reading from the file.  Message: " + e.getMessage(),
                            e);
        }

        if (!Arrays.equals("1.0".getBytes(), version)) {
            throw new EncodingException(
                            "The version marked in the file and the version in the code are not consistent.");
        }        
    }

	/**
	 * Decode the encoded data
	 * 
	 * @param is
	 *            the input stream containing the encoded data
	 * @return the decoded text.
	 */
	@Override
	public String decode(InputStream is) {
		if (is == null) {
			throw new IllegalArgumentException("Cannot decode null inputstream");
		}

		ByteArrayOutputStream encryptedBytes = new ByteArrayOutputStream();

		try {

	        // Read and Check Version number
			 checkVersion(is);
            // Reader Empty Bytes
            readBytes(is, is.read() & 0xff);
			// decode one byte from each eight encoded bits until the stream ends: the stream holds
			// as many bytes as the encoded text, which need not be the key's length
            PushbackInputStream in = new PushbackInputStream(is);
            for (int next = in.read(); next != -1; next = in.read()) {
                in.unread(next);
                encryptedBytes.write(readByte(in));
            }
			// Remove the Key ( Xor )
            // Return the Decrypted Data
            return new String(xorWithKey(encryptedBytes.toByteArray()));
        } catch (EncodingException e) {
            throw e;
        } catch (Exception e) {
            throw new EncodingException("Failed to decode obfuscated data. Message: "
                    + e.getMessage(), e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Encode the supplied text
	 * 
	 * @param clearText
	 *            - The text to be encoded
	 * @param os
	 *            - the output stream to which the encoded data will be written
	 */
	@Override
	public void encode(String clearText, OutputStream os) {
		if (clearText == null || clearText.length() == 0) {
			throw new IllegalArgumentException("Cannot encode null data");
		}
		if (os == null) {
			throw new IllegalArgumentException("Cannot encode to null output stream");
		}

		try {
			//Write Version 1.0
			byte[] versionBytes = ("1.0").getBytes();
		    for(int i = 0; i < versionBytes.length; i++) {
		        os.write((byte)versionBytes[i]);
		    }
		    // Number of random filler bytes
		    byte randomCount =  this.randomBytes(1)[0];
			// Write Random bytes count.
			os.write(randomCount);
			writeRandomBytes(os,(randomCount & 0xFF));
		    // XOR the text with the key
	        byte[] encryptedBytes = xorWithKey(clearText.getBytes());
			// encode
	        for (int i = 0; i < encryptedBytes.length; i++) {
	            writeByte(os, (byte) encryptedBytes[i]);
	        }
	        os.flush();
		} catch (EncodingException e) {
		    throw e;
        } catch (Exception e) {
		    throw new EncodingException("Failed to encode clear text. Message: "
		                    + e.getMessage(), e);
		} finally {
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException ignore) {
				}
			}
		}
	}
	
    protected BigInteger getKey() {
        return new BigInteger(getKeyBytes());
    }

    protected byte[] xorWithKey(byte[] input) {
        BigInteger bigClearBigInt = getKey();
        BigInteger encBigInt = bigClearBigInt.xor(new BigInteger(input));
        return encBigInt.toByteArray();        
    }
    
    /**
	 * The static XOR key.
	 * 
	 * @return the key bytes
	 */
	protected byte[] getKeyBytes() {
		// Placeholder key bytes
		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
		return key;
	}
}
