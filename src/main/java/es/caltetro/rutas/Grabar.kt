package es.caltetro.rutas

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/**
 * Guarda el recorrido grabado como .gpx en la carpeta pública Descargas/Andariega
 * (vía [guardarEnAndariega]).
 *
 * @return Pair<etiqueta, Uri?> o null si había menos de 2 puntos o falló el guardado.
 */
fun guardarGpx(c: Context, pts: List<DoubleArray>, nombre: String, wps: JSONArray = JSONArray()): Pair<String, Uri?>? {
    // A track needs at least two points; with fewer, nothing is written and null is returned.
    if (pts.size < 2) return null
    // Los waypoints salen como <wpt>.
    val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    val sb = StringBuilder()
    sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append("\n")
        .append("""<gpx version="1.1" creator="Los de las Claras" xmlns="http://www.topografix.com/GPX/1/1">""").append("\n")
    // Each waypoint is an array: 0 name, 1 lat, 2 lon, 3 elevation, 6 description. Entries that
    // are not arrays are skipped.
    for (i in 0 until wps.length()) {
        val w = wps.optJSONArray(i) ?: continue
        sb.append("""<wpt lat="${w.optDouble(1)}" lon="${w.optDouble(2)}">""")
        // Elevation is rounded to a whole number, e.g. 612.6 becomes 613; null or NaN omits <ele>.
        if (!w.isNull(3) && !w.optDouble(3).isNaN()) sb.append("<ele>${Math.round(w.optDouble(3))}</ele>")
        sb.append("<name>${escaparXml(w.optString(0, "Punto"))}</name>")
        val d = w.optString(6, "")
        if (d.isNotEmpty()) sb.append("<desc>${escaparXml(d)}</desc>")
        sb.append("</wpt>").append("\n")
    }
    sb.append("""<trk><name>${escaparXml(nombre)}</name><trkseg>""").append("\n")
    for (p in pts) {
        // p is [lat, lon, elevation, epoch millis]; NaN elevation omits <ele>, and a time of zero
        // or less omits <time>.
        sb.append("""<trkpt lat="${p[0]}" lon="${p[1]}">""")
        if (!p[2].isNaN()) sb.append("<ele>${Math.round(p[2])}</ele>")
        if (p[3] > 0) sb.append("<time>${f.format(Date(p[3].toLong()))}</time>")
        sb.append("</trkpt>").append("\n")
    }
    sb.append("</trkseg></trk>").append("\n").append("</gpx>").append("\n")
    // El nombre del paseo, limpio, pasa a ser el del archivo; si queda vacío, el genérico.
    var arch = nombre.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim().replace(Regex("\\s+"), "-")
    if (arch.isEmpty()) arch = "recorrido"
    arch += ".gpx"
    return guardarEnAndariega(c, arch, sb.toString())
}

/** Escapa & < > " para meter texto arbitrario en el XML del GPX (nombre, descripción del waypoint). */
private fun escaparXml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Guarda un .gpx (o .kml: Google Earth) en la carpeta pública Descargas/Andariega. */
fun guardarEnAndariega(c: Context, arch: String, txt: String): Pair<String, Uri?>? {
    val mime = if (arch.endsWith(".kml", true)) "application/vnd.google-earth.kml+xml" else "application/gpx+xml"
    return try {
        // Before Android 10 the file goes to the app's own external Downloads directory; the label
        // is its absolute path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Android 9 o inferior: escritura directa
            val f = File(c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), arch)
            f.writeText(txt)
            return Pair(f.absolutePath, FileProvider.getUriForFile(c, "es.caltetro.rutas.fileprovider", f))
        }
        val cv = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, arch)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "Download/Andariega")
        }
        // A null insert returns null, and any exception also yields null.
        val uri = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
        // Kotlin's toByteArray defaults to UTF-8, matching the XML declaration.
        c.contentResolver.openOutputStream(uri)?.use { it.write(txt.toByteArray()) }
        Pair("Descargas › Andariega › $arch", uri)
    } catch (e: Exception) { null }
}
