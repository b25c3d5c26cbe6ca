/*
 * Lists curated categories, each carrying a Spanish label string; the declaration order fixes each
 * entry's ordinal and its position in values().
 */
package com.velvilia.player.data

enum class CuratedCategory(val label: String) {
    ALL("Todos"),
    NATIONAL("Nacionales"),
    SPORTS("Deportes"),
    KIDS("Infantiles"),
    NEWS("Noticias"),
    CINEMA("Entretenimiento / Cine"),
    MUSIC("Música"),
    DOCUMENTARY("Documentales"),
    INTERNATIONAL("Internacionales"),
    ADULT("Adultos"),
    OTHER("Otros"),
    ACTION("Acción"),
    COMEDY("Comedia"),
    DRAMA("Drama"),
    ROMANCE("Romance"),
    THRILLER("Suspenso"),
    HORROR("Terror"),
}
