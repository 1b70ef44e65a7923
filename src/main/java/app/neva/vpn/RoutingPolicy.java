/*
 * Parses and normalises the text lists behind routing, one entry per line: domains are converted
 * to lowercase ASCII and checked, and IPv4 networks are checked in CIDR form. The filtering
 * helpers combine user lists by removing VPN domains and apps that a direct rule already covers,
 * and appMode reports which list an app falls under.
 */
package app.neva.vpn;

import java.net.IDN;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class RoutingPolicy {
    private RoutingPolicy() {
    }

    /**
     * Splits on any run of CR and LF, trims each line, drops blank and #-comment lines, and
     * removes duplicates while keeping first-seen order; every other parser here goes through it.
     */
    public static String[] lines(String value) {
        return Arrays.stream(value.split("[\\r\\n]+")).map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .distinct().toArray(String[]::new);
    }

    public static String[] domains(String value) throws Exception {
        Set<String> result = new LinkedHashSet<>();
        for (String line : lines(value)) {
            String domain = line.toLowerCase(Locale.ROOT);
            // Only one leading wildcard or dot is removed, so "*.Example.COM." becomes
            // "example.com".
            if (domain.startsWith("*.")) domain = domain.substring(2);
            else if (domain.startsWith(".")) domain = domain.substring(1);
            if (domain.endsWith("."))
                domain = domain.substring(0, domain.length() - 1);
            try {
                // With STD3 rules, IDN.toASCII throws IllegalArgumentException on non-LDH
                // characters such as ":" or "/", so a pasted URL ends up in the same catch as the
                // checks below.
                domain = IDN.toASCII(domain, IDN.USE_STD3_ASCII_RULES)
                        .toLowerCase(Locale.ROOT);
                if (domain.length() > 253 ||
                        !domain.matches("[a-z0-9-]+(\\.[a-z0-9-]+)*") ||
                        domain.matches("[0-9.]+"))
                    throw new IllegalArgumentException();
                for (String label : domain.split("\\."))
                    if (label.length() > 63 || label.startsWith("-") ||
                            label.endsWith("-"))
                        throw new IllegalArgumentException();
            } catch (IllegalArgumentException error) {
                // Each rejection is reported with the original input line, not the normalised
                // form.
                throw new Exception(
                        "Укажите домен без https://, пути и IP-адреса: "
                                + line);
            }
            result.add(domain);
        }
        return result.toArray(new String[0]);
    }

    // True when the domain equals the suffix or is one of its subdomains.
    public static boolean covers(String ruleSuffix, String domain) {
        // Requiring the dot means "example.com" covers "a.example.com" but not "badexample.com".
        return domain.equals(ruleSuffix) ||
                domain.endsWith("." + ruleSuffix);
    }

    public static String[] effectiveVpnDomains(String[] vpnDomains,
            String[] directSuffixes) {
        // A VPN domain is kept only if no direct suffix covers it, so a direct "example.com"
        // removes "mail.example.com".
        return Arrays.stream(vpnDomains)
                .filter(domain -> Arrays.stream(directSuffixes).noneMatch(
                        suffix -> covers(suffix, domain)))
                .distinct().toArray(String[]::new);
    }

    public static String[] effectiveVpnApps(String selectedVpnApps,
            String directApps) {
        Set<String> direct = new HashSet<>(Arrays.asList(lines(directApps)));
        return Arrays.stream(lines(selectedVpnApps))
                .filter(application -> !direct.contains(application))
                .toArray(String[]::new);
    }

    public static String appMode(String application,
            Collection<String> vpnApps, Collection<String> directApps) {
        // A direct listing wins even when the app is also in the VPN list; apps in neither list
        // fall back to site-based routing.
        return directApps.contains(application) ? "Напрямую"
                : vpnApps.contains(application) ? "Через VPN"
                : "По правилам сайтов";
    }

    public static String[] ipv4Networks(String value) throws Exception {
        String[] result = lines(value);
        for (String network : result) {
            if (!network.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+/[0-9]{1,2}"))
                throw new Exception("Некорректная IPv4-сеть в базе");
            String[] parts = network.split("[/\\.]");
            try {
                // Over-long digit runs make parseInt throw NumberFormatException, which is caught
                // together with the range and leading-zero failures.
                for (int index = 0; index < 4; ++index)
                    if (Integer.parseInt(parts[index]) > 255 ||
                            (parts[index].length() > 1 && parts[index].startsWith("0")))
                        throw new NumberFormatException();
                if (Integer.parseInt(parts[4]) > 32) throw new NumberFormatException();
            } catch (NumberFormatException error) {
                throw new Exception("Некорректная IPv4-сеть в базе");
            }
        }
        // Input made only of blank or comment lines yields no networks and is rejected.
        if (result.length == 0)
            throw new Exception("Пустой список IPv4-сетей в базе");
        return result;
    }
}
