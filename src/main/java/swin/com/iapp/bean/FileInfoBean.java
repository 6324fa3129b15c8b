/*
 * Serializable holder for a file's name, path, source type and last-modified time, ordered newest
 * first by compareTo.
 */
package swin.com.iapp.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;

//实体类
public class FileInfoBean implements Serializable, Comparable<FileInfoBean> {
    private String fileName;
    private String filePath;
    private String fromType;
    private long lastModified;

    public FileInfoBean() {}

    public FileInfoBean (String fileName) {
        this.fileName = fileName;
    }

    /**
     * Orders by lastModified descending. With this at 100 and the other at 200, the difference is
     * positive and 1 is returned, so this sorts after the newer file; equal times give 0.
     */
    @Override
    public int compareTo(@NonNull FileInfoBean fileInfoBean) {
        if (fileInfoBean.getLastModified() - lastModified > 0) {
            return 1;
        }
        if (fileInfoBean.getLastModified() - lastModified == 0) {
            return 0;
        }
        return -1;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Leaves out fromType, so two beans that differ only in that field print the same.
     */
    @Override
    public String toString() {
        return "FileInfoBean{" +
                "fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", lastModified=" + lastModified +
                '}';
    }
}
