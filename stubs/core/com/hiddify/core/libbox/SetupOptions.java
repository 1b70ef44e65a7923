/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public long logMaxLines;
    public String commandServerSecret;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }

    public void setLogMaxLines(long value) {
        logMaxLines = value;
    }

    public void setCommandServerSecret(String value) {
        commandServerSecret = value;
    }
}
