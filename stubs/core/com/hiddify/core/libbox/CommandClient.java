/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class CommandClient {
    private final CommandClientHandler handler;

    CommandClient(CommandClientHandler handler) {
        this.handler = handler;
    }

    public void connect() throws Exception {
        handler.connected();
    }

    public void disconnect() throws Exception {
        handler.disconnected("");
    }
}
