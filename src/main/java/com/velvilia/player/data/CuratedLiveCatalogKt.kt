@file:JvmName("CuratedLiveCatalogKt")

package com.velvilia.player.data

import com.google.gson.Gson

import java.security.MessageDigest

/**
 * Hex of the first 8 digest bytes, so always 16 lowercase characters.
 */
internal fun ByteArray.sha256Prefix(): String =
    MessageDigest.getInstance("SHA-256").digest(this).take(8).joinToString("") { "%02x".format(it) }

/**
 * Depends on Gson field order and list order; reordering channels changes the hash.
 */
internal fun List<CuratedLiveChannel>.stableHash(): String =
    Gson().toJson(this).toByteArray(Charsets.UTF_8).sha256Prefix()
