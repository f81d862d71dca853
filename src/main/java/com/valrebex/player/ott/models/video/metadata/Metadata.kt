/*
 * Gson-bound descriptive data of a video. Every constructor parameter has a default, so keys
 * absent from the JSON keep those defaults. Cast, crew, genre and tag entries implement
 * SearchableMetadata, each with a fixed queryKey and its name as queryValue, so they can be
 * handled alike as search terms.
 */
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * The descriptive data of a video or collection. JSON:
 * `{"cast": [{"name", "character"}], "crew": [{"name", "role"}], "release_dates": [{"date", "location"}],
 * "ratings": [{"rating", "location", "system"}], "genres": [{"id", "name", "keyword"}], "tags": ["name" | {"name"}],
 * "series": {"id", "name"}, "season": {"number", "episode_number"}, "parent_name": "…"}`; every key may be absent.
 */
data class Metadata(
    @SerializedName("cast") val castMembers: List<CastMember>? = null,
    @SerializedName("crew") val crewMembers: List<CrewMember>? = null,
    @SerializedName("release_dates") val releaseDates: List<@JvmWildcard ReleaseDate>? = null,
    @SerializedName("ratings") val ratings: List<Rating>? = null,
    @SerializedName("genres") val genres: List<Genre>? = null,
    @SerializedName("tags") val tags: List<Tag>? = null,
    @SerializedName("series") val series: Series? = null,
    @SerializedName("season") val season: Season? = null,
    @SerializedName("parent_name") val parentName: String? = null
) {
    /**
     * Alias of castMembers; null when the JSON has no cast key.
     */
    val cast: List<CastMember>?
        get() = castMembers

    /**
     * Alias of crewMembers; null when the JSON has no crew key.
     */
    val crew: List<CrewMember>?
        get() = crewMembers

    /** The title that analytics reports for the collection a video belongs to. */
    val analyticsParentName: String?
        get() = series?.name ?: parentName
}

/**
 * Searched under "cast" by the actor's name; character is not part of the query.
 */
data class CastMember(
    @SerializedName("character") val character: String = "",
    @SerializedName("name") val name: String = ""
) : SearchableMetadata {
    override val queryKey: String get() = "cast"
    override val queryValue: String get() = name
}

/**
 * Searched under "crew" by name; role is left out of the query.
 */
data class CrewMember(
    @SerializedName("name") val name: String = "",
    @SerializedName("role") val role: String = ""
) : SearchableMetadata {
    override val queryKey: String get() = "crew"
    override val queryValue: String get() = name
}

/**
 * Searched under "genre" by name, not by keyword or id; id stays 0 when absent.
 */
data class Genre(
    @SerializedName("name") val name: String = "",
    @SerializedName("keyword") val keyword: String = "",
    @SerializedName("id") val id: Long = 0
) : SearchableMetadata {
    override val queryKey: String get() = "genre"
    override val queryValue: String get() = name
}

/**
 * Searched under "tag" by its name, which defaults to an empty string.
 */
data class Tag(@SerializedName("name") val name: String = "") : SearchableMetadata {
    override val queryKey: String get() = "tag"
    override val queryValue: String get() = name
}

/**
 * Only rating defaults to an empty string; location and system stay null when absent.
 */
data class Rating(
    @SerializedName("location") val location: String? = null,
    @SerializedName("rating") val rating: String = "",
    @SerializedName("system") val system: String? = null
)

/**
 * Both date and location stay null when their keys are absent.
 */
data class ReleaseDate(
    @SerializedName("date") val date: Date? = null,
    @SerializedName("location") val location: String? = null
)

/**
 * analyticsParentName uses name when it is set, before parentName.
 */
data class Series(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("name") val name: String? = null
)

/**
 * Both numbers are nullable, so a missing episode number is null, not 0.
 */
data class Season(
    @SerializedName("number") val number: Int? = null,
    @SerializedName("episode_number") val episodeNumber: Int? = null
)
