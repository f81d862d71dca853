package com.valrebex.player.ott.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Lets Gson read a field declared with an interface type as the given implementation, and write
 * it as the runtime class of the value.
 */
class InterfaceTypeAdapter(private val impl: Class<*>) : JsonDeserializer<Any>, JsonSerializer<Any> {

    /**
     * Every JSON value is read as impl, whichever interface the field declares.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Any? =
        context.deserialize(json, impl)

    /**
     * The runtime class goes to that class's own adapter; passing typeOfSrc back would pick this
     * adapter again and recurse.
     */
    override fun serialize(src: Any, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        context.serialize(src, src.javaClass)
}
