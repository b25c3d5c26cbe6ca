/*
 * Marks a result as fresh cache, a network fetch, or a stale fallback.
 */
package com.velvilia.player.data

enum class CatalogSource { CACHE, NETWORK, STALE_CACHE }
