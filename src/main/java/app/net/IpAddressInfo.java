/*
 * Plain holder with a single public address string and no behaviour.
 */
package app.net;

/** One of this device's IP addresses. */
public class IpAddressInfo {
    public String address;
}
