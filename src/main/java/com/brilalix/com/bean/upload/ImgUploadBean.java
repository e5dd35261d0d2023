package com.brilalix.com.bean.upload;

import java.util.List;

/**
 * This class shares its simple name with com.brilalix.com.bean.uploadimage.ImgUploadBean, which has
 * different fields, so imports must pick the package on purpose.
 */
public class ImgUploadBean {
    private String errorMessage;
    private String method;
    private List<SubImgUploadBean> result;
    private String state;
    public String getErrorMessage() {
        return errorMessage;
    }
    public String getMethod() {
        return method;
    }
    public List<SubImgUploadBean> getResult() {
        return result;
    }
    public String getState() {
        return state;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    public void setMethod(String method) {
        this.method = method;
    }
    /**
     * Keeps the caller's list as is, with no copy.
     */
    public void setResult(List<SubImgUploadBean> result) {
        this.result = result;
    }
    public void setState(String state) {
        this.state = state;
    }

}
