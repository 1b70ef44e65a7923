/*
 * Stand-in for the phone's connection owner lookup, which Robolectric answers without looking: the
 * connection is looked up in this machine's socket tables (/proc/net), and one found there belongs to
 * this app, the only app this host runs. An unknown connection gives Process.INVALID_UID.
 */
package phone;

import android.net.ConnectivityManager;
import android.os.Process;
import android.system.OsConstants;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowConnectionOwner extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        String name = protocol == OsConstants.IPPROTO_TCP ? "tcp" : "udp";
        for (String table : new String[]{name, name + "6"}) {
            try {
                for (String line : Files.readAllLines(Paths.get("/proc/net", table))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields[0].endsWith(":") && matches(fields[1], local) && matches(fields[2], remote))
                        return Process.myUid();
                }
            } catch (Exception ignored) {
            }
        }
        return Process.INVALID_UID;
    }

    /**
     * An entry is "ADDRESS:PORT" in hex, the address in 32-bit words of host (little-endian) order.
     */
    private static boolean matches(String entry, InetSocketAddress address) throws Exception {
        String[] parts = entry.split(":");
        byte[] bytes = new BigInteger("1" + parts[0], 16).toByteArray();
        byte[] ordered = new byte[parts[0].length() / 2];
        for (int i = 0; i < ordered.length; i++)
            ordered[i] = bytes[1 + (i / 4) * 4 + 3 - i % 4];
        return Integer.parseInt(parts[1], 16) == address.getPort()
                && InetAddress.getByAddress(ordered).equals(address.getAddress());
    }
}
