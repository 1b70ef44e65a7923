/*
 * Stand-in for the phone's DnsResolver, which has no resolver daemon under Robolectric: rawQuery
 * sends the raw message over UDP to the first DNS server of the network's LinkProperties and calls
 * back on the given executor. The port is the system property neva.dns.port (53 by default), so
 * runs and tests can point it at a responder on this machine.
 */
package phone;

import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.LinkProperties;
import android.net.Network;
import android.os.CancellationSignal;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDnsResolver {
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
        LinkProperties properties = RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class).getLinkProperties(network);
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Cancelling closes the socket, which ends a pending receive.
                if (cancel != null) cancel.setOnCancelListener(socket::close);
                InetAddress server = properties.getDnsServers().get(0);
                socket.setSoTimeout(10_000);
                socket.send(new DatagramPacket(query, query.length, server,
                        Integer.getInteger("neva.dns.port", 53)));
                byte[] buffer = new byte[65_535];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] answer = Arrays.copyOf(buffer, packet.getLength());
                if (cancel == null || !cancel.isCanceled())
                    executor.execute(() -> callback.onAnswer(answer, answer[3] & 0x0f));
            } catch (Exception error) {
                if (cancel == null || !cancel.isCanceled())
                    executor.execute(() -> callback.onError(
                            new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, error)));
            }
        }).start();
    }
}
