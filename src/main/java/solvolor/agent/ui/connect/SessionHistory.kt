/*
 * Keeps two lists of session entries, a recent history and favorites, as Gson JSON under two keys
 * in a private SharedPreferences file. Every public method reads the whole list fresh, edits a
 * mutable copy and writes it back, so nothing is cached between calls. Entries are matched by
 * code. History is kept newest first and capped in length, while favorites keep the order they
 * were added in.
 */
package solvolor.agent.ui.connect

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SessionHistory(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("session_history", Context.MODE_PRIVATE)
    private val gson   = Gson()

    private val historyKey   = "sessions"
    private val favoritesKey = "favorites"

    companion object {
        /**
         * Upper bound on history length; add drops the oldest entries beyond it.
         */
        private const val MAX_HISTORY = 15
    }

    // ── History ────────────────────────────────────────────────────

    fun getHistory(): List<SessionEntry> {
        // A missing key returns an empty list without parsing anything.
        val json = prefs.getString(historyKey, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SessionEntry>>() {}.type
            // Stored JSON "null" makes fromJson return null, so the !! throws and the catch turns
            // it, like malformed JSON, into an empty list.
            gson.fromJson<List<SessionEntry>>(json, type)!!
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Moves the entry to the front with a fresh timestamp and replaces any older entry with the
     * same code. For example, history [A, B] followed by add(B) gives [B, A]. With 15 entries,
     * adding a new code drops the last one.
     */
    fun add(entry: SessionEntry) {
        val list = getHistory().toMutableList()
        // Убираем дубликат по коду
        list.removeAll { it.code == entry.code }
        // Добавляем в начало
        list.add(0, entry.copy(timestamp = System.currentTimeMillis()))
        // Обрезаем до MAX_HISTORY
        while (list.size > MAX_HISTORY) list.removeLast()
        saveHistory(list)
    }

    fun remove(code: String) {
        val list = getHistory().toMutableList()
        list.removeAll { it.code == code }
        saveHistory(list)
    }

    // ── Favorites ──────────────────────────────────────────────────

    fun getFavorites(): List<SessionEntry> {
        val json = prefs.getString(favoritesKey, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SessionEntry>>() {}.type
            gson.fromJson<List<SessionEntry>>(json, type)!!
        } catch (e: Exception) { emptyList() }
    }

    fun isFavorite(code: String): Boolean = getFavorites().any { it.code == code }

    /**
     * Returns the new starred state. Unstarring removes every favorite with this code. Starring
     * copies the password and name from the history entry when one exists, and uses empty strings
     * otherwise.
     */
    fun toggleFavorite(code: String): Boolean {
        val favs = getFavorites().toMutableList()
        val existing = favs.find { it.code == code }
        return if (existing != null) {
            favs.removeAll { it.code == code }
            saveFavorites(favs)
            false
        } else {
            // Добавляем в избранное — данные берём из истории если есть
            val hist = getHistory().find { it.code == code }
            favs.add(SessionEntry(code, hist?.password ?: "", hist?.name ?: ""))
            saveFavorites(favs)
            true
        }
    }

    /**
     * Replaces any favorite with the same code and appends the entry at the end, so a re-added
     * favorite moves to the end.
     */
    fun addToFavorites(entry: SessionEntry) {
        val favs = getFavorites().toMutableList()
        favs.removeAll { it.code == entry.code }
        favs.add(entry)
        saveFavorites(favs)
    }

    fun removeFromFavorites(code: String) {
        val favs = getFavorites().toMutableList()
        favs.removeAll { it.code == code }
        saveFavorites(favs)
    }

    /**
     * Renames the entry in each list on its own. A list that lacks the code is left unsaved.
     */
    fun updateName(code: String, name: String) {
        val hist = getHistory().toMutableList()
        val idx  = hist.indexOfFirst { it.code == code }
        if (idx >= 0) {
            hist[idx] = hist[idx].copy(name = name)
            saveHistory(hist)
        }
        val favs = getFavorites().toMutableList()
        val fidx = favs.indexOfFirst { it.code == code }
        if (fidx >= 0) {
            favs[fidx] = favs[fidx].copy(name = name)
            saveFavorites(favs)
        }
    }

    // ── Internal ───────────────────────────────────────────────────

    private fun saveHistory(list: List<SessionEntry>) {
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next read already sees the new list.
        prefs.edit().putString(historyKey, gson.toJson(list)).apply()
    }

    private fun saveFavorites(list: List<SessionEntry>) {
        prefs.edit().putString(favoritesKey, gson.toJson(list)).apply()
    }
}
