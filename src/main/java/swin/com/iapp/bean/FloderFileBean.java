/*
 * Serializable holder for an entry's name, path and a folder flag, ordered by file name through
 * compareTo.
 */
package swin.com.iapp.bean;

import android.support.annotation.NonNull;

import java.io.Serializable;

//实体类
public class FloderFileBean implements Serializable, Comparable<FloderFileBean> {
    private String fileName;
    private String filePath;
    private boolean isFloder;

    public FloderFileBean() {}

    public FloderFileBean (String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sorts by fileName ascending using String.compareTo, reduced to 1, -1 or 0: "b" against "a"
     * gives 1. The comparison is case-sensitive, so "Z" sorts before "a", and a null fileName on
     * either side throws NullPointerException.
     */
    @Override
    public int compareTo(@NonNull FloderFileBean floderFileBean) {
        if (fileName.compareTo(floderFileBean.getFileName())>0) {
            return 1;
        } else if (fileName.compareTo(floderFileBean.getFileName())<0) {
            return -1;
        }
        return 0;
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

    public boolean isFloder() {
        return isFloder;
    }

    public void setFloder(boolean floder) {
        isFloder = floder;
    }
}
