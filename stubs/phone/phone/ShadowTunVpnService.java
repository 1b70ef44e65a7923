/*
 * Stand-in for the phone's socket protection: on a phone protect(int) marks the socket to bypass the
 * VPN; this host has no VPN routing to bypass, so every socket is taken as protected.
 */
package phone;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return true;
    }
}
