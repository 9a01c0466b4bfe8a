package com.brilevio.simplefiles.data

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/** Resolves this device's LAN IP address. */
object LocalAddress {

    /**
     * First site-local IPv4 address of an up, non-loopback interface, with wlan interfaces
     * tried first; null if there is none.
     */
    fun wifiAddress(): String? {
        // Interface enumeration can throw or return null. Either case gives an empty list, so the
        // result is null rather than an exception.
        val interfaces = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
        }.getOrNull().orEmpty()

        // sortedBy is stable, so interfaces keep their system order within each group.
        return interfaces
            .filter { nic -> runCatching { nic.isUp && !nic.isLoopback }.getOrDefault(false) }
            .sortedBy { if (it.name.startsWith("wlan")) 0 else 1 }
            .asSequence()
            .flatMap { Collections.list(it.inetAddresses).asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
    }
}
