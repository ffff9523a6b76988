/*
 * Derives fallback TestRail URL and login values from the local machine's canonical host name and
 * the user.name system property. Both public methods start from getCanonicalHostName, which
 * returns null for a dotted numeric address or a failed lookup, and then take the last two labels
 * of the name with SECOND_LEVEL_DOMAIN_PATTERN.
 */
package com.jetbrains.integrations.testrail.imports.settings

import org.apache.log4j.Logger
import java.net.InetAddress
import java.net.UnknownHostException

object TestRailImportServiceDefaults {

    private val IP_ADDRESS_PATTERN = "^(?:\\d+\\.){3}\\d+$".toRegex()
    private val SECOND_LEVEL_DOMAIN_PATTERN = "(?:^|.+\\.)([^.]+)\\.([^.]+)$".toRegex()

    fun getDefaultTestRailUrl(): String? {
        return getCanonicalHostName()?.let {
            SECOND_LEVEL_DOMAIN_PATTERN.find(it)?.groupValues?.getOrNull(1)?.let { slld ->
                "https://$slld.testrail.net"
            }
        }
    }

    fun getDefaultTestRailUser(): String? {
        // Builds user@SLD.TLD from the local host name, falling back to the full host name
        val canonicalName = getCanonicalHostName()
        val user = System.getProperty("user.name")
        return if (canonicalName == null) {
            user
        } else {
            val tld = SECOND_LEVEL_DOMAIN_PATTERN.find(canonicalName)?.groupValues?.getOrNull(2)
            val sld = SECOND_LEVEL_DOMAIN_PATTERN.find(canonicalName)?.groupValues?.getOrNull(1)
            if (sld == null || tld == null) {
                "$user@$canonicalName"
            } else {
                "$user@$sld.$tld"
            }
        }
    }

    private fun getCanonicalHostName(): String? {
        return try {
            InetAddress.getLocalHost().canonicalHostName.let {
                // Returning null here makes the URL default null and the login default just the
                // bare user name.
                if (IP_ADDRESS_PATTERN.matches(it)) null else it
            }
        } catch (uhe: UnknownHostException) {
            Logger.getLogger(TestRailImportServiceSettingsFactory::class.java).warn(uhe.message, uhe)
            null
        }
    }
}
