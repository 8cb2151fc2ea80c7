/*
 * Keeps saved points as a single JSON array in puntos.json under filesDir, rewritten or deleted
 * whole.
 */
package es.caltetro.rutas

import android.content.Context
import org.json.JSONArray
import java.io.File

/** Puntos guardados localmente en puntos.json. */
object Puntos {
    private fun puntosFile(c: Context) = File(c.filesDir, "puntos.json")
    /**
     * A missing or unreadable file yields an empty array.
     */
    fun leer(c: Context): JSONArray = try { JSONArray(puntosFile(c).readText()) } catch (e: Exception) { JSONArray() }
    fun poner(c: Context, a: JSONArray) { puntosFile(c).writeText(a.toString()) }
    fun borrar(c: Context) { puntosFile(c).delete() }
}
