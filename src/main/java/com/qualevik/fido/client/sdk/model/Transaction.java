/*
 * Transaction content with its MIME type, plus PNG display characteristics.
 */
package com.qualevik.fido.client.sdk.model;

/** Transaction the user confirms. */
public class Transaction {
    public String contentType;
    public String content;
    public DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
}
