/*
 * Checks that UbicarActivity, opened from a web link, returns to WebActivity with its answer in
 * the URI fragment and finishes. A recent last-known GPS position comes back at once. No fix
 * within the wait, or a refused permission, gives yonada and a toast.
 */
package es.caltetro.rutas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UbicarActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun ubicar() = Robolectric.buildActivity(UbicarActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("https://rutas.example/rutas/ubicar?p=Pe-pe99"))).setup().get()
    private fun vuelta(a: UbicarActivity): String {
        // Each case expects a WebActivity launch with this activity finishing, and returns the
        // decoded fragment.
        val i = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, i.component!!.className)
        assertTrue(a.isFinishing)
        return i.data!!.fragment!!
    }

    @Test fun unaPosicionRecienteVuelveEnseguida() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                // A time of now makes the last-known fix recent.
                latitude = 40.4168; longitude = -3.7038; accuracy = 12.6f; time = System.currentTimeMillis() })
        val f = vuelta(ubicar()).split(",")
        // Latitude and longitude come with six decimals, followed by the 12.6 m accuracy rounded
        // to 13.
        assertEquals(listOf("yo=40.416800", "-3.703800", "13"), f.take(3))
        assertEquals("epe", f[4])
    }

    @Test fun sinPosicionOSinPermisoVuelveSinNada() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = ubicar()
        // Advancing the main looper 15 s lets the wait for a fix run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("yonada=epe", vuelta(a))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No he podido saber dónde estás"))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val b = ubicar()
        // A denied answer to the permission request takes the same way back as having no fix.
        b.onRequestPermissionsResult(3, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("yonada=epe", vuelta(b))
        assertTrue(ShadowToast.showedToast("Sin permiso de ubicación: Ajustes › Aplicaciones › Andariega › Permisos"))
    }
}
