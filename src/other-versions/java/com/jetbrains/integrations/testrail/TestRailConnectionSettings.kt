/*
 * Holds a TestRail server URL, user and password, storing only the encoded password so
 * serialization writes that form and each read of password decodes it. The public constructor
 * takes the password as characters and encodes it, and the companion registers this class as a
 * polymorphic ConnectionSettings subtype with the JSON service.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.base64Decode
import com.jetbrains.base64Encode
import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.serialization.JsonSerializationService
import java.net.MalformedURLException
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class TestRailConnectionSettings private constructor(
        override val url: String,
        val user: String,
        private val encodedPassword: String
) : ConnectionSettings {
    /**
     * Not serialized, so every instance gets the same service id.
     */
    @Transient
    override val serviceId = TESTRAIL_SERVICE_ID
    val password: String
        get() = encodedPassword.base64Decode()

    /**
     * The chars are turned into a String before encoding.
     */
    constructor(url: String, user: String, vararg password: Char)
            : this(url, user, String(password).base64Encode())

    companion object {
        fun addSerializersTo(serializationService: JsonSerializationService) {
            serializationService.defineSerializers {
                polymorphic(ConnectionSettings::class) {
                    with(TestRailConnectionSettings::class, serializer())
                }
            }
        }
    }

    // Shows the host of the URL, or the whole URL when it has no host or cannot be parsed
    override fun toString(): String {
        try {
            val host = URL(url).host
            // A URL such as "file:/x" parses with an empty host, so the whole URL is returned.
            return if (host.isEmpty()) url else host
        } catch (mfe: MalformedURLException) {
            return url
        }
    }
}
