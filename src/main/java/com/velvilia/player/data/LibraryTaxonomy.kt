/*
 * Sorts catalog entries into curated categories by keyword matching on a normalized blend of the
 * provider category and the entry name. Adult words are checked first for every kind. After that,
 * live entries go through liveRules in insertion order and fall back to OTHER, while VOD entries
 * go through a fixed priority list and fall back to DRAMA. Only live entries also get a stream
 * quality. categories supplies the filter tabs shown for each kind.
 */
package com.velvilia.player.data

import java.text.Normalizer
import java.util.Locale

object LibraryTaxonomy {
    /**
     * Matched as plain substrings of the normalized text, with no word boundaries, and checked
     * before any live or VOD rule.
     */
    private val adultWords = listOf("adult", "xxx", "porn", "porno", "erotic", "erotico", "18+", "onlyfans", "playboy", "sex", "sexy")

    /**
     * Order matters: earlier entries win ties. Words like " ar " and " tn " rely on the spaces
     * around them to avoid matching inside other words; classify pads the text it matches them
     * against, so they also match at its ends.
     */
    private val liveRules = linkedMapOf(
        CuratedCategory.NATIONAL to listOf("argentina", " ar ", "telefe", "eltrece", "el trece", "canal 9", "america tv", "tv publica", "net tv", "a24", "c5n", " tn ", "cronica", "la nacion", "ln+"),
        CuratedCategory.SPORTS to listOf("sport", "deporte", "futbol", "football", "soccer", "nba", "nfl", "mlb", "nhl", "tennis", "tenis", "golf", "racing", "formula 1", "ufc", "boxeo", "boxing", "espn", "fox sport", "tyc sport", "bein sport", "dazn", "gol tv", "tnt sport", "directv sport"),
        CuratedCategory.KIDS to listOf("kids", "infantil", "ninos", "niños", "child", "cartoon", "disney", "nickelodeon", "nick jr", "cartoon network", "boomerang", "discovery kids", "baby tv", "tooncast"),
        CuratedCategory.NEWS to listOf("news", "noticia", "cnn", "bbc", "c5n", " tn ", "todo noticias", "a24", "cronica", "euronews", "france 24", " dw ", "telefe noticias", "al jazeera", "bloomberg"),
        CuratedCategory.CINEMA to listOf("cine", "cinema", "movie", "pelicula", "película", "film", "hbo", "cinemax", "star channel", "space", "tnt", "universal", "paramount", "golden", "sony movies", "fx", "amc", "warner", "comedy"),
        CuratedCategory.MUSIC to listOf("musica", "música", "music", "mtv", "vh1", "htv", "quello"),
        CuratedCategory.DOCUMENTARY to listOf("documental", "documentary", "discovery", "history", "nat geo", "national geographic", "animal planet", "science"),
        CuratedCategory.INTERNATIONAL to listOf("internacional", "international", "world", "latino", "latam", "mexico", "colombia", "chile", "peru", "uruguay", "brasil", "brazil", "usa", "united states", "canada", "france", "italy", "italia", "germany", "alemania", "uk", "reino unido", "portugal")
    )

    /**
     * Only read through getValue in matchVod, which walks its own priority list, so reordering
     * this map changes nothing. "biografia" sits under both DOCUMENTARY and DRAMA, and DOCUMENTARY
     * comes first in that list, so it wins.
     */
    private val vodRules = linkedMapOf(
        CuratedCategory.KIDS to listOf("kids", "infantil", "niños", "ninos", "family", "familia", "animation", "animacion", "animación", "disney", "pixar"),
        CuratedCategory.DOCUMENTARY to listOf("documental", "documentary", "biography", "biografia"),
        CuratedCategory.COMEDY to listOf("comedia", "comedy", "humor"),
        CuratedCategory.ACTION to listOf("accion", "acción", "action", "aventura", "adventure", "superheroe", "war", "guerra", "western", "crimen", "crime"),
        CuratedCategory.DRAMA to listOf("drama", "biografia", "biography", "historico", "history"),
        CuratedCategory.ROMANCE to listOf("romance", "romantica", "romántica", "romantic", "amor", "love"),
        CuratedCategory.THRILLER to listOf("suspenso", "thriller", "misterio", "mystery", "intriga"),
        CuratedCategory.HORROR to listOf("terror", "horror", "miedo", "slasher", "zombie")
    )

