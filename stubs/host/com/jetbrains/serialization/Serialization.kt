// Stand-in for the host IDE's API (JSON serialization): only what the integration uses.
package com.jetbrains.serialization

import com.jetbrains.connections.ConnectionSettings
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

    var module: SerializersModule = EmptySerializersModule()
        private set

    var json: Json = Json { serializersModule = module }
        private set

    /** Adds the block's registrations; registering the same serializer again is accepted. */
    override fun defineSerializers(block: SerializersModuleBuilder.() -> Unit) {
        module += SerializersModule(block)
        json = Json { serializersModule = module }
    }
}
