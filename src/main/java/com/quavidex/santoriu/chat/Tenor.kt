/*
 * Searches GIFs through Tenor's v2 HTTP API and turns the JSON reply into Gif items. Both public
 * calls build a request URL and pass it to fetch, which runs the blocking call on the IO
 * dispatcher and turns any failure into an empty list.
 */
package com.quavidex.santoriu.chat

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/** Tenor GIF search via the Tenor v2 API. */
object Tenor {
    /**
     * One shared client; a call gives up after 15 seconds connecting or 20 seconds waiting for
     * data.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Tenor API key and client identifier sent with every request.
    private const val KEY = "YOUR_TENOR_API_KEY"
    private const val CLIENT = "YOUR_TENOR_CLIENT_KEY"

    suspend fun trending(): List<Gif> = fetch(
        "https://tenor.googleapis.com/v2/featured?key=$KEY&client_key=$CLIENT" +
            "&limit=30&media_filter=tinygif,gif&contentfilter=high"
    )

    suspend fun search(query: String): List<Gif> {
        // A blank query, such as "  ", returns the featured list instead.
        if (query.isBlank()) return trending()
        // Form-style encoding, so "cat memes" becomes "cat+memes".
        val q = URLEncoder.encode(query.trim(), "UTF-8")
        return fetch(
            "https://tenor.googleapis.com/v2/search?q=$q&key=$KEY&client_key=$CLIENT" +
                "&limit=30&media_filter=tinygif,gif&contentfilter=high"
        )
    }

    private suspend fun fetch(url: String): List<Gif> = withContext(Dispatchers.IO) {
        // Network errors, bad JSON and non-2xx responses all yield an empty list, so callers never
        // see an exception.
        runCatching {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                val body = resp.body?.string() ?: return@withContext emptyList()
                if (!resp.isSuccessful) return@withContext emptyList()
                val results = JSONObject(body).optJSONArray("results") ?: return@withContext emptyList()
                buildList {
                    for (i in 0 until results.length()) {
                        val obj = results.optJSONObject(i) ?: continue
                        val formats = obj.optJSONObject("media_formats") ?: continue
                        val full = formats.optJSONObject("gif")?.optString("url")
                        // The preview falls back to the full gif URL when tinygif is absent;
                        // entries without a full URL are dropped.
                        val tiny = formats.optJSONObject("tinygif")?.optString("url") ?: full
                        if (!full.isNullOrBlank()) add(Gif(previewUrl = tiny, sendUrl = full))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }
}
