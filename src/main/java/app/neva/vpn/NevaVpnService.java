/*
 * Runs an Android VPN tunnel by driving the libbox core. onStartCommand goes to the foreground
 * with a notification. A single worker thread then checks VPN consent and the account, builds and
 * validates the config, starts a command server and a log client, and asks the core to start.
 * While the core runs, it calls back through the PlatformInterface methods here to open the TUN
 * device, protect its own sockets, follow the default network, list interfaces, read certificates
 * and resolve connection owners. Progress is published in the static state, detail and startedAt
 * fields and in a bounded text log. Stops, revocation and failures all go through cleanup and
 * finishService, and the cancelled flag is checked between start steps so that a stop during
 * startup unwinds instead of finishing.
 */
package app.neva.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Base64;

import com.hiddify.core.libbox.CommandClient;
import com.hiddify.core.libbox.CommandClientHandler;
import com.hiddify.core.libbox.CommandClientOptions;
import com.hiddify.core.libbox.CommandServer;
import com.hiddify.core.libbox.CommandServerHandler;
import com.hiddify.core.libbox.ConnectionEvents;
import com.hiddify.core.libbox.ConnectionOwner;
import com.hiddify.core.libbox.InterfaceUpdateListener;
import com.hiddify.core.libbox.Libbox;
import com.hiddify.core.libbox.LocalDNSTransport;
import com.hiddify.core.libbox.LogIterator;
import com.hiddify.core.libbox.NetworkInterfaceIterator;
import com.hiddify.core.libbox.OutboundGroupIterator;
import com.hiddify.core.libbox.OverrideOptions;
import com.hiddify.core.libbox.PlatformInterface;
import com.hiddify.core.libbox.RoutePrefix;
import com.hiddify.core.libbox.RoutePrefixIterator;
import com.hiddify.core.libbox.SetupOptions;
import com.hiddify.core.libbox.StatusMessage;
import com.hiddify.core.libbox.StringIterator;
import com.hiddify.core.libbox.SystemProxyStatus;
import com.hiddify.core.libbox.TunOptions;
import com.hiddify.core.libbox.WIFIState;

