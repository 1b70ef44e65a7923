/*
 * The host's part of a phone, shared by the tests and the app's start (the shadows themselves are
 * installed through robolectric.properties): registers the keystore and CA store stand-ins, grants
 * VPN consent, and gives the phone a validated Wi-Fi network on this machine's loopback interface
 * with a DNS server on this machine and a search domain.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.security.Security;

import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

public final class Phone {
    private Phone() {
    }

    public static Network setUp(Context context) {
        // Providers are installed anew so that their classes come from this sandbox.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
        Security.removeProvider("AndroidCAStore");
        Security.addProvider(new AndroidCAStore());
        ShadowVpnService.setPrepareResult(null);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("lo");
        properties.addDnsServer(InetAddress.getLoopbackAddress());
        properties.setDomains("home.neva");
        shadowOf(connectivity).setLinkProperties(network, properties);
        return network;
    }
}
