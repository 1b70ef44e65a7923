/*
 * Tests the VPN service under Robolectric against the CommandServer stub, which records what the
 * service hands the core instead of carrying traffic. Each test starts the service through start,
 * which builds it, creates it and sends one start command, and then settle, which drains the
 * service's "worker" executor and the main looper so that queued work finishes before the
 * assertions. Results are read from the static NevaVpnService.state and detail, from private
 * fields taken by reflection, and from ShadowTunBuilder.last for the tunnel builder's arguments.
 * tearDown sends the STOP action to any controller a test leaves behind.
 */
package app.neva.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.system.OsConstants;

import com.hiddify.core.libbox.CommandServer;
import com.hiddify.core.libbox.ExchangeContext;
import com.hiddify.core.libbox.NetworkInterfaceIterator;
import com.hiddify.core.libbox.StringIterator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import phone.Phone;
import phone.ShadowTunBuilder;

@RunWith(RobolectricTestRunner.class)
public class NevaVpnServiceTest {
    private Context context;
    private Network network;
    private ConnectivityManager connectivity;
    private ServiceController<NevaVpnService> controller;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        network = Phone.setUp(context);
        connectivity = context.getSystemService(ConnectivityManager.class);
        // state is static, so a value left by an earlier test in the same JVM would leak into the
        // next one without this reset.
        NevaVpnService.state = "off";
    }

    @After
    public void tearDown() throws Exception {
        // Stops any service the test left running with start id 9 and settles it.
        // disconnectPathsEndOff clears controller once its service is already stopped, so this is
        // skipped there.
        if (controller != null) settle(controller.withIntent(new Intent(NevaVpnService.STOP)).startCommand(0, 9).get());
    }

    /**
     * Builds the service with the Intent the screen sent, as Android does, and lets it settle.
     */
    static ServiceController<NevaVpnService> start(Intent intent) throws Exception {
        // The Intent passed to buildService is what onStartCommand receives. The start command is
        // sent with flags 0 and start id 1.
        ServiceController<NevaVpnService> controller =
                Robolectric.buildService(NevaVpnService.class, intent).create().startCommand(0, 1);
        settle(controller.get());
        return controller;
    }

    /**
     * Waits for the service's worker to finish what is queued, then runs the main looper.
     */
    static void settle(NevaVpnService service) throws Exception {
        // Three rounds, because work on the worker can post to the main looper and looper work can
        // queue more on the worker; each round drains one more hop.
        for (int round = 0; round < 3; round++) {
            // Read again each round. After a stop the executor may be shut down, and submitting to
            // it would throw RejectedExecutionException.
            ExecutorService worker = ReflectionHelpers.getField(service, "worker");
            // Waits on an empty task queued behind any pending work.
            if (!worker.isShutdown()) worker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ServiceController<NevaVpnService> connect() throws Exception {
        controller = start(new Intent(context, NevaVpnService.class));
        return controller;
    }

    private Notification notice() {
        // Returns null when nothing is posted under id 1, which the failure and disconnect tests
        // rely on.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void connectRunsTheCoreAndOpensTheTunnel() throws Exception {
        Store.saveProfile(context, StoreTest.LINK);
        // The first argument is the VPN app list and the second the direct list. The direct list
        // holds a package that is not installed and the app's own package.
        Store.saveAppRules(context, "", "org.gone\n" + context.getPackageName());
        NevaVpnService service = connect().get();
        // "limited" rather than a connected state: the tunnel is up, but the stub carries no
        // traffic, so the server check cannot succeed yet.
        assertEquals("limited", NevaVpnService.state);
        assertTrue(NevaVpnService.logs().contains("Туннель запущен. Проверяем доступ через сервер…"));
        CommandServer server = ReflectionHelpers.getField(service, "server");
        // Both sides are parsed and printed again, so formatting differences in the config string
        // do not count.
        assertEquals(new JSONObject(Config.build(context)).toString(), new JSONObject(server.config).toString());
        ShadowTunBuilder tun = ShadowTunBuilder.last;
        assertEquals(List.of("172.29.0.1/30", "fdfe:dcba:9876::1/126"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("172.29.0.2"), tun.dnsServers);
        // The own package is expected twice, while org.gone, which is not installed, is left out
        // of the builder and only reported in the log.
        assertEquals(List.of(context.getPackageName(), context.getPackageName()), tun.disallowed);
        assertTrue(NevaVpnService.logs().contains("Приложение больше не установлено: org.gone"));
        // The core must get the file descriptor of the interface the builder established.
        assertEquals(tun.tun.getFd(), server.tunFd);
        Notification notice = notice();
        assertEquals("Нева · Туннель запущен", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Отключить", notice.actions[0].title.toString());
    }

    @Test
    public void connectFailsCleanly() throws Exception {
        // A non-null prepare Intent means VPN permission is not granted. Each later step fixes the
        // previous cause, so that the next check in order fails.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertFailure("Android не разрешил VPN. Нажмите «Подключить» и подтвердите запрос.");
        ShadowVpnService.setPrepareResult(null);
        assertFailure("Добавьте VLESS-ссылку в разделе «Сервер».");
        Store.saveProfile(context, StoreTest.LINK);
        shadowOf(connectivity).clearAllNetworks();
        assertFailure("Нет обычной сети. Подключитесь к Wi-Fi или мобильной сети.");
    }

    /**
     * A failed start leaves state "error" with the given detail, no tun, no notification, and the
     * service having stopped itself.
     */
    private void assertFailure(String message) throws Exception {
        NevaVpnService service = start(new Intent(context, NevaVpnService.class)).get();
        assertEquals("error", NevaVpnService.state);
        assertEquals(message, NevaVpnService.detail);
        assertNull(ReflectionHelpers.getField(service, "tun"));
        assertNull(notice());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void disconnectPathsEndOff() throws Exception {
        Store.saveProfile(context, StoreTest.LINK);
        // Path 0 is the STOP action, path 1 the system revoking the VPN, and path 2 the core
        // asking the handler to stop. All three must end in the same off state.
        for (int path = 0; path < 3; path++) {
            NevaVpnService service = connect().get();
            CommandServer server = ReflectionHelpers.getField(service, "server");
            ShadowTunBuilder tun = ShadowTunBuilder.last;
            if (path == 0) controller.withIntent(new Intent(NevaVpnService.STOP)).startCommand(0, 2);
            else if (path == 1) service.onRevoke();
            else server.handler.serviceStop();
            settle(service);
            assertEquals("off", NevaVpnService.state);
            assertEquals("VPN отключён. Сеть работает напрямую.", NevaVpnService.detail);
            // An invalid descriptor shows that the tun was closed.
            assertFalse(tun.tun.getFileDescriptor().valid());
            assertEquals(-1, server.tunFd);
            assertFalse(server.started);
            // No callbacks left means the default interface monitor unregistered its network
            // callback.
            assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
            assertNull(notice());
        }
        // The service is already stopped, so tearDown must not send STOP again.
        controller = null;
    }

    @Test
    public void followsTheNetwork() throws Exception {
        Store.saveProfile(context, StoreTest.LINK);
        NevaVpnService service = connect().get();
        CommandServer server = ReflectionHelpers.getField(service, "server");
        assertEquals("lo", server.defaultInterface.name);
        // The interface reported to the core is the host JVM's real loopback, with its real index.
        assertEquals(java.net.NetworkInterface.getByName("lo").getIndex(), server.defaultInterface.index);
        ConnectivityManager.NetworkCallback callback =
                shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        shadowOf(connectivity).clearAllNetworks();
        // With no networks left, losing the current one keeps the tunnel in "limited" and reports
        // an empty interface name to the core.
        callback.onLost(network);
        settle(service);
        assertEquals("limited", NevaVpnService.state);
        assertEquals("Нет доступной сети. Ожидаем Wi-Fi или мобильный интернет.", NevaVpnService.detail);
        assertEquals("", server.defaultInterface.name);
        shadowOf(connectivity).addNetwork(network, null);
        // Called again so that the restored network is set up as in setUp before onAvailable
        // fires.
        Phone.setUp(context);
        callback.onAvailable(network);
        settle(service);
        assertEquals("lo", server.defaultInterface.name);
        // Even after the interface comes back, the detail still shows the server as unreachable,
        // because the stub carries no traffic.
        assertTrue(NevaVpnService.detail.startsWith("После смены сети сервер пока недоступен"));
    }

    @Test
    public void periodicCheckEndsARevokedSession() throws Exception {
        // Seconds since the epoch. The subscription runs 30 days ahead and the access token one
        // hour, so neither expires during the test and only the denied flag can end the session.
        long now = System.currentTimeMillis() / 1000;
        JSONObject profile = Config.obj("uuid", "d2b82db8-a30c-447e-81b8-0ecc52060265", "transport", "tcp",
                "security", "reality", "host", "account.example.com", "port", 443, "server_name", "www.example.com",
                "reality_public_key", "pz2FYfvmU-YqBkTJBfhkvh7Yy_x4z0XIahLtYUgbMCs", "short_id", "ab12",
                "subscription_expires_at", now + 86_400 * 30, "verified_at", now);
        JSONObject account = Config.obj("profile", profile, "access_token", "a", "refresh_token", "r",
                "access_expires_at", now + 3600);
        Account.save(context, account);
        NevaVpnService service = connect().get();
        assertEquals("limited", NevaVpnService.state);
        CommandServer server = ReflectionHelpers.getField(service, "server");
        assertTrue(server.config.contains("account.example.com"));
        // put changes the same JSONObject and returns it, so the saved account is the original one
        // with denied set to true.
        Account.save(context, account.put("denied", true));
        // Advancing the main looper clock by 60 seconds lets the periodic account check run within
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle(service);
        assertEquals("error", NevaVpnService.state);
        assertEquals("Требуется проверка подписки или доступ отозван", NevaVpnService.detail);
        assertNull(notice());
    }

    @Test
    public void coreCallbacksAnswer() throws Exception {
        // Created but not started, so the core callbacks can be called directly, without a
        // session.
        NevaVpnService service = Robolectric.buildService(NevaVpnService.class).create().get();
        NetworkInterfaceIterator interfaces = service.getInterfaces();
        com.hiddify.core.libbox.NetworkInterface lo = interfaces.next();
        assertFalse(interfaces.hasNext());
        assertEquals("lo", lo.name);
        assertTrue(strings(lo.addresses).contains("127.0.0.1/8"));
        assertEquals(List.of("127.0.0.1"), strings(lo.dnsServer));
        // The Robolectric host has only loopback, which is reported with type 0.
        assertEquals(0, lo.type);
        List<String> certificates = strings(service.systemCertificates());
        assertFalse(certificates.isEmpty());
        // PEM text. The base64 body of a DER certificate begins with MI.
        assertTrue(certificates.get(0).startsWith("-----BEGIN CERTIFICATE-----\nMI"));
        // Uses an arbitrary descriptor, and only checks that no exception is thrown.
        service.autoDetectInterfaceControl(3);
        try (ServerSocket listening = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), listening.getLocalPort())) {
            // Both ends of a loopback TCP connection belong to the test process, so the owner
            // resolves to the app's package. A remote port with no matching connection throws
            // IOException.
            assertEquals(context.getPackageName(), service.findConnectionOwner(OsConstants.IPPROTO_TCP,
                    "127.0.0.1", socket.getLocalPort(), "127.0.0.1", listening.getLocalPort()).androidPackageName);
            assertThrows(IOException.class, () -> service.findConnectionOwner(OsConstants.IPPROTO_TCP,
                    "127.0.0.1", socket.getLocalPort(), "127.0.0.1", 9));
        }
        assertEquals("", service.readWIFIState().ssid);
    }

    @Test
    public void localDnsGoesThroughTheNetworksResolver() throws Exception {
        NevaVpnService service = Robolectric.buildService(NevaVpnService.class).create().get();
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Points the local DNS transport at the responder's port instead of the usual one, and
            // is cleared in finally.
            System.setProperty("neva.dns.port", String.valueOf(responder.getLocalPort()));
            Thread answering = new Thread(() -> {
                try {
                    // Handles three queries. The one whose first byte is 3 gets no reply, so that
                    // it can be cancelled.
                    for (int i = 0; i < 3; i++) {
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        responder.receive(packet);
                        byte[] query = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                        if (query[0] == 3) continue;
                        // Echoes the query back as a response, NXDOMAIN for id 2.
                        query[2] |= (byte) 0x80;
                        // The low four bits of the second flags byte carry the rcode: 3 (NXDOMAIN)
                        // for the query whose first byte is 2, and 0 otherwise.
                        query[3] = (byte) (query[0] == 2 ? 3 : 0);
                        responder.send(new DatagramPacket(query, query.length, packet.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            answering.start();
            // A minimal query. Its first byte is changed below to steer the responder.
            byte[] query = {1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 1, 0, 1};
            ExchangeContext answered = new ExchangeContext();
            service.localDNSTransport().exchange(answered, query);
            assertEquals(1, answered.results);
            // The query's flags byte 0x01 comes back with QR set: 0x81. The raw reply is passed
            // through unchanged.
            assertEquals((byte) 0x81, answered.answer[2]);
            query[0] = 2;
            ExchangeContext missing = new ExchangeContext();
            service.localDNSTransport().exchange(missing, query);
            // An NXDOMAIN reply is reported through errorCode with rcode 3, not as a raw answer.
            assertEquals(3, missing.rcode);
            query[0] = 3;
            ExchangeContext dropped = new ExchangeContext();
            // Cancels the unanswered query after 300 ms. The test then waits another 300 ms, so a
            // late second result would show up in results.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                dropped.cancel();
            }).start();
            service.localDNSTransport().exchange(dropped, query);
            Thread.sleep(300);
            assertEquals(1, dropped.results);
            assertEquals(OsConstants.ECANCELED, dropped.errno);
        } finally {
            System.clearProperty("neva.dns.port");
        }
        shadowOf(connectivity).clearAllNetworks();
        ExchangeContext unreachable = new ExchangeContext();
        // With no network, a header-only query fails with ENETUNREACH.
        service.localDNSTransport().exchange(unreachable, new byte[12]);
        assertEquals(OsConstants.ENETUNREACH, unreachable.errno);
    }

    /**
     * Drains the iterator, so it cannot be read again afterwards.
     */
    private static List<String> strings(StringIterator iterator) {
        List<String> result = new ArrayList<>();
        while (iterator.hasNext()) result.add(iterator.next());
        return result;
    }
}
