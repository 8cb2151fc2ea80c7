/*
 * Drives GrabarActivity through the JavaScript bridge it registers as "A" and checks what each
 * call leaves in preferences, files, started services, the WebView and the Downloads store.
 * Descargas is registered under the MediaStore authority so that terminar has a provider to insert
 * its GPX into. A registered output stream captures the bytes written.
 */
package es.caltetro.rutas

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class GrabarActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** La parte de Android: las Descargas de MediaStore, que Robolectric no trae. */
    class Descargas : ContentProvider() {
        // Keeps the inserted values in valores and answers with id 1 every time, which is the Uri
        // the test registers its output stream on.
        override fun insert(uri: Uri, v: ContentValues?): Uri { valores = v; return ContentUris.withAppendedId(uri, 1) }
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        companion object { var valores: ContentValues? = null }
    }

    private fun grabadora(i: Intent = Intent()) = Robolectric.buildActivity(GrabarActivity::class.java, i).setup().get()
    /**
     * The activity registered itself under "A", so the bridge object is cast back to
     * GrabarActivity.
     */
    private fun puente(a: GrabarActivity) = shadowOf(a.web).getJavascriptInterface("A") as GrabarActivity

    @Test fun empezarDesdeElEnlaceQueTraeElTrackASeguir() {
        val track = """{"t":[[40.0,-3.0],[40.01,-3.0]]}"""
        val a = grabadora(Intent(Intent.ACTION_VIEW, Uri.parse("https://rutas.example/rutas/grabar")
            .buildUpon().appendQueryParameter("seguir", track).build()))
        assertEquals("file:///android_asset/grabar.html", shadowOf(a.web).lastLoadedUrl)
        // The seguir query parameter is stored verbatim, without parsing.
        assertEquals(track, Grab.prefs(app).getString("seguir", ""))
        puente(a).empezar()
        // empezar passes no action, so the service is started through startForegroundService.
        assertEquals(GrabarService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(Grab.prefs(app).getBoolean("activo", false))
    }

    @Test fun terminarGuardaElGpxConSusPuntosEnDescargas() {
        Robolectric.setupContentProvider(Descargas::class.java, MediaStore.AUTHORITY)
        val gpx = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), gpx)
        // Two fixes; the second has an empty elevation, which fijos reads as NaN.
        Grab.archivo(app).writeText("40.000000,-3.000000,600,1780000000000\n40.001000,-3.000000,,1780000060000\n")
        val a = puente(grabadora())
        // marcar uses the last fix, so the waypoint lands at 40.001, -3.0 with no ele element.
        assertTrue(a.marcar("Fuente", "agua fresca"))
        assertEquals(1, Puntos.leer(app).length())
        // terminar returns the first value given by guardarGpx; here "Al río!" ends up as the file
        // name Al-río.gpx.
        assertEquals("Descargas › Andariega › Al-río.gpx", a.terminar("Al río!"))
        assertEquals("Download/Andariega", Descargas.valores!!.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        val txt = gpx.toString("UTF-8")
        assertTrue(txt.contains("""<wpt lat="40.001" lon="-3.0"><name>Fuente</name><desc>agua fresca</desc></wpt>"""))
        assertEquals(2, Regex("<trkpt ").findAll(txt).count())
        assertEquals(0, Puntos.leer(app).length())
        assertFalse(Grab.prefs(app).getBoolean("activo", true))
        Grab.archivo(app).writeText("40.000000,-3.000000,600,1780000000000\n")
        // With a single fix guardarGpx gives null, so terminar returns an empty string.
        assertEquals("", a.terminar("Corto"))
    }

    @Test fun puntosGuardaLeeYOlvida() {
        assertEquals(0, Puntos.leer(app).length())
        Puntos.poner(app, JSONArray().put(JSONArray().put("Cima")))
        assertEquals("""[["Cima"]]""", Puntos.leer(app).toString())
        Puntos.borrar(app)
        assertEquals(0, Puntos.leer(app).length())
    }

    @Test fun elPuenteLlevaCadaLlamadaASuParte() {
        val a = grabadora()
        val p = puente(a)
        p.enviar("{}", "envio(\u0001EST\u0001)")
        val fin = System.currentTimeMillis() + 20_000
        // The result comes back from Buzon's background thread, so the loop sleeps and idles the
        // main looper until some script has been evaluated, for at most 20 s.
        while (shadowOf(a.web).lastEvaluatedJavascript == null && System.currentTimeMillis() < fin) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("envio('pendiente')", shadowOf(a.web).lastEvaluatedJavascript)

        p.pausar()
        assertEquals("pausa", shadowOf(app).nextStartedService.action)
        p.coche(false); p.pantalla(true)
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val e = JSONObject(p.estado())
        // pz holds the pause time, and the failed send above still counts as pending.
        assertFalse(e.getBoolean("coche")); assertTrue(e.getLong("pz") > 0); assertEquals(1, e.getInt("pendientes"))

        p.elegir("""["A pie","En bici"]""", "elegido")
        // Choosing the second item calls the page function named in js with index 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("elegido(1)", shadowOf(a.web).lastEvaluatedJavascript)
    }
}