import go.Seq;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class NevaVpnService extends VpnService
        implements PlatformInterface, CommandServerHandler {

    /**
     * Intent action carried by the notification's disconnect button; onStartCommand sends it to
     * requestStop instead of starting a new session.
     */
    public static final String STOP = "app.neva.vpn.STOP";

    /**
     * Holds "off", "starting", "checking", "on", "limited", "stopping" or "error"; label and
     * active interpret it. It is volatile because the worker, main and network callback threads
     * write it while other code reads it.
     */
    public static volatile String state = "off";
    public static volatile String detail = "Соединение выключено";
    /**
     * elapsedRealtime in milliseconds from the moment the core was started, and 0 otherwise;
     * refreshNetwork treats a value above 0 as a running tunnel before it probes after a network
     * change.
     */
    public static volatile long startedAt = 0;

    /**
     * Shared by every instance and guarded by the class monitor through the synchronized event and
     * logs methods.
     */
    private static final StringBuilder events = new StringBuilder();
    /**
     * Guarded by the class monitor in init, so libbox setup happens at most once per process.
     */
    private static boolean initialized;

    /**
     * One thread serializes the start sequence, stop cleanup, account checks and post-switch
     * probes, so cleanup never overlaps a start step running on it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by requestStop and onDestroy, cleared at each new start; read by checkCancel and by the
     * network probes to drop stale work.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Fires on the main thread every 60 s while running and moves the blocking verification to the
     * worker. A failed check ends the session with the error state, and cleanup removes any
     * pending run.
     */
    private final Runnable accountCheck = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            worker.execute(() -> {
                try {
                    Account.verify(NevaVpnService.this);
                    // Re-armed only after a successful check and only if still running, so a stop
                    // that lands during verification does not schedule another check.
                    if (running) main.postDelayed(accountCheck, 60_000);
                } catch (Exception error) {
                    status(
                            "error",
                            "Требуется проверка подписки или доступ отозван"
                    );
                    cleanup();
                    finishService();
                }
            });
        }
    };

    /**
     * Owned here: openTun replaces it after closing the old one, and cleanup closes it.
     */
    private ParcelFileDescriptor tun;
    private CommandServer server;
    private CommandClient logClient;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback callback;
    private InterfaceUpdateListener listener;
    /**
     * Last network picked by refreshNetwork; openTun reads it without the lock, hence volatile.
     */
    private volatile Network underlying;
    /**
     * Serializes callback, listener and underlying between core callbacks, ConnectivityManager
     * callbacks and cleanup.
     */
    private final Object networkLock = new Object();
    /**
     * Only changed on the main thread; status refreshes the notification only while it is true, so
     * no notice is reposted after finishService removed it.
     */
    private boolean foreground;
    /**
     * True from the start of a session until the end of cleanup; a second start is ignored while
     * it is set.
     */
    private volatile boolean running;

    /**
     * Any state other than "off" and "error" counts as active, including "limited" and "stopping".
     */
    public static boolean active() {
        return !state.equals("off") && !state.equals("error");
    }

    /**
     * Before appending, a buffer longer than 28 000 chars is cut so that its newest 18 000 remain.
     * For example, at 30 000 chars the first 12 000 are deleted. Because the trim runs first, the
     * buffer can end slightly above 28 000 after the new line.
     */
    public static synchronized void event(String line) {
        if (events.length() > 28_000)
            events.delete(0, events.length() - 18_000);
        events.append(
                new SimpleDateFormat("HH:mm:ss", Locale.ROOT)
                        .format(new Date())
        ).append("  ").append(line).append('\n');
    }

    public static synchronized String logs() {
        return events.toString();
    }

    /**
     * The application context goes to the Go runtime. The files directory serves as base and
     * working path and the cache as temp path, and a fresh random command-server secret is made
     * per process. initialized is set only after Libbox.setup returns, so a setup that throws is
     * retried on the next start.
     */
    public static synchronized void init(Context context) throws Exception {
        if (initialized) return;
        Seq.setContext(context.getApplicationContext());
        SetupOptions options = new SetupOptions();
        options.setBasePath(context.getFilesDir().getAbsolutePath());
        options.setWorkingPath(context.getFilesDir().getAbsolutePath());
        options.setTempPath(context.getCacheDir().getAbsolutePath());
        options.setFixAndroidStack(true);
        options.setLogMaxLines(300);
        options.setCommandServerSecret(UUID.randomUUID().toString());
        Libbox.setup(options);
        Libbox.setMemoryLimit(true);
        initialized = true;
        event("Ядро: " + Libbox.version());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // cm is reused by every network method. The channel must exist before startForeground
        // posts a notice on it.
        cm = getSystemService(ConnectivityManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn",
                        "Подключение VPN", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Request codes 0 and 1 keep the activity and stop PendingIntents distinct. The title and text
     * capture label() and detail at build time, so status rebuilds the notice on each change.
     */
    private Notification notice() {
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, NevaVpnService.class)
                        .setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this, "vpn")
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle("Нева · " + label())
                .setContentText(detail)
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null,
                        "Отключить", stop).build())
                .build();
    }

    public static String label() {
        // "off" and any unknown value fall through to the default text.
        switch (state) {
            case "starting":
                return "Подключаемся";
            case "checking":
                return "Проверяем сервер";
            case "on":
                return "Подключено";
            case "limited":
                return "Туннель запущен";
            case "stopping":
                return "Отключаемся";
            case "error":
                return "Ошибка подключения";
            default:
                return "Готов к подключению";
        }
    }

    /**
     * Fields and log are updated on the calling thread at once, while the notification update is
     * posted to main, where foreground is read and changed.
     */
    private void status(String next, String text) {
        state = next;
        detail = text;
        event(text);
        main.post(() -> {
            if (foreground)
                getSystemService(NotificationManager.class)
                        .notify(1, notice());
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is checked before the running guard, so the disconnect button works whether or not
        // a session is active.
        if (intent != null && STOP.equals(intent.getAction())) {
            requestStop();
            return START_NOT_STICKY;
        }
        if (running) return START_NOT_STICKY;
        cancelled.set(false);
        running = true;
        // State is set directly rather than through status because the notification does not exist
        // yet; startForeground posts it with these values.
        state = "starting";
        detail = "Открываем защищённое соединение";
        // API 34 and later require a foreground service type, and special use is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(1, notice(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(1, notice());
        foreground = true;

        worker.execute(() -> {
            try {
                // prepare returns a consent intent when the user has not approved this VPN, and a
                // service cannot show that dialog, so the start fails with a hint instead.
                if (prepare(this) != null)
                    throw new Exception(
                            "Android не разрешил VPN. Нажмите «Подключить» и подтвердите запрос."
                    );
                Account.verify(this);
                init(this);
                event("Прямой DNS: системный Android в текущей обычной сети");
                String config = Config.build(this);
                // The config is validated before anything is started, so a bad config fails
                // without a server or tunnel to undo.
                Libbox.checkConfig(config);
                checkCancel();
                new File(getFilesDir(), "core.log").delete();
                // The server must be running before the log client connects to it.
                // startOrReloadService then makes the core call back into openTun and
                // startDefaultInterfaceMonitor.
                server = Libbox.newCommandServer(this, this);
                server.start();
                logClient = Libbox.newCommandClient(
                        new CoreLogger(), new CommandClientOptions()
                );
                logClient.connect();
                checkCancel();
                server.startOrReloadService(
                        config, new OverrideOptions()
                );
                checkCancel();
                // The periodic account check and startedAt begin only once the core is up, which
                // also arms the network-change probe in refreshNetwork.
                main.postDelayed(accountCheck, 60_000);
                startedAt = SystemClock.elapsedRealtime();
                status("checking",
                        "Туннель запущен. Проверяем доступ через сервер…");
                // A failed probe leaves the tunnel up in "limited"; only a cancel seen here turns
                // into the outer failure path.
                try {
                    verifyConnection();
                    checkCancel();
                    status("on",
                            "Доступ через VPN-сервер подтверждён");
                } catch (Exception error) {
                    checkCancel();
                    status("limited",
                            "Туннель работает, но проверка сервера не прошла: "
                                    + message(error));
                }
            } catch (Exception | LinkageError error) {
                boolean wasCancelled = cancelled.get();
                cleanup();
                if (wasCancelled) {
                    status("off", "Подключение отменено");
                } else {
                    // The start steps throw with hints meant for the user, so their message is shown.
                    status("error", error.getMessage() != null
                            ? error.getMessage() : message(error));
                }
                finishService();
            }
        });
        return START_NOT_STICKY;
    }

    private void checkCancel() throws InterruptedException {
        // Thrown between start steps and inside openTun, so a pending stop aborts the sequence
        // through its normal catch path.
        if (cancelled.get())
            throw new InterruptedException("Подключение отменено");
    }

    private static String message(Throwable error) {
        // Only the exception class name is shown, for example "Ошибка соединения: IOException",
        // never its message.
        return "Ошибка соединения: " + error.getClass().getSimpleName();
    }

    private void verifyConnection() throws Exception {
        URL url = new URL("https://cp.cloudflare.com/generate_204");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", 17890))
        );
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setInstanceFollowRedirects(false);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }

    private void requestStop() {
        // cancelled is set first so that start steps already queued or running see it at their
        // next checkCancel.
        cancelled.set(true);
        // With no session running, the service is simply stopped.
        if (!running) {
            finishService();
            return;
        }
        status("stopping", "Закрываем туннель…");
        // The cleanup task queues behind any start work on the worker. Cleanup nulls each resource
        // after closing it, so running it again after a start that aborted itself does nothing
        // extra.
        worker.execute(() -> {
            cleanup();
            status("off",
                    "VPN отключён. Сеть работает напрямую.");
            finishService();
        });
    }

    /**
     * Teardown runs in this order: stop the account check, disconnect the log client, close the
     * core service and then the server, close the TUN descriptor, and drop the network callback
     * under networkLock. Each step tolerates null and failure, and running turns false only at the
     * end, so a new start cannot begin halfway through.
     */
    private void cleanup() {
        main.removeCallbacks(accountCheck);
        if (logClient != null) {
            try {
                logClient.disconnect();
            } catch (Exception ignored) {
            }
            logClient = null;
        }
        if (server != null) {
            try {
                server.closeService();
            } catch (Exception error) {
                event("Остановка ядра: " + message(error));
            }
            try {
                server.close();
            } catch (Exception ignored) {
            }
            server = null;
        }
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        synchronized (networkLock) {
            if (callback != null) {
                try {
                    cm.unregisterNetworkCallback(callback);
                } catch (Exception ignored) {
                }
                callback = null;
            }
            listener = null;
            underlying = null;
        }
        startedAt = 0;
        running = false;
    }

    /**
     * Posted to main because foreground belongs to that thread; the notification is removed before
     * stopSelf.
     */
    private void finishService() {
        main.post(() -> {
            foreground = false;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        });
    }

    @Override
    public void onRevoke() {
        // The system revokes the VPN when the user or another VPN takes over, and that goes down
        // the same path as the disconnect button.
        requestStop();
    }

    @Override
    public void onDestroy() {
        // Cleanup is queued before shutdown, and shutdown still runs tasks already queued. An
        // "error" state is kept so its reason stays visible after the service ends.
        cancelled.set(true);
        worker.execute(() -> {
            cleanup();
            if (!state.equals("error")) {
                state = "off";
                detail = "VPN отключён";
            }
        });
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The tunnel keeps running when the task is removed.
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        // Returning true makes the core pass each of its outbound sockets to
        // autoDetectInterfaceControl.
        return true;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
        // protect routes the socket outside the tunnel so the core's own traffic does not loop
        // back into it; failure is reported to the core as an exception.
        if (!protect(fd))
            throw new IOException(
                    "Не удалось исключить сокет ядра из VPN."
            );
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        // Cancel and consent are checked again because the core calls this asynchronously after
        // startup.
        checkCancel();
        if (prepare(this) != null)
            throw new IOException("Разрешение VPN отозвано.");
        VpnService.Builder builder = new VpnService.Builder()
                .setSession("Нева")
                .setMtu(options.getMTU())
                .setMetered(false);
        builder.setConfigureIntent(PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE));

        for (RoutePrefixIterator it = options.getInet4Address();
             it.hasNext();) {
            RoutePrefix prefix = it.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }
        for (RoutePrefixIterator it = options.getInet6Address();
             it.hasNext();) {
            RoutePrefix prefix = it.next();
            builder.addAddress(prefix.address(), prefix.prefix());
        }
        // Default routes for both families send all traffic into the tunnel, except the apps
        // disallowed below.
        builder.addRoute("0.0.0.0", 0);
        builder.addRoute("::", 0);
        builder.addDnsServer(options.getDNSServerAddress().getValue());
        // This app's own traffic bypasses the tunnel. The stored direct-apps list is added the
        // same way, and uninstalled packages are logged and skipped rather than failing the build.
        builder.addDisallowedApplication(getPackageName());
        String[] direct = Store.lines(Store.prefs(this)
                .getString("direct-apps", ""));
        for (String packageName : direct) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException error) {
                event("Приложение больше не установлено: "
                        + packageName);
            }
        }
        // If a non-VPN network is already known, it is declared as underlying so the system
        // attributes traffic to it.
        Network network = underlying;
        if (network != null)
            builder.setUnderlyingNetworks(new Network[]{network});
        // An earlier descriptor is closed before a new one replaces it. establish returns null
        // when the app is not prepared, and that is turned into an exception.
        if (tun != null) tun.close();
        tun = builder.establish();
        if (tun == null)
            throw new IOException("Android не создал VPN-адаптер.");
        checkCancel();
        // The raw descriptor goes to the core, while tun keeps ownership so cleanup can close it.
        return tun.getFd();
    }

    /**
     * The request matches only networks with internet access that are not VPNs, so the tunnel
     * itself is never picked. Every callback recomputes the choice, and the immediate
     * refreshNetwork seeds the core with the current network.
     */
    @Override
    public void startDefaultInterfaceMonitor(
            InterfaceUpdateListener value
    ) {
        synchronized (networkLock) {
            listener = value;
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    refreshNetwork();
                }

                @Override
                public void onCapabilitiesChanged(Network network,
                                                  NetworkCapabilities capabilities) {
                    refreshNetwork();
                }

                @Override
                public void onLinkPropertiesChanged(Network network,
                                                    LinkProperties properties) {
                    refreshNetwork();
                }

                @Override
                public void onLost(Network network) {
                    refreshNetwork();
                }
            };
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .addCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .build();
            cm.registerNetworkCallback(request, callback);
            refreshNetwork();
        }
    }

    /**
     * Under networkLock, picks a network through LocalNetwork.select, records it, sets it as
     * underlying (null leaves that to the system default) and reports its interface to the core.
     * Without a network, the core gets an empty name and index -1. The metered flag is true when
     * NOT_METERED is absent, and a missing native interface gives index -1. Any failure here is
     * logged without skipping the probe logic below.
     */
    private void refreshNetwork() {
        synchronized (networkLock) {
            Network selected = LocalNetwork.select(cm);
            boolean changed = !Objects.equals(
                    underlying, selected);
            underlying = selected;
            try {
                setUnderlyingNetworks(
                        selected == null
                                ? null
                                : new Network[]{selected}
                );
                InterfaceUpdateListener current = listener;
                if (current != null) {
                    if (selected == null) {
                        current.updateDefaultInterface(
                                "", -1, false, false);
                    } else {
                        LinkProperties properties =
                                cm.getLinkProperties(selected);
                        NetworkInterface nativeInterface =
                                NetworkInterface.getByName(
                                        properties.getInterfaceName());
                        NetworkCapabilities capabilities =
                                cm.getNetworkCapabilities(selected);
                        current.updateDefaultInterface(
                                properties.getInterfaceName(),
                                nativeInterface == null
                                        ? -1
                                        : nativeInterface.getIndex(),
                                capabilities != null
                                        && !capabilities.hasCapability(
                                        NetworkCapabilities
                                                .NET_CAPABILITY_NOT_METERED),
                                false
                        );
                    }
                }
            } catch (Exception error) {
                event("Смена сети: " + message(error));
            }
            // A probe runs only when the choice actually changed while a started session is not
            // being cancelled; losing every network marks the session "limited" at once.
            if (changed && startedAt > 0 && !cancelled.get()) {
                if (selected == null) {
                    status("limited",
                            "Нет доступной сети. Ожидаем Wi-Fi или мобильный интернет.");
                } else {
                    worker.execute(() -> {
                        // Each check compares underlying with the network this probe was queued
                        // for. A later switch therefore discards an older probe's result instead
                        // of overwriting newer status.
                        if (cancelled.get() || !running
                                || !Objects.equals(
                                underlying, selected)) return;
                        try {
                            verifyConnection();
                            if (cancelled.get()
                                    || !Objects.equals(
                                    underlying, selected)) return;
                            status("on",
                                    "Доступ через VPN восстановлен после смены сети");
                        } catch (Exception error) {
                            if (cancelled.get()
                                    || !Objects.equals(
                                    underlying, selected)) return;
                            status("limited",
                                    "После смены сети сервер пока недоступен: "
                                            + message(error));
                        }
                    });
                }
            }
        }
    }

    @Override
    public void closeDefaultInterfaceMonitor(
            InterfaceUpdateListener value
    ) {
        // With listener cleared, late refreshes stop calling into the core; underlying is kept
        // until cleanup.
        synchronized (networkLock) {
            listener = null;
            if (callback != null) {
                try {
                    cm.unregisterNetworkCallback(callback);
                } catch (Exception ignored) {
                }
                callback = null;
            }
        }
    }

    public static StringIterator strings(
            Collection<String> source
    ) {
        // Iterates a snapshot, so later changes to source do not reach the core. len reports the
        // items left, for example 3 items after one next() gives 2.
        List<String> copy = new ArrayList<>(source);
        return new StringIterator() {
            int index;

            @Override
            public boolean hasNext() {
                return index < copy.size();
            }

            @Override
            public int len() {
                return copy.size() - index;
            }

            @Override
            public String next() {
                return copy.get(index++);
            }
        };
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        List<com.hiddify.core.libbox.NetworkInterface> result =
                new ArrayList<>();
        // Only non-VPN networks with link properties, capabilities and a matching native interface
        // are listed. Flags always claim up and running, plus loopback where it applies. Type is 0
        // for Wi-Fi, 1 for cellular and 3 otherwise.
        for (Network network : cm.getAllNetworks()) {
            LinkProperties properties = cm.getLinkProperties(network);
            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(network);
            if (properties == null || capabilities == null
                    || properties.getInterfaceName() == null) continue;
            if (!capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                continue;
            NetworkInterface nativeInterface =
                    NetworkInterface.getByName(
                            properties.getInterfaceName());
            if (nativeInterface == null) continue;
            com.hiddify.core.libbox.NetworkInterface value =
                    new com.hiddify.core.libbox.NetworkInterface();
            value.setName(nativeInterface.getName());
            value.setIndex(nativeInterface.getIndex());
            value.setMTU(nativeInterface.getMTU());
            value.setFlags(OsConstants.IFF_UP
                    | OsConstants.IFF_RUNNING
                    | (nativeInterface.isLoopback()
                    ? OsConstants.IFF_LOOPBACK : 0));
            value.setType(capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)
                    ? 0
                    : capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR)
                    ? 1 : 3);
            value.setMetered(!capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            List<String> addresses = new ArrayList<>();
            for (InterfaceAddress address :
                    nativeInterface.getInterfaceAddresses()) {
                addresses.add(InetAddress.getByAddress(
                        address.getAddress().getAddress())
                        .getHostAddress()
                        + "/" + address.getNetworkPrefixLength());
            }
            value.setAddresses(strings(addresses));
            List<String> dns = new ArrayList<>();
            for (InetAddress address : properties.getDnsServers())
                dns.add(address.getHostAddress());
            value.setDNSServer(strings(dns));
            result.add(value);
        }
        return new NetworkInterfaceIterator() {
            int index;

            @Override
            public boolean hasNext() {
                return index < result.size();
            }

            @Override
            public com.hiddify.core.libbox.NetworkInterface next() {
                return result.get(index++);
            }
        };
    }

    @Override
    public ConnectionOwner findConnectionOwner(int protocol,
                                               String source, int sourcePort, String destination,
                                               int destinationPort) throws Exception {
        // The system resolves the owning uid, and a negative uid means no owner was found, which
        // is thrown. The uid's first package fills both name fields, or empty strings when it has
        // none.
        int uid = cm.getConnectionOwnerUid(protocol,
                new InetSocketAddress(source, sourcePort),
                new InetSocketAddress(destination, destinationPort));
        if (uid < 0)
            throw new IOException("Владелец соединения не найден");
        String[] packages =
                getPackageManager().getPackagesForUid(uid);
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(uid);
        owner.setUserName(packages != null && packages.length > 0
                ? packages[0] : "");
        owner.setAndroidPackageName(packages != null
                && packages.length > 0 ? packages[0] : "");
        return owner;
    }

    @Override
    public boolean useProcFS() {
        // Ownership comes from ConnectivityManager in findConnectionOwner, not from /proc.
        return false;
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // A new AndroidDns bound to this service is created for each call.
        return new AndroidDns(this);
    }

    @Override
    public WIFIState readWIFIState() {
        // Reports no Wi-Fi name and no access point identifier.
        return Libbox.newWIFIState("", "");
    }

    @Override
    public StringIterator systemCertificates() {
        List<String> values = new ArrayList<>();
        try {
            // AndroidCAStore includes the system and user-installed CA certificates. Each one is
            // turned into PEM with its base64 body on a single line. On any failure the error is
            // logged and the certificates read so far are still returned.
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                Certificate certificate =
                        store.getCertificate(aliases.nextElement());
                values.add("-----BEGIN CERTIFICATE-----\n"
                        + Base64.encodeToString(
                        certificate.getEncoded(),
                        Base64.NO_WRAP)
                        + "\n-----END CERTIFICATE-----");
            }
        } catch (Exception error) {
            event("Сертификаты Android: " + message(error));
        }
        return strings(values);
    }

    @Override
    public void sendNotification(
            com.hiddify.core.libbox.Notification ignored
    ) {
        // The core's notification content is dropped; only a fixed line is logged.
        event("Уведомление ядра");
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return new SystemProxyStatus();
    }

    @Override
    public void serviceReload() {
        // A reload request from the core is not applied; the log tells the user to reconnect
        // instead.
        event("Переподключитесь, чтобы применить изменения.");
    }

    @Override
    public void serviceStop() {
        // Posted to main so the core's call returns before the stop proceeds; requestStop then
        // queues cleanup on the worker.
        main.post(this::requestStop);
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
    }

    @Override
    public void writeDebugMessage(String message) {
    }

    /**
     * Handler for the log client. Every callback is ignored except a disconnect with a non-empty
     * message, which logs one fixed line, so core log lines never reach the event buffer.
     */
    private static class CoreLogger implements CommandClientHandler {
        @Override
        public void clearLogs() {
        }

        @Override
        public void connected() {
        }

        @Override
        public void disconnected(String message) {
            if (message != null && !message.isEmpty())
                event("Журнал ядра отключён");
        }

        @Override
        public void initializeClashMode(StringIterator modes,
                                        String selected) {
        }

        @Override
        public void setDefaultLogLevel(int level) {
        }

        @Override
        public void updateClashMode(String mode) {
        }

        @Override
        public void writeConnectionEvents(ConnectionEvents events) {
        }

        @Override
        public void writeGroups(OutboundGroupIterator groups) {
        }

        @Override
        public void writeLogs(LogIterator iterator) {
        }

        @Override
        public void writeStatus(StatusMessage status) {
        }
    }
}
