@file:JvmName("XtreamJson")

package com.velvilia.player.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Providers answer an empty catalog with an object, null or an empty string instead of an array.
 */
internal fun JsonElement.asArrayOrEmpty(): JsonArray = if (isJsonArray) asJsonArray else JsonArray()

/**
 * The value as text when it is a string or number; null when absent, null or not a primitive.
 */
internal fun JsonObject.string(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

/**
 * The first non-blank text among the keys, where a key may hold a string or an array of strings.
 */
internal fun JsonObject.firstString(vararg keys: String): String? = keys.asSequence()
    .mapNotNull(this::get)
    .flatMap { if (it.isJsonArray) it.asJsonArray.asSequence() else sequenceOf(it) }
    .firstNotNullOfOrNull { value -> value.takeIf { it.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank) }
