package com.brilalix.com.bean.updatefile;

import java.util.List;

/** The files of the web-cache list: single files (download/SingleFile) and archives (download/ZIP). */
public class FileList {
    private List<String> singleFile;
    private List<String> zipFile;

    public List<String> getSingleFile() {
        return singleFile;
    }

    public void setSingleFile(List<String> singleFile) {
        this.singleFile = singleFile;
    }

    public List<String> getZipFile() {
        return zipFile;
    }

    public void setZipFile(List<String> zipFile) {
        this.zipFile = zipFile;
    }
}
