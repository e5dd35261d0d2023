/*
 * Holds five optional text fields and reads or writes them as one binary record in a fixed order.
 * Each field is a boolean presence flag, followed only when it is true by the text in
 * DataOutputStream's modified UTF-8 form, so a null field survives a round trip.
 */
package com.mitavik.mobile.rtr;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The fields of the container file; each is written as a presence flag followed by its UTF text.
 */
class RtrContainerData {
	String ContainerId;
	String XmlToken;
	String Signature;
	String RequestTime;
	String LicenseSignature;

	/**
	 * Fields must be read in the same order WriteContainerData writes them; a stream that ends
	 * early throws EOFException.
	 */
	void ReadContainerData(InputStream inputStream) throws IOException {
		DataInputStream in = new DataInputStream(inputStream);
		ContainerId = readField(in);
		XmlToken = readField(in);
		Signature = readField(in);
		RequestTime = readField(in);
		LicenseSignature = readField(in);
	}

	void WriteContainerData(OutputStream outputStream) throws IOException {
		DataOutputStream out = new DataOutputStream(outputStream);
		writeField(out, ContainerId);
		writeField(out, XmlToken);
		writeField(out, Signature);
		writeField(out, RequestTime);
		writeField(out, LicenseSignature);
		out.flush();
	}

	private static String readField(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * writeUTF throws UTFDataFormatException when the encoded text is longer than 65535 bytes.
	 */
	private static void writeField(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}
}
