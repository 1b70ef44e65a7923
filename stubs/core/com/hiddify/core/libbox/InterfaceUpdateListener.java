/* Stand-in for the libbox core (a Go proxy engine that can't load on the JVM): only what the app calls. */
package com.hiddify.core.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) throws Exception;
}
