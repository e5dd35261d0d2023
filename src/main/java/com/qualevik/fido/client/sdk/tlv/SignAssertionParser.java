package com.qualevik.fido.client.sdk.tlv;

import java.io.IOException;

/**
 * Parses a UAF assertion (UAFV1TLV) into its fields.
 */
public class SignAssertionParser {

    /**
     * @param reader the assertion bytes
     * @param topLevelOnly when true only the outer fields are collected, nested ones are not entered
     */
    public ParsedAssertion parse(ByteReader reader, boolean topLevelOnly) throws IOException {
        ParsedAssertion parsed = new ParsedAssertion();
        read(reader, parsed, !topLevelOnly);
        return parsed;
    }

    private void read(ByteReader reader, ParsedAssertion parsed, boolean nested) throws IOException {
        while (reader.hasMore()) {
            int tag = reader.readUInt16();
            int length = reader.readUInt16();
            byte[] value = reader.readBytes(length);
            parsed.add(new TlvField(tag, value));
            if (nested && TagType.isComposite(tag)) {
                read(new ByteReader(value), parsed, true);
            }
        }
    }
}