    /**
     * A null providerCategory becomes the literal word "null" through the string template.
     * Example: LIVE, "ESPN HD", "Deportes" gives "deportes espn hd". No adult word matches and no
     * NATIONAL word matches, so SPORTS wins on "deporte", and " hd" gives HD.
     */
    fun classify(kind: CatalogKind, name: String, providerCategory: String?): Classification {
        val text = normalize("$providerCategory $name")
        // Padding with spaces lets " ar " and " tn " match at either end of the text. "C5N"
        // appears under both NATIONAL and NEWS, but NATIONAL is iterated first, so it wins.
        val category = if (adultWords.any { text.contains(it) }) CuratedCategory.ADULT
        else if (kind == CatalogKind.LIVE) match(" $text ", liveRules) ?: CuratedCategory.OTHER
        else matchVod(text) ?: CuratedCategory.DRAMA
        // Quality is computed on the unpadded text and is always null for non-live kinds.
        return Classification(category, if (kind == CatalogKind.LIVE) quality(text) else null)
    }

    /**
     * ALL is never returned by classify, so it serves only as a tab. The VOD list has no OTHER
     * because VOD falls back to DRAMA.
     */
    fun categories(kind: CatalogKind): List<CuratedCategory> = if (kind == CatalogKind.LIVE) listOf(
        CuratedCategory.ALL,
        CuratedCategory.NATIONAL,
        CuratedCategory.CINEMA,
        CuratedCategory.SPORTS,
        CuratedCategory.KIDS,
        CuratedCategory.NEWS,
        CuratedCategory.MUSIC,
        CuratedCategory.DOCUMENTARY,
        CuratedCategory.INTERNATIONAL,
        CuratedCategory.ADULT,
        CuratedCategory.OTHER
    ) else listOf(
        CuratedCategory.ALL,
        CuratedCategory.ACTION,
        CuratedCategory.COMEDY,
        CuratedCategory.DRAMA,
        CuratedCategory.ROMANCE,
        CuratedCategory.THRILLER,
        CuratedCategory.HORROR,
        CuratedCategory.KIDS,
        CuratedCategory.DOCUMENTARY,
        CuratedCategory.ADULT
    )

    /**
     * Returns the first map entry, in iteration order, that has any word contained in text.
     * linkedMapOf preserves insertion order, which makes the result deterministic.
     */
    private fun match(text: String, rules: Map<CuratedCategory, List<String>>): CuratedCategory? =
        rules.entries.firstOrNull { (_, words) -> words.any { text.contains(it) } }?.key

    // VOD categories are checked in priority order, independent of the rule map's order.
    private fun matchVod(text: String): CuratedCategory? = listOf(
        CuratedCategory.KIDS, CuratedCategory.HORROR, CuratedCategory.THRILLER, CuratedCategory.COMEDY,
        CuratedCategory.ROMANCE, CuratedCategory.ACTION, CuratedCategory.DOCUMENTARY, CuratedCategory.DRAMA
    ).firstOrNull { category -> vodRules.getValue(category).any { text.contains(it) } }

    /**
     * FHD is tested first, so "fhd" is not caught by the HD words. 2160, 4k and uhd also map to
     * FHD.
     */
    private fun quality(text: String): StreamQuality = when {
        listOf("2160", "4k", "uhd", "fhd", "full hd", "1080").any(text::contains) -> StreamQuality.FHD
        listOf(" hd", "hd ", "720").any(text::contains) -> StreamQuality.HD
        else -> StreamQuality.SD
    }

    private fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT)
        .replace("[\\[\\]{}()_|:;,/\\\\-]+".toRegex(), " ")
        .replace("\\s+".toRegex(), " ").trim()
}
