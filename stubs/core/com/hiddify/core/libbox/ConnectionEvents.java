/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public class ConnectionEvents {
}
