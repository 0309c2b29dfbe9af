/*
 * Reads and writes one integer counter in a private SharedPreferences file; the counter is 0 until
 * it is first written.
 */
package com.evbenia.meshenginelib.telinkbase

import android.content.Context

/** Small engine counters kept in the engine's own SharedPreferences file. */
object SharedPreferenceHelper {
    private const val FILE = "mesh_engine"
    private const val KEY_MESH_CORE_INIT_COUNT = "mesh_core_init_count"

    fun getMeshCoreInitCount(context: Context): Int =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getInt(KEY_MESH_CORE_INIT_COUNT, 0)

    /**
     * apply() updates the in-memory preferences at once and writes the file in the background.
     */
    fun setMeshCoreInitCount(context: Context, count: Int) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putInt(KEY_MESH_CORE_INIT_COUNT, count).apply()
}
