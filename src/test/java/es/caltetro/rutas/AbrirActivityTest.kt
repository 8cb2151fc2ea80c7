/*
 * Checks, under Robolectric, that AbrirActivity turns a GPX or KML file into a WebActivity launch
 * that carries the route in its URI fragment, and that it refuses files with no line to draw. Each
 * test writes text to a cache file and sends a VIEW or SEND intent to the activity through abrir.
 * It then inspects the launch the activity leaves behind, and the activity must be finishing
 * whether or not it opened the web.
 */
package es.caltetro.rutas

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class AbrirActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun archivo(nombre: String, txt: String): Uri =
        Uri.fromFile(File(app.cacheDir, nombre).apply { writeText(txt) })

    /** Abre el intent en AbrirActivity; devuelve nombre y meta del enlace #t3=, o null si no abrió la web. */
    private fun abrir(i: Intent): Pair<String, JSONObject>? {
        val a = Robolectric.buildActivity(AbrirActivity::class.java, i).setup().get()
        assertTrue(a.isFinishing)
        // No started activity means the file was refused; the caller then checks the toast.
        val web = shadowOf(a).nextStartedActivity ?: return null
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The still-encoded fragment is split on "!" and each part is then decoded, giving a
        // non-empty first part, the name and a JSON object of metadata.
        val f = web.data!!.encodedFragment!!.removePrefix("t3=").split("!").map { URLDecoder.decode(it, "UTF-8") }
        assertTrue(f[0].isNotEmpty())
        return f[1] to JSONObject(f[2])
    }

    private val gpx = """<?xml version="1.0"?>
        <gpx version="1.1" creator="Los de las Claras" xmlns="http://www.topografix.com/GPX/1/1">
        <wpt lat="40.0005" lon="-3.0"><ele>612.6</ele><name>Fuente</name><desc>agua</desc></wpt>
        <wpt lat="40.002" lon="-3.0"><name>Cima</name></wpt>
        <trk><name>Al río</name><trkseg>
        <trkpt lat="40.0" lon="-3.0"><ele>600</ele><time>2026-05-01T10:00:00Z</time></trkpt>
        <trkpt lat="40.001" lon="-3.0"><ele>610</ele><time>2026-05-01T10:01:00Z</time></trkpt>
        <trkpt lat="40.002" lon="-3.0"><ele>620</ele><time>2026-05-01T10:30:00Z</time></trkpt>
        </trkseg></trk></gpx>"""

    @Test fun unGpxAbiertoOCompartidoAbreLaWebConSuRecorrido() {
        val u = archivo("paseo.gpx", gpx)
        for (i in listOf(Intent(Intent.ACTION_VIEW, u),
                         Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, u))) {
            val (nombre, m) = abrir(i)!!
            assertEquals("Al río", nombre)
            // The track points span 0.002 degrees of latitude, about 222 m, which must come out as
            // exactly 0.2 km.
            assertEquals(1, m.getInt("a")); assertEquals(1, m.getInt("g")); assertEquals(0.2, m.getDouble("km"), 0.0)
            // Solo el primer minuto es en movimiento: el hueco de 29 min no cuenta.
            val tm = m.getJSONObject("tm")
            // a and b are the first and last point times in epoch milliseconds, 1,800,000 ms (30
            // min) apart, while m counts only 60 seconds.
            assertEquals(1777629600000L, tm.getLong("a")); assertEquals(1777631400000L, tm.getLong("b"))
            assertEquals(60, tm.getInt("m"))
            // Each waypoint becomes [name, lat, lon, ele, desc, null]: 612.6 is rounded to 613, a
            // missing ele gives null and a missing desc an empty string.
            assertEquals("""[["Fuente",40.0005,-3,613,"agua",null],["Cima",40.002,-3,null,"",null]]""",
                m.getJSONArray("w").toString())
        }
    }

    @Test fun kmlYRutaSinTrack() {
        val kml = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document><name>Sierra</name><Placemark>
            <LineString><coordinates>-3.0,40.0,0 -3.0,40.01,0</coordinates></LineString></Placemark></Document></kml>"""
        // KML coordinates are lon,lat,ele, so this is a 0.01 degree step north, about 1.11 km,
        // expected as 1.1, and the name comes from the Document.
        val (nombre, m) = abrir(Intent(Intent.ACTION_VIEW, archivo("s.kml", kml)))!!
        assertEquals("Sierra", nombre)
        assertEquals(0, m.getInt("a")); assertEquals(0, m.getInt("g")); assertEquals(1.1, m.getDouble("km"), 0.0)
        // A GPX holding only a route of rtept points still opens, named after the route.
        val rte = """<gpx creator="otro"><rte><name>Plan</name><rtept lat="40.0" lon="-3.0"/>
            <rtept lat="40.0" lon="-3.01"/></rte></gpx>"""
        assertEquals("Plan", abrir(Intent(Intent.ACTION_VIEW, archivo("r.gpx", rte)))!!.first)
    }

    @Test fun sinRecorridoAvisaYNoAbreNada() {
        // A waypoint with no track or route, and text that is not XML at all, must end the same
        // way.
        for (txt in listOf("""<gpx><wpt lat="40" lon="-3"/></gpx>""", "esto no es XML")) {
            assertNull(abrir(Intent(Intent.ACTION_VIEW, archivo("nada.gpx", txt))))
            assertEquals("No he encontrado ningún recorrido en ese archivo (solo GPX o KML)",
                ShadowToast.getTextOfLatestToast())
        }
    }
}
