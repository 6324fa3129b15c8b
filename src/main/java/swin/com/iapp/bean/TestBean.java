/*
 * Serializable holder for three strings, userId, accid and token, with getters, setters and a
 * toString.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class TestBean implements Serializable {
    private String userId;
    private String accid;
    private String token;

    public String getAccid() {
        return accid;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccid(String accid) {
        this.accid = accid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Prints all three fields, token included, and shows any unset field as the word null.
     */
    @Override
    public String toString() {
        return "TestBean{" +
                "userId='" + userId + '\'' +
                ", accid='" + accid + '\'' +
                ", token='" + token + '\'' +
                '}';
    }
}
