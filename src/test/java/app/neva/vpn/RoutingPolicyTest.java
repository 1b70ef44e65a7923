/*
 * Checks RoutingPolicy's pure parsing and precedence rules. Domain lists are normalised, or
 * refused with one message naming the bad entry; direct entries override VPN entries by suffix;
 * and IPv4 lists must hold only valid CIDR lines and at least one of them.
 */
package app.neva.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RoutingPolicyTest {
    @Test
    public void domainsAreNormalised() throws Exception {
        // Strips "*." and outer dots, lower-cases, trims, skips comments and blank lines,
        // collapses the repeated example.com, and turns the Cyrillic domain into its ASCII form.
        assertArrayEquals(new String[]{"example.com", "xn--d1acufc.xn--p1ai", "sub.example.org"},
                RoutingPolicy.domains("*.Example.com\n# comment\n\r\n.example.com.\nДомен.РФ\n  sub.example.org  "));
    }

    @Test
    public void domainsRefuseUrlsAddressesAndBadLabels() {
        // The last entry has a 64-character label, one more than a DNS label allows.
        for (String bad : new String[]{"https://example.com/path", "192.168.0.1", "-bad.example",
                "a".repeat(64) + ".example"})
            assertEquals("Укажите домен без https://, пути и IP-адреса: " + bad,
                    assertThrows(Exception.class, () -> RoutingPolicy.domains(bad)).getMessage());
    }

    @Test
    public void directSuffixesWinOverVpnDomains() {
        assertTrue(RoutingPolicy.covers("example.com", "mail.example.com"));
        // Matching stops at label boundaries, so a plain string suffix is not enough.
        assertFalse(RoutingPolicy.covers("example.com", "badexample.com"));
        // A VPN domain stays when only one of its subdomains is direct, and is dropped when a
        // parent domain is direct. The app list is de-duplicated and loses com.bank.
        assertArrayEquals(new String[]{"example.com", "other.org"}, RoutingPolicy.effectiveVpnDomains(
                new String[]{"example.com", "mail.example.com", "other.org"}, new String[]{"mail.example.com"}));
        assertArrayEquals(new String[]{"other.org"}, RoutingPolicy.effectiveVpnDomains(
                new String[]{"mail.example.com", "other.org"}, new String[]{"example.com"}));
        assertArrayEquals(new String[]{"org.telegram"},
                RoutingPolicy.effectiveVpnApps("org.telegram\ncom.bank\norg.telegram", "com.bank"));
    }

    @Test
    public void appModeChecksDirectFirst() {
        List<String> vpn = List.of("a", "b");
        List<String> direct = List.of("b");
        assertEquals("Через VPN", RoutingPolicy.appMode("a", vpn, direct));
        // "b" is in both lists, and direct wins because it is checked first.
        assertEquals("Напрямую", RoutingPolicy.appMode("b", vpn, direct));
        assertEquals("По правилам сайтов", RoutingPolicy.appMode("c", vpn, direct));
    }

    @Test
    public void ipv4NetworksRefuseBadAndEmptyLists() throws Exception {
        assertArrayEquals(new String[]{"91.108.4.0/22", "0.0.0.0/0"},
                RoutingPolicy.ipv4Networks("91.108.4.0/22\n# x\n0.0.0.0/0"));
        // Refused: an octet over 255, an octet with a leading zero, a prefix over 32, three
        // octets, and a number too large for an int.
        for (String bad : new String[]{"256.0.0.0/8", "10.010.0.0/16", "10.0.0.0/33", "10.0.0/8",
                "99999999999.0.0.0/8"})
            assertEquals("Некорректная IPv4-сеть в базе",
                    assertThrows(Exception.class, () -> RoutingPolicy.ipv4Networks(bad)).getMessage());
        // A list with only comments and blank lines counts as empty.
        assertEquals("Пустой список IPv4-сетей в базе",
                assertThrows(Exception.class, () -> RoutingPolicy.ipv4Networks("# none\n\n")).getMessage());
    }
}
