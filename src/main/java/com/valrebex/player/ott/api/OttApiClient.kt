package com.valrebex.player.ott.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The JSON conventions of the OTT API: snake_case field names and ISO 8601 dates. RestClient
 * extends this Gson with the app's own deserializers.
 */
object OttApiClient {
    /**
     * A single X reads an ISO 8601 zone such as Z or +02.
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"

    /**
     * Field names map to snake_case, so createdAt reads the JSON key created_at.
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat(DATE_FORMAT)
        .create()
}
