/*
 * Matches IP addresses against networks held as parallel lists of address bytes and mask bytes;
 * initInetNetworks fills the lists and matchInetNetwork reads them. Each entry becomes one or more
 * network/mask pairs, and host names are resolved through InetAddress. Matching only compares
 * entries of the same byte length as the address, so IPv4 entries never match IPv6 addresses and
 * the reverse. With no networks loaded, every address is rejected.
 */
package com.bravelin.util;

import com.webobjects.foundation.NSArray;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tells whether an IP address belongs to one of a set of networks. A network is written as a
 * single address or host name ("10.0.0.5", "localhost", "::1"), an address with a prefix length
 * ("192.168.1.0/24"), an address with a net mask ("192.168.1.0/255.255.255.0") or an IPv4 pattern
 * with wildcards ("192.168.*.*").
 */
public class NetMatcher {
    private static Logger _logger = LoggerUtils.getLogger(NetMatcher.class);

    /**
     * _networks and _masks pair up by index, so they are always cleared and appended together.
     */
    private final List<byte[]> _networks = new ArrayList<byte[]>();
    private final List<byte[]> _masks = new ArrayList<byte[]>();

    /** Replaces the networks with those given (strings); entries that cannot be read are logged and skipped. */
    public void initInetNetworks(NSArray nets) {
        _networks.clear();
        _masks.clear();
        for (Enumeration netEnum = nets.objectEnumerator(); netEnum.hasMoreElements(); ) {
            String net = netEnum.nextElement().toString().trim();
            if (net.length() == 0) {
                continue;
            }
            try {
                _addNetwork(net);
            } catch (UnknownHostException | NumberFormatException e) {
                _logger.warn("Ignoring network '" + net + "': " + e);
            }
        }
    }

    /** True when the address (or host name) lies in one of the networks. */
    public boolean matchInetNetwork(String ipAddress) {
        byte[] address;
        try {
            // A host name may be given instead of a literal address, in which case getByName
            // resolves it before matching.
            address = InetAddress.getByName(ipAddress.trim()).getAddress();
        } catch (UnknownHostException e) {
            _logger.warn("Cannot resolve address '" + ipAddress + "': " + e);
            return false;
        }
        for (int i = 0; i < _networks.size(); i++) {
            byte[] network = _networks.get(i);
            byte[] mask = _masks.get(i);
            if (network.length != address.length) {
                continue;
            }
            boolean matches = true;
            for (int b = 0; b < address.length && matches; b++) {
                // A byte matches when address and network agree on every bit the mask sets; a zero
                // mask byte, as a wildcard gives, accepts any value.
                matches = (address[b] & mask[b]) == (network[b] & mask[b]);
            }
            if (matches) {
                return true;
            }
        }
        return false;
    }

    private void _addNetwork(String net) throws UnknownHostException {
        if (net.indexOf('*') >= 0) {
            String[] parts = net.split("\\.");
            byte[] network = new byte[4];
            byte[] mask = new byte[4];
            for (int i = 0; i < 4; i++) {
                String part = (i < parts.length) ? parts[i] : "*";
                if ("*".equals(part)) {
                    network[i] = 0;
                    mask[i] = 0;
                } else {
                    // A non-numeric part throws NumberFormatException, which initInetNetworks
                    // logs; the cast keeps only the low byte of larger values.
                    network[i] = (byte)Integer.parseInt(part);
                    mask[i] = (byte)0xff;
                }
            }
            _networks.add(network);
            _masks.add(mask);
            return;
        }
        int slash = net.indexOf('/');
        String host = (slash < 0) ? net : net.substring(0, slash);
        // Without a slash every resolved address is added with a full mask; with a slash only the
        // single address from getByName is used.
        InetAddress[] addresses = (slash < 0) ? InetAddress.getAllByName(host) : new InetAddress[] { InetAddress.getByName(host) };
        for (int a = 0; a < addresses.length; a++) {
            byte[] network = addresses[a].getAddress();
            byte[] mask;
            if (slash < 0) {
                mask = _prefixMask(network.length, network.length * 8);
            } else {
                String maskStr = net.substring(slash + 1).trim();
                // A mask containing '.' or ':' is read as an address-style mask; otherwise it is
                // taken as a prefix length.
                mask = (maskStr.indexOf('.') >= 0 || maskStr.indexOf(':') >= 0)
                    ? InetAddress.getByName(maskStr).getAddress()
                    : _prefixMask(network.length, Integer.parseInt(maskStr));
                if (mask.length != network.length) {
                    throw new NumberFormatException("mask does not fit the address");
                }
            }
            _networks.add(network);
            _masks.add(mask);
        }
    }

    private static byte[] _prefixMask(int length, int prefixBits) {
        byte[] mask = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i gets the prefix bits left after the earlier bytes, clamped to 0..8; for /20
            // on four bytes that is 8, 8, 4, 0, giving 255.255.240.0.
            int bits = Math.max(0, Math.min(8, prefixBits - i * 8));
            mask[i] = (byte)((0xff << (8 - bits)) & 0xff);
        }
        return mask;
    }
}
