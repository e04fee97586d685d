/*
 * Reports whether any non-loopback network interface is up, using only java.net.
 */
package com.quadazo.abulqaremabdulqader;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker {
  /**
   * True when a network interface other than loopback is up now.
   */
  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // A null enumeration is treated as no network.
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback()) {
          return true;
        }
      }
    } catch (SocketException e) {
      // the interfaces cannot be read: no network as far as is known
    }
    return false;
  }
}
