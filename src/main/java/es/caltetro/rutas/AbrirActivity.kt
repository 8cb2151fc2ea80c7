/*
 * Reads a GPX or KML file handed to the app through a view or share intent and opens it as a link
 * in WebActivity. onCreate resolves the Uri, and leer makes one pass over the XML with a pull
 * parser to build a Track. enlace then packs that Track into a link whose fragment holds the
 * simplified line, the name and a JSON summary. Each point is a four-slot DoubleArray of latitude,
 * longitude, altitude and epoch milliseconds, where NaN marks a missing slot. Any failure while
 * reading ends in the same toast, and the activity finishes right after either outcome.
 */
package es.caltetro.rutas

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import java.io.InputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Receptor "Abrir con…" para archivos .gpx / .kml.
 *
 * Lee el recorrido del archivo local, lo codifica en un enlace con el fragmento
 * #t3=<linea>!<nombre>!<meta> y lo abre en WebActivity.
 *   linea = polilínea (Poli), nombre = hasta 80 caracteres,
 *   meta = json {a: alt 0/1, g: grab 0/1, km, tm, w[]}, todo codificado para URL.
 */
class AbrirActivity : Activity() {

    /**
     * The name is mutable so that a later name tag can replace the "Punto" default; ele, time and
     * desc are filled only while this waypoint is leer's curWp.
     */
    private class Waypoint(var name: String, val lat: Double, val lon: Double) {
        var ele: Double? = null
        var time: Long? = null
        var desc: String = ""
    }

