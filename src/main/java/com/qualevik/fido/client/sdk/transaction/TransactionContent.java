/*
 * Immutable result of decoding transaction content, holding text, an image or an error message,
 * with isValid telling whether it can be displayed.
 */
package com.qualevik.fido.client.sdk.transaction;

import android.graphics.Bitmap;

/**
 * Decoded transaction content: text or a PNG image, or the reason it cannot be shown.
 */
public class TransactionContent {
    public enum Type { Unknown, Text, PngImage }

    private final Type type;
    private final String text;
    private final Bitmap image;
    private final String errorMessage;

    public TransactionContent(String text) {
        this(Type.Text, text, null, null);
    }

    /**
     * The type is taken as given and is not checked against the image, so an image passed with
     * Type.Text is later judged invalid.
     */
    public TransactionContent(Type type, Bitmap image) {
        this(type, null, image, null);
    }

    /** Content that cannot be shown, with the reason. */
    public TransactionContent(Type type, String errorMessage) {
        this(type, null, null, errorMessage);
    }

    private TransactionContent(Type type, String text, Bitmap image, String errorMessage) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.errorMessage = errorMessage;
    }

    public Type getType() { return type; }
    public String getText() { return text; }
    public Bitmap getImage() { return image; }
    public String getErrorMessage() { return errorMessage; }

    public boolean isValid() {
        // An error message makes the content invalid whatever else it holds; otherwise the type
        // must match a non-null payload, so Type.Unknown never passes.
        if (errorMessage != null) {
            return false;
        }
        return (type == Type.Text && text != null) || (type == Type.PngImage && image != null);
    }
}
