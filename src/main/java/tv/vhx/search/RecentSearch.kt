package tv.vhx.search

import android.content.Context
import org.json.JSONArray

/**
 * The user's recent search queries, most recent first, kept in shared preferences.
 */
object RecentSearch {
    private const val PREFERENCES_NAME = "tv.vhx.search.RecentSearch"
    private const val RECENT_SEARCHES_KEY = "recent_searches"
    private const val MAX_RECENT_SEARCHES = 10

    fun getRecentSearches(context: Context): List<String> {
        val json = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(RECENT_SEARCHES_KEY, null)
            ?: return emptyList()
        // The list is stored as one JSON array string.
        return JSONArray(json).let { array -> (0 until array.length()).map { array.getString(it) } }
    }

    /**
     * Puts [query] first. True when it was not among the recent searches yet; a known query only
     * moves to the top.
     */
    fun addRecentSearch(context: Context, query: String): Boolean {
        val recentSearches = getRecentSearches(context)
        val isNew = query !in recentSearches
        // Example: ["b","a"] plus "a" gives ["a","b"] and returns false. At most 10 are kept, so
        // the oldest falls off. Saved lists hold no duplicates, so removing one match is enough.
        save(context, (listOf(query) + (recentSearches - query)).take(MAX_RECENT_SEARCHES))
        return isNew
    }

    fun clearRecentSearch(context: Context, text: String) {
        save(context, getRecentSearches(context) - text)
    }

    private fun save(context: Context, recentSearches: List<String>) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(RECENT_SEARCHES_KEY, JSONArray(recentSearches).toString())
            .apply()
    }
}
