/*
 * Describes one intro-page entry: an action, two action texts and a list of ImageList items, each
 * holding one image URL.
 */
package com.brilalix.com.bean;

import java.util.List;

public class IntroPageConfig {

    private String action1;
    /**
     * The field and its accessors use a lowercase t (actiontext1), so any input matched by name
     * must use that spelling.
     */
    private String actiontext1;
    private String actiontext2;
    private List<ImageList> imageList;

    public String getAction1() {
        return action1;
    }

    public String getActiontext1() {
        return actiontext1;
    }

    public String getActiontext2() {
        return actiontext2;
    }

    public List<ImageList> getImageList() {
        return imageList;
    }

    public void setAction1(String action1) {
        this.action1 = action1;
    }

    public void setActiontext1(String actiontext1) {
        this.actiontext1 = actiontext1;
    }

    public void setActiontext2(String actiontext2) {
        this.actiontext2 = actiontext2;
    }

    public void setImageList(List<ImageList> imageList) {
        this.imageList = imageList;
    }

    /**
     * ImageList is a non-static inner class, so each instance is tied to an enclosing
     * IntroPageConfig. Creating one needs outer.new ImageList(), and its constructor takes the
     * enclosing instance as a hidden parameter.
     */
    public class ImageList {

        private String imageURL;

        public String getImageURL() {
            return imageURL;
        }

        public void setImageURL(String imageURL) {
            this.imageURL = imageURL;
        }
    }
}
