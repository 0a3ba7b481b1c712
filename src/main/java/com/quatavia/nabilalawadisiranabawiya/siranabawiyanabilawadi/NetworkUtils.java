/*
 * Looks for a network interface that is up and not loopback; this means an interface is active,
 * not that any server can be reached.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The null check covers getNetworkInterfaces returning null when it finds no
            // interfaces; a SocketException counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ignore) {
        }
        return false;
    }
}
