/*
 * Carries up to four images as raw byte arrays: pic1 to pic3 and metaPic, each reachable as a
 * public field and through a getter and setter.
 */
package com.alrodor.sdklibrary.bean;

import java.io.Serializable;

public class IdvImageData implements Serializable {
    public byte[] pic1;
    public byte[] metaPic;

    /**
     * Getters and setters pass the array reference as is, so edits to a returned array change this
     * object.
     */
    public byte[] getPic3() {
        return pic3;
    }

    public void setPic3(byte[] pic3) {
        this.pic3 = pic3;
    }

    public byte[] pic3;

    public byte[] getPic1() {
        return pic1;
    }

    public void setPic1(byte[] pic1) {
        this.pic1 = pic1;
    }

    public byte[] getPic2() {
        return pic2;
    }

    public void setPic2(byte[] pic2) {
        this.pic2 = pic2;
    }

    public byte[] pic2;

    public byte[] getMetaPic() {
        return metaPic;
    }

    public void setMetaPic(byte[] metaPic) {
        this.metaPic = metaPic;
    }
}
