/*
 * Serializable holder for one image selection's settings: compress and thumbnail sizes, maximum
 * file size, supported types, format, name, source type, a parent index and an upload item id.
 * Every value, including sizes and the index, is stored as a string, so an empty or non-numeric
 * value is not rejected here and callers must parse before numeric use.
 */
package com.brilalix.com.bean.uploadimage;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape. Adding, removing
 * or retyping a field changes it and stops older serialized copies from being read back.
 */
public class SelectImageBean implements Serializable {
    /**
     * A size such as "800" must be parsed by the caller, which has to handle a parse failure on
     * bad text.
     */
    private String compressHeight;
    private String compressWidth;
    private String fileMaxSize;
    /**
     * fileParentIndex is a string, so nothing here checks it against the bounds of any list.
     */
    private String fileParentIndex;
    private String fileSupportType;
    private String imageFormat;
    private String imageName;
    private String sourceType;
    private String thumbnailHeight;
    private String thumbnailWidth;
    private String uploadItemId;
    public String getCompressHeight() {
        return compressHeight;
    }
    public String getCompressWidth() {
        return compressWidth;
    }
    public String getFileMaxSize() {
        return fileMaxSize;
    }
    public String getFileParentIndex() {
        return fileParentIndex;
    }
    public String getFileSupportType() {
        return fileSupportType;
    }
    public String getImageFormat() {
        return imageFormat;
    }
    public String getImageName() {
        return imageName;
    }
    public String getSourceType() {
        return sourceType;
    }
    public String getThumbnailHeight() {
        return thumbnailHeight;
    }
    public String getThumbnailWidth() {
        return thumbnailWidth;
    }
    public String getUploadItemId() {
        return uploadItemId;
    }
    public void setCompressHeight(String compressHeight) {
        this.compressHeight = compressHeight;
    }
    public void setCompressWidth(String compressWidth) {
        this.compressWidth = compressWidth;
    }
    public void setFileMaxSize(String fileMaxSize) {
        this.fileMaxSize = fileMaxSize;
    }
    public void setFileParentIndex(String fileParentIndex) {
        this.fileParentIndex = fileParentIndex;
    }
    public void setFileSupportType(String fileSupportType) {
        this.fileSupportType = fileSupportType;
    }
    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
    public void setThumbnailHeight(String thumbnailHeight) {
        this.thumbnailHeight = thumbnailHeight;
    }
    public void setThumbnailWidth(String thumbnailWidth) {
        this.thumbnailWidth = thumbnailWidth;
    }
    public void setUploadItemId(String uploadItemId) {
        this.uploadItemId = uploadItemId;
    }

}
