/*
 * Exposes a list of UploadImageBean through a getter only; no method here assigns imageList, so it
 * reads as null unless filled by other means.
 */
package com.brilalix.com.bean.uploadimage;

import java.util.List;

public class UpLoadImageListBean {
    private List<UploadImageBean> imageList;
    public List<UploadImageBean> getImageList() {
        return imageList;
    }

}
