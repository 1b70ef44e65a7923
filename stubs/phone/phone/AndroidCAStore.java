/*
 * Stand-in for the phone's AndroidCAStore, which Robolectric lacks: a JCA provider whose KeyStore
 * "AndroidCAStore" holds the JVM's own trusted CA certificates (its cacerts file), read at load.
 */
package phone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidCAStore extends Provider {
    public AndroidCAStore() {
        super("AndroidCAStore", "1.0", "Stand-in for the phone's CA store");
        put("KeyStore.AndroidCAStore", Certificates.class.getName());
    }

    public static final class Certificates extends AndroidKeyStore.Entries {
        public Certificates() {
            super(new ConcurrentHashMap<>());
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream input = new FileInputStream(
                    new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
                trusted.load(input, null);
                // Aliases are the cacerts file's own, not the "system:"-prefixed aliases of a
                // phone's CA store, and no user-installed certificate is ever included.
                for (Enumeration<String> aliases = trusted.aliases(); aliases.hasMoreElements(); ) {
                    String alias = aliases.nextElement();
                    if (trusted.isCertificateEntry(alias))
                        entries.put(alias, trusted.getCertificate(alias));
                }
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException(error);
            }
        }
    }
}
