/*
 * Stores a few app flags and a monthly coloring-page counter in one preferences DataStore. The
 * flags are exposed as flows that read false until set. The counter is read once with first() and
 * bumped inside an edit, and both compare the stored month string with the current one, so a new
 * month counts from zero.
 */
package io.evtetia.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.YearMonth
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every Prefs instance reads and writes the same store.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "crayon_prefs")

/** Non-sensitive preferences. */
class Prefs(private val context: Context) {

    private val onboardingDone = booleanPreferencesKey("onboarding_done")
    private val premiumCached = booleanPreferencesKey("premium_cached")
    private val coloringMonth = stringPreferencesKey("coloring_month")
    private val coloringCount = intPreferencesKey("coloring_count")

    val onboardingDoneFlow: Flow<Boolean> = context.dataStore.data.map { it[onboardingDone] ?: false }
    val premiumCachedFlow: Flow<Boolean> = context.dataStore.data.map { it[premiumCached] ?: false }

    suspend fun setOnboardingDone(): Preferences =
        context.dataStore.edit { it[onboardingDone] = true }

    suspend fun setPremiumCached(value: Boolean): Preferences =
        context.dataStore.edit { it[premiumCached] = value }

    // Coloring-page quota. Stores the month (YearMonth) and a count; the count resets when the
    // month changes.
    suspend fun coloringUsedThisMonth(): Int {
        val p = context.dataStore.data.first()
        val month = YearMonth.now().toString()
        // A count stored under an earlier month reads as 0 here but stays on disk until the next
        // record call overwrites it.
        return if (p[coloringMonth] == month) p[coloringCount] ?: 0 else 0
    }

    suspend fun recordColoringPage() {
        val month = YearMonth.now().toString()
        // Doing the month check and the increment inside one edit makes them one
        // read-modify-write, so concurrent calls don't lose a count.
        context.dataStore.edit { p ->
            val used = if (p[coloringMonth] == month) p[coloringCount] ?: 0 else 0
            // Overwriting the month restarts the count at 1 after a month change.
            p[coloringMonth] = month
            p[coloringCount] = used + 1
        }
    }
}
