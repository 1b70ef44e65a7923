/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class ConnectionOwner {
    public int userId;
    public String userName;
    public String androidPackageName;

    public void setUserId(int value) {
        userId = value;
    }

    public void setUserName(String value) {
        userName = value;
    }

    public void setAndroidPackageName(String value) {
        androidPackageName = value;
    }
}
