package com.brilalix.com.bean.uploadimage;

import java.util.List;

/**
 * This is not the same class as com.brilalix.com.bean.upload.ImgUploadBean. This one carries a token
 * and a list of ImgUploadFid in place of method and result.
 */
public class ImgUploadBean {    
    private String errorMessage;
    private List<ImgUploadFid> imageList;
    private String state;
    private String token;
    public String getErrorMessage() {
        return errorMessage;
    }
    public List<ImgUploadFid> getImageList() {
        return imageList;
    }
    public String getState() {
        return state;
    }
    public String getToken() {
        return token;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setImageList(List<ImgUploadFid> imageList) {
        this.imageList = imageList;
    }
    public void setState(String state) {
        this.state = state;
    }
    public void setToken(String token) {
        this.token = token;
    }

}