    /**
     * pts holds either trkpt and KML points or, as a fallback, rtept points; grab comes from the
     * gpx creator attribute.
     */
    private class Track(
        val nombre: String,
        val pts: List<DoubleArray>,
        val wps: List<Waypoint>,
        val grab: Boolean,
    )

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        /**
         * A share intent carries the file in EXTRA_STREAM, while every other action, including a
         * plain view, reads it from data.
         */
        val uri = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> intent?.data
        }
        var link: String? = null
        /**
         * Any exception from opening or parsing leaves link null, so the user sees the toast
         * instead of a crash.
         */
        if (uri != null) try {
            contentResolver.openInputStream(uri)?.use { link = enlace(leer(it)) }
        } catch (_: Exception) {}

        if (link == null) {
            Toast.makeText(this, "No he encontrado ningún recorrido en ese archivo (solo GPX o KML)",
                Toast.LENGTH_LONG).show()
        } else {
            // setClass makes the intent explicit, and NEW_TASK together with CLEAR_TASK starts
            // WebActivity in a fresh task with nothing under it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(this, WebActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }

    /**
     * Only the first 19 characters are parsed, as UTC. Fractional seconds and any zone suffix are
     * dropped, so a "+02:00" offset is ignored. Text that can't be parsed gives null.
     */
    private fun hora(s: String): Long? = try {
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.parse(s.trim().take(19))?.time
    } catch (_: Exception) { null }

    private fun leer(inp: InputStream): Track {
        val f = XmlPullParserFactory.newInstance()
        f.isNamespaceAware = false
        val p = f.newPullParser()
        p.setInput(inp, null)

        val tracks = ArrayList<DoubleArray>()  // recorrido trazado (primario)
        val rtepts = ArrayList<DoubleArray>()  // ruta planificada (respaldo)
        val wpts = ArrayList<Waypoint>()
        var nombre = ""
        var grab = false
        var curWp: Waypoint? = null            // waypoint en construcción (anclar datos a él)
        var curPt: DoubleArray? = null         // trkpt/rtept en construcción (ele/time a mitad)
        var inCoords = false
        var inLine = false                     // dentro de un LineString de KML
        var inTrk = false                      // dentro de un trk o un rte

        var ev = p.eventType
        while (ev != XmlPullParser.END_DOCUMENT) {
            // p.name is null for text events, so tag is null there.
            val tag = p.name?.substringAfter(':')?.lowercase()
            if (ev == XmlPullParser.START_TAG) when (tag) {
                "gpx" -> grab = (p.getAttributeValue(null, "creator") ?: "").contains("Los de las Claras")
                "trk", "rte" -> inTrk = true
                "name" -> {
                    // nextText consumes the element up to its end tag, so the next p.next()
                    // already moves past it.
                    if (curWp != null) {
                        val t = p.nextText().trim()
                        if (t.isNotEmpty()) curWp.name = t.take(80)
                    } else if (nombre.isEmpty() || inTrk) {
                        val t = p.nextText().trim()
                        // el nombre de un trk/rte manda mientras aún no haya puntos trazados
                        if (t.isNotEmpty() && (nombre.isEmpty() || inTrk && tracks.isEmpty())) nombre = t
                    }
                }
                "trkpt", "rtept" -> {
                    // A point whose lat or lon is missing or not numeric is skipped, and any ele
                    // or time inside it is not attached to a point.
                    val la = p.getAttributeValue(null, "lat")?.toDoubleOrNull()
                    val lo = p.getAttributeValue(null, "lon")?.toDoubleOrNull()
                    if (la != null && lo != null) {
                        val pt = doubleArrayOf(la, lo, Double.NaN, Double.NaN)  // alt NaN, tiempo NaN
                        curPt = pt
                        if (tag == "trkpt") tracks.add(pt) else rtepts.add(pt)
                    }
                }
                "wpt" -> {
                    val la = p.getAttributeValue(null, "lat")?.toDoubleOrNull()
                    val lo = p.getAttributeValue(null, "lon")?.toDoubleOrNull()
                    if (la != null && lo != null) {
                        val w = Waypoint("Punto", la, lo)
                        curWp = w; wpts.add(w)
                    }
                }
                "ele" -> {
                    // The point is checked first, so ele only goes to a waypoint when no point is
                    // open; an ele outside both is dropped.
                    val v = p.nextText().trim().toDoubleOrNull()
                    if (v != null) when {
                        curPt != null -> curPt[2] = v
                        curWp != null -> curWp.ele = v
                    }
                }
                "time" -> {
                    val t = hora(p.nextText())
                    if (t != null) when {
                        // The time is stored in the array as a Double of epoch milliseconds; a
                        // time outside any point or waypoint, such as one in metadata, is ignored.
                        curPt != null -> curPt[3] = t.toDouble()
                        curWp != null -> curWp.time = t
                    }
                }
                "desc", "cmt" -> {
                    if (curWp != null) {
                        val t = p.nextText().trim()
                        // Only the first non-empty desc or cmt is kept, capped at 1000 characters.
                        if (t.isNotEmpty() && curWp.desc.isEmpty())
                            curWp.desc = t.take(1000)
                    }
                }
                "coordinates" -> inCoords = inLine   // solo cuentan las coordenadas de un LineString
                "linestring" -> inLine = true
            }
            else if (ev == XmlPullParser.END_TAG) when (tag) {
                "wpt" -> { curWp = null }
                "trkpt", "rtept" -> { curPt = null }
                "coordinates" -> inCoords = false
                "linestring" -> inLine = false
                "trk", "rte" -> inTrk = false
            }
            else if (ev == XmlPullParser.TEXT && inCoords) {
                // KML: "lon,lat[,alt]" separados por espacios
                for (tpl in p.text.trim().split(Regex("\\s+"))) {
                    // Tuples with fewer than two parts or with non-numeric lon or lat are skipped.
                    val c = tpl.split(",")
                    if (c.size >= 2) {
                        c[0].toDoubleOrNull()?.let { lon ->
                            c[1].toDoubleOrNull()?.let { lat ->
                                val alt = c.getOrNull(2)?.toDoubleOrNull()?.takeIf { it != 0.0 } ?: Double.NaN
                                // Because a zero altitude became NaN above, such points make
                                // enlace's altitude flag 0.
                                tracks.add(doubleArrayOf(lat, lon, alt, Double.NaN))
                            }
                        }
                    }
                }
            }
            ev = p.next()
        }
        // Track points are used when there are at least two; otherwise the route points are used
        // even if there are fewer. For example, 1 trkpt and 50 rtepts yields the route.
        return Track(nombre.ifEmpty { "Track" },
            if (tracks.size >= 2) tracks else rtepts, wpts, grab)
    }

    /** Metros en línea recta (haversine) entre dos puntos (lat,lon,...). */
    private fun dist(a: DoubleArray, b: DoubleArray): Double {
        // The Earth's diameter, twice its radius, so diametro * asin(sqrt(h)) is the haversine
        // 2r * asin(sqrt(h)).
        val diametro = 12742000.0
        // Degrees are converted to radians.
        val dLat = (b[0] - a[0]) * (Math.PI / 180); val dLon = (b[1] - a[1]) * (Math.PI / 180)
        val h = sin(dLat / 2).let { it * it } + cos(a[0] * (Math.PI / 180)) * cos(b[0] * (Math.PI / 180)) *
            sin(dLon / 2).let { it * it }
        // The min keeps rounding from pushing sqrt(h) just above 1, which would make asin return
        // NaN.
        return diametro * asin(min(1.0, sqrt(h)))
    }

    /**
     * A null result makes onCreate show the toast.
     */
    private fun enlace(t: Track): String? {
        if (t.pts.size < 2) return null
        // Only the encoded line uses the simplified points; distance, the altitude flag and times
        // use every point.
        val simp = simplificar(t.pts, 6.0)
        // a is 1 only when every point has an altitude; one missing value makes it 0.
        val a = if (t.pts.all { !it[2].isNaN() }) 1 else 0

        // Distancia total, sin contar saltos de 2 km o más entre puntos seguidos.
        var km = 0.0
        // For example, steps of 500, 2500 and 700 m add up to 1200 m.
        for (i in 1 until t.pts.size) { val dd = dist(t.pts[i - 1], t.pts[i]); if (dd < 2000) km += dd }
        // km keeps one decimal: 12345 m gives round(123.45) = 123, which becomes 12.3.
        val meta = JSONObject().put("a", a).put("g", if (t.grab) 1 else 0)
            .put("km", Math.round(km / 100) / 10.0)

        // Tiempo total en movimiento si hay tiempos reales (campo 'tm').
        val conT = t.pts.filter { !it[3].isNaN() }
        // At least two timed points are needed. Untimed points are skipped, so one interval may
        // span them.
        if (conT.size > 1) {
            var sec = 0.0
            for (i in 1 until conT.size) {
                val dt = (conT[i][3] - conT[i - 1][3]) / 1000.0
                // For example, 5 m in 10 s is 0.5 m/s and counts as moving, while 2 m in 10 s is
                // 0.2 m/s and does not. tm stores the first and last timestamps as a and b, and
                // the moving seconds as m.
                if (dt > 0 && dt <= 60) {          // salta pausas >1min y huecos corruptos
                    val seg = dist(conT[i - 1], conT[i])
                    if (seg / dt > 0.28) sec += dt  // >~1 km/h = en movimiento (filtra ruido de paradas)
                }
            }
            meta.put("tm", JSONObject().put("a", conT.first()[3].toLong())
                .put("b", conT.last()[3].toLong()).put("m", sec.roundToInt()))
        }

        if (t.wps.isNotEmpty()) {
            val w = JSONArray()
            for (x in t.wps) {
                // Each entry is name, lat, lon, ele, desc, time. Coordinates are rounded to five
                // decimals and ele to a whole number, with JSONObject.NULL for missing values.
                w.put(JSONArray().put(x.name).put(Math.round(x.lat * 1e5) / 1e5)
                    .put(Math.round(x.lon * 1e5) / 1e5)
                    .put(x.ele?.let { Math.round(it) } ?: JSONObject.NULL)
                    .put(x.desc).put(x.time ?: JSONObject.NULL))
            }
            meta.put("w", w)
        }
        // g is the current time in milliseconds, so links made in different milliseconds differ.
        val g = System.currentTimeMillis()
        // The three parts are joined by '!'. enlaceE turns any '!' inside a part into %21, so a
        // name can't split the fragment.
        return "https://rutas.example/rutas/?g=" + g + "#t3=" +
            enlaceE(Poli.polilinea3(simp)) + "!" + enlaceE(t.nombre.take(80)) + "!" + enlaceE(meta.toString())
    }

    /** Codifica para URL en UTF-8, con los espacios como %20. */
    private fun enlaceE(s: String): String {
        // URLEncoder writes spaces as '+'. A literal '+' has already become %2B, so only spaces
        // are affected by the replace.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }

    private fun simplificar(p: List<DoubleArray>, tol: Double) = Poli.simplificar(p, tol)

    private fun polilinea(p: List<DoubleArray>) = Poli.polilinea(p)

}
