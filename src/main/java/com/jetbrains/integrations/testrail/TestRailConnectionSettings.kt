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
    /** [base64Encode]d value of the password */
    private val encodedPassword: String
) : ConnectionSettings {
    @Transient
    override val serviceId: String = TESTRAIL_SERVICE_ID

    val password: String
        get() = base64Decode(encodedPassword)

    override fun toString(): String {
        // Shows only the host, falling back to the full URL when there is none or it can't be parsed
        return try {
            val host = URL(url).host
            when {
                host.isEmpty() -> url
                else -> host
            }
        } catch (mfe: MalformedURLException) {
            url
        }
    }

    companion object {
        fun addSerializersTo(serializationService: JsonSerializationService) {
            serializationService.defineSerializers {
                polymorphic(ConnectionSettings::class, TestRailConnectionSettings::class, TestRailConnectionSettings.serializer())
            }
        }
    }

    /**
     * Constructs a new connection settings for the given [url], [user] and [password].
     */
    constructor(
        url: String,
        user: String,
        vararg password: Char
    ) : this(
        url = url,
        user = user,
        encodedPassword = String(password).base64Encode()
    )
}
