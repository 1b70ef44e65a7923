/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

/**
 * One DNS query handed to a LocalDNSTransport. It records each result it is given; cancel runs the
 * onCancel callback as the core does when a query is dropped.
 */
public class ExchangeContext {
    public volatile int results;
    public volatile byte[] answer;
    public volatile int rcode;
    public volatile int errno;
    private volatile Runnable cancel;

    public synchronized void rawSuccess(byte[] message) {
        answer = message;
        results++;
    }

    public synchronized void errorCode(int code) {
        rcode = code;
        results++;
    }

    public synchronized void errnoCode(int code) {
        errno = code;
        results++;
    }

    public void onCancel(Runnable callback) {
        cancel = callback;
    }

    public void cancel() {
        Runnable callback = cancel;
        if (callback != null) callback.run();
    }
}
