/*
 * Launches WebActivity as the launcher icon does and checks where it sends the user. That can be
 * the web URL with query parameters about app state, the permission request on first run, or the
 * recorder while recording, and the activity closes itself if it stays on screen. The last test
 * checks resources and the FileProvider path for Downloads.
 */
package es.caltetro.rutas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun icono() = Robolectric.buildActivity(WebActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
    private fun permiso() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test fun abreLaWebConVersionGrabacionPendientesYMapas() {
        permiso()
        // Two zones in zonas.json and one file left in Buzon's outbox give mapas=2 and pend=1;
        // grab is 0 because nothing is recording.
        File(app.filesDir, "zonas.json").writeText("""[{"n":"Sierra"},{"n":"Vega"}]""")
        Buzon.enviar(app, "{}") {}
        val u = shadowOf(icono().get()).nextStartedActivity.data!!
        assertEquals("https://rutas.example/rutas/", u.buildUpon().clearQuery().build().toString())
        assertEquals(listOf("1", "0", "1", "2"), listOf("apk", "grab", "pend", "mapas").map { u.getQueryParameter(it) })
        // A zonas.json that is not valid JSON gives mapas=0 instead of failing the launch.
        File(app.filesDir, "zonas.json").writeText("roto")
        assertEquals("0", shadowOf(icono().get()).nextStartedActivity.data!!.getQueryParameter("mapas"))
    }

    @Test fun pidePermisoLaPrimeraVezYLaWebSigueTrasLaRespuesta() {
        val a = icono().get()
        // No permission is granted in this test, so the first launch asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivity.action)   // y aún no la web
        a.onRequestPermissionsResult(7, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sin permiso de ubicación"))
        // After the denial a toast is shown and the web still opens, through a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // Antes de una semana no se vuelve a pedir.
        val b = icono().get()
        assertNull(shadowOf(b).lastRequestedPermission)
        assertNotNull(shadowOf(b).nextStartedActivity)
    }

    @Test fun grabandoAbreLaGrabadoraSalvoTrasVolverDeElla() {
        permiso()
        // activo is set as GrabarActivity.empezar leaves it.
        Grab.prefs(app).edit().putBoolean("activo", true).apply()
        val a = icono().get()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(GrabarActivity::class.java.name, i.component!!.className)
        assertTrue(a.isFinishing)
        // Atrás en la grabadora abierta así vuelve a la web, y esta la abre una vez.
        val g = Robolectric.buildActivity(GrabarActivity::class.java, i).setup().get()
        // GrabarActivity goes back to the web only when its intent has desdeIcono set, so the
        // intent WebActivity started it with must carry that extra.
        @Suppress("DEPRECATION") g.onBackPressed()
        assertEquals(WebActivity::class.java.name, shadowOf(g).nextStartedActivity.component!!.className)
        // mapa stored volver_t; the next icon launch opens the web with grab=1 instead of the
        // recorder and removes volver_t.
        assertEquals("1", shadowOf(icono().get()).nextStartedActivity.data!!.getQueryParameter("grab"))
        assertFalse(Grab.prefs(app).contains("volver_t"))
    }

    @Test fun cierraLaTareaSiLaWebNoLlegaATaparlaOSiSeVuelveAElla() {
        permiso()
        val a = icono().get()
        // Nine seconds on the main looper are not enough; the tenth makes the activity show the
        // toast and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertFalse(a.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("No se ha podido abrir. Vuelve a tocar el icono de la app.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        // Coming back to the activity after stop and restart finishes it.
        val b = icono().pause().stop().restart()
        assertTrue(b.get().isFinishing)
    }

    @Test fun recursosDeRJavaYArchivosCompartidos() {
        assertEquals("Andariega", app.getString(R.string.app_name))
        assertTrue(app.getString(R.string.asset_statements).contains("https://rutas.example"))
        // 0xFFC62828 is a Long literal in Kotlin, so toInt() is needed to compare it with the Int
        // from getColor.
        assertEquals(0xFFC62828.toInt(), app.getColor(R.color.rojo))
        assertEquals(0xFFFFFFFF.toInt(), app.getColor(R.color.fondo))
        for (d in listOf(R.drawable.splash, R.mipmap.ic_launcher, R.mipmap.ic_launcher_bg, R.mipmap.ic_launcher_fg))
            assertNotNull(app.getDrawable(d))
        // Antes de Android 10 guardarEnAndariega comparte así lo que escribe en Download.
        val f = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "a.gpx").apply { writeText("") }
        val u = FileProvider.getUriForFile(app, "es.caltetro.rutas.fileprovider", f)
        assertEquals("content://es.caltetro.rutas.fileprovider/descargas/a.gpx", u.toString())
    }
}
