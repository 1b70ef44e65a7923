/*
 * Answers the tunnel core's DNS queries by passing raw wire-format messages to the platform
 * DnsResolver on the network picked by LocalNetwork.select. exchange blocks its calling thread
 * until an answer, a resolver error, a cancellation or a 12-second timeout. Reply makes the first
 * of these outcomes the only one reported to the ExchangeContext.
 */
package app.neva.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.system.OsConstants;

import com.hiddify.core.libbox.ExchangeContext;
import com.hiddify.core.libbox.LocalDNSTransport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AndroidDns implements LocalDNSTransport {
    private final Context context;

    public AndroidDns(Context context) {
        this.context = context;
    }

    @Override
    public boolean raw() {
        // Returning true means queries arrive through exchange as raw messages; lookup only
        // reports ENOSYS.
        return true;
    }

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) throws Exception {
        Network network = LocalNetwork.select(context.getSystemService(ConnectivityManager.class));
        // With no usable network the query fails at once with ENETUNREACH and is never sent.
        if (network == null) {
            ctx.errnoCode(OsConstants.ENETUNREACH);
            return;
        }
        CancellationSignal cancellation = new CancellationSignal();
        Reply reply = new Reply();
        // The cancel handler completes the reply before it cancels the query, so a late answer
        // cannot override ECANCELED.
        ctx.onCancel(() -> {
            reply.complete(() -> ctx.errnoCode(OsConstants.ECANCELED));
            cancellation.cancel();
        });
        try {
            // Skips the query if cancellation already fired; the reply was completed by the
            // handler.
            if (cancellation.isCanceled()) return;
            DnsResolver.getInstance().rawQuery(
                    network,
                    message,
                    DnsResolver.FLAG_NO_RETRY,
                    Runnable::run,
                    cancellation,
                    new DnsResolver.Callback<>() {
                        @Override
                        public void onAnswer(byte[] answer, int rcode) {
                            reply.complete(() -> {
                                // rcode 0 (NOERROR) passes the answer bytes through; any other
                                // rcode, such as 3, is reported as that DNS error code.
                                if (rcode == 0) ctx.rawSuccess(answer);
                                else ctx.errorCode(rcode);
                            });
                        }

                        @Override
                        public void onError(DnsResolver.DnsException error) {
                            reply.complete(() -> ctx.errnoCode(OsConstants.EIO));
                        }
                    }
            );
            // On timeout, ETIMEDOUT is recorded first and then the pending query is cancelled.
            if (!reply.ready.await(12, TimeUnit.SECONDS)) {
                reply.complete(() -> ctx.errnoCode(OsConstants.ETIMEDOUT));
                cancellation.cancel();
            }
        } catch (InterruptedException e) {
            reply.complete(() -> ctx.errnoCode(OsConstants.ECANCELED));
            cancellation.cancel();
            // Restores the interrupt flag after reporting ECANCELED.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            reply.complete(() -> ctx.errnoCode(OsConstants.EIO));
            cancellation.cancel();
        }
    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) {
        ctx.errnoCode(OsConstants.ENOSYS);
    }

    /**
     * The first complete call wins and later calls are ignored. The latch is released even if the
     * callback throws, so the waiting thread is never left blocked.
     */
    private static final class Reply {
        final CountDownLatch ready = new CountDownLatch(1);
        private boolean done;

        synchronized void complete(Runnable callback) {
            if (done) return;
            done = true;
            try {
                callback.run();
            } finally {
                ready.countDown();
            }
        }
    }
}
