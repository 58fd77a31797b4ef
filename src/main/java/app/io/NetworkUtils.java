/*
 * Handles IPv4 addresses as 32-bit ints for subnet checks and netmask text, and lists the global
 * IPv6 addresses of the interfaces that are up. sameSubnet parses through toInt, which returns 0
 * for anything it cannot parse, so bad input makes the check false instead of throwing.
 */
package app.io;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

import app.net.IpAddressInfo;

/**
 * Subnet and interface helpers for the LAN identities.
 */
public class NetworkUtils {

    /**
     * True when the two IPv4 addresses lie in the same subnet under the dotted netmask.
     */
    public static boolean sameSubnet(String peerIp, String localIp, String mask) {
        int peer = toInt(peerIp);
        int local = toInt(localIp);
        int m = toInt(mask);
        if (peer == 0 || local == 0 || m == 0) {
            return false;
        }
        return (peer & m) == (local & m);
    }

    // The address as a big-endian int; 0 when it is not a dotted IPv4 address
    private static int toInt(String ip) {
        if (ip == null) return 0;
        // A leading dot yields an empty part that fails parsing; split drops trailing dots, which
        // leaves fewer than four parts.
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return 0;
        int value = 0;
        try {
            for (String part : parts) {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255) return 0;
                value = (value << 8) | b;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return value;
    }

    /**
     * The dotted netmask of a prefix length, e.g. 24 gives 255.255.255.0.
     */
    public static String maskOf(int prefixLength) {
        // Shifts an all-ones long left and keeps the low 32 bits, so prefix 24 gives 0xFFFFFF00.
        // Prefixes above 32 act as 32, and 0 or less gives 0.0.0.0.
        int m = prefixLength <= 0 ? 0 : (int) (0xFFFFFFFFL << (32 - Math.min(prefixLength, 32)));
        return ((m >>> 24) & 255) + "." + ((m >>> 16) & 255) + "." + ((m >>> 8) & 255) + "." + (m & 255);
    }

    /**
     * The global IPv6 addresses of the interfaces that are up (no loopback or link-local ones).
     */
    public static ArrayList<IpAddressInfo> getIpv6Addresses() {
        ArrayList<IpAddressInfo> result = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet6Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        String host = address.getHostAddress();
                        // getHostAddress can add a scope suffix to the address; it is cut off, so
                        // 2001:db8::1%wlan0 becomes 2001:db8::1.
                        int scope = host.indexOf('%');
                        IpAddressInfo info = new IpAddressInfo();
                        info.address = scope >= 0 ? host.substring(0, scope) : host;
                        result.add(info);
                    }
                }
            }
        } catch (SocketException e) {
            // When reading the interfaces fails, the addresses collected so far are still
            // returned.
            LogUtil.error("error", e);
        }
        return result;
    }
}
