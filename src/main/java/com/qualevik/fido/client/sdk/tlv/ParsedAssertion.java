package com.qualevik.fido.client.sdk.tlv;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a parsed assertion by tag. Fields of nested structures are included; the first
 * occurrence of a tag is kept.
 */
public class ParsedAssertion {
    private final Map<Integer, TlvField> tags = new HashMap<>();

    void add(TlvField field) {
        if (!tags.containsKey(field.tag)) {
            tags.put(field.tag, field);
        }
    }

    public Map<Integer, TlvField> getTags() {
        return tags;
    }
}
