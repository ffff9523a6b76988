/*
 * Derives fallback TestRail URL and user values from the local machine's canonical host name. A
 * name made only of dotted digits, or a failed lookup, counts as no host name.
 */
package com.jetbrains.integrations.testrail.imports.settings

import java.net.InetAddress
import java.net.UnknownHostException
import org.apache.log4j.Logger

object TestRailImportServiceDefaults {

    private val IP_ADDRESS_PATTERN = Regex("^(?:\\d+\\.){3}\\d+$")
    /**
     * Captures the last two dot-separated labels: for "ci.team.example.org", group 1 is "example"
     * and group 2 is "org". A single-label name such as "buildhost" does not match.
     */
    private val SECOND_LEVEL_DOMAIN_PATTERN = Regex("(?:^|.+\\.)([^.]+)\\.([^.]+)$")

    private fun getCanonicalHostName(): String? {
        return try {
            val hostName = InetAddress.getLocalHost().canonicalHostName
            if (hostName.matches(IP_ADDRESS_PATTERN))
                null
            else
                hostName
        } catch (uhe: UnknownHostException) {
            Logger.getLogger(TestRailImportServiceSettingsFactory::class.java).warn(uhe.message, uhe)
            null
        }
    }

    fun getDefaultTestRailUrl(): String? {
        val hostName = getCanonicalHostName() ?: return null
        val testRailDomain = SECOND_LEVEL_DOMAIN_PATTERN.find(hostName)?.groupValues?.getOrNull(1)
        return if (testRailDomain == null) null
        else "https://$testRailDomain.testrail.net"
    }

    fun getDefaultTestRailUser(): String? {
        val hostName = getCanonicalHostName()
        val user = System.getProperty("user.name")
        // With no host name only the bare user name comes back. A host that does not match is kept
        // whole after the @.
        val tld = SECOND_LEVEL_DOMAIN_PATTERN.find(hostName ?: return user)?.groupValues?.getOrNull(2)
        val domain = SECOND_LEVEL_DOMAIN_PATTERN.find(hostName)?.groupValues?.getOrNull(1)
        return if (domain == null || tld == null) "$user@${hostName}" else "$user@$domain.${tld}"
    }
}
