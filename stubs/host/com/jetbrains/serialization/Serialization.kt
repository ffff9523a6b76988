// Stand-in for the host IDE's API (JSON serialization): only what the integration uses.
package com.jetbrains.serialization

import com.jetbrains.connections.ConnectionSettings
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.SerializersModuleBuilder
import kotlinx.serialization.modules.plus

/** Lets integrations register their serializers, e.g. their [ConnectionSettings] subclasses. */
interface JsonSerializationService {
    fun defineSerializers(block: SerializersModuleBuilder.() -> Unit)
}

/** A kotlinx-serialization based service: registrations add up in [module], which [json] uses. */
class KotlinxSerializationService : JsonSerializationService {

    @Volatile
    var module: SerializersModule = EmptySerializersModule()
        private set

    @Volatile
    var json: Json = Json { serializersModule = module }
        private set

    /** Adds the block's registrations; registering the same serializer again is accepted. */
    @Synchronized
    override fun defineSerializers(block: SerializersModuleBuilder.() -> Unit) {
        module += SerializersModule(block)
        json = Json { serializersModule = module }
    }

    fun encodeConnection(settings: ConnectionSettings): String =
        json.encodeToString(PolymorphicSerializer(ConnectionSettings::class), settings)

    fun decodeConnection(text: String): ConnectionSettings =
        json.decodeFromString(PolymorphicSerializer(ConnectionSettings::class), text)
}
