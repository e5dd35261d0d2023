/*
 * A single-field holder; being Serializable, it can travel in an Intent extra or a Bundle.
 */
package com.belnoro.chat.enity;

import java.io.Serializable;

/** The image the full-screen viewer shows. */
public class FullImageInfo implements Serializable {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
