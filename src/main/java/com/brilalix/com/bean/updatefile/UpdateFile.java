/*
 * Mutable holder for a FileList plus cache flag, MIME type, version and zip name strings. Version
 * and cache flag are plain strings, so any comparison or parsing of them is left to callers, and
 * no field has a default or a check.
 */
package com.brilalix.com.bean.updatefile;

public class UpdateFile {
    private String cacheFlag;
    /**
     * filelist is the one field that is not a string; it stays null until setFilelist is called.
     */
    private FileList filelist;
    private String mimeType;
    private String version;
    private String zipName;
    public String getCacheFlag() {
        return cacheFlag;
    }
    public FileList getFilelist() {
        return filelist;
    }
    public String getMimeType() {
        return mimeType;
    }
    public String getVersion() {
        return version;
    }
    public String getZipName() {
        return zipName;
    }
    public void setCacheFlag(String cacheFlag) {
        this.cacheFlag = cacheFlag;
    }
    public void setFilelist(FileList filelist) {
        this.filelist = filelist;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public void setZipName(String zipName) {
        this.zipName = zipName;
    }

}
