package com.valrebex.player.ott.models.video.metadata

/**
 * A metadata value that videos can be searched by: [queryKey] names the kind ("cast", "crew",
 * "genre", "tag"), [queryValue] the value shown and searched for.
 */
interface SearchableMetadata {
    val queryKey: String
    val queryValue: String
}

/**
 * Holds any key and value pair, e.g. queryKey "genre" with a genre name.
 */
data class SearchableMetadataImpl(
    override val queryKey: String,
    override val queryValue: String
) : SearchableMetadata
