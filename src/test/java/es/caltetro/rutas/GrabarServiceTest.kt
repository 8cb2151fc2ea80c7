/*
 * Feeds location fixes to GrabarService and checks the lines it writes to the recording file, the
 * text of notification 7 and the vibration patterns. Fixes go in through the shadow
 * LocationManager or straight into onLocationChanged. The tests cover filtering, pause and stop,
 * leaving and rejoining a followed track, and cutting a stretch driven by car.
 */
package es.caltetro.rutas

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GrabarServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val t0 = 1_780_000_000_000L

    @Before fun permiso() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun arrancar() = Robolectric.buildService(GrabarService::class.java, Intent()).create().startCommand(0, 1).get()
    /**
     * Altitude 600.4 is written as 600; time is t0 plus s seconds, and elapsedRealtimeNanos counts
     * the same s seconds.
     */
    private fun fijo(lat: Double, lon: Double, s: Int, acc: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; altitude = 600.4; accuracy = acc
        time = t0 + s * 1000L; elapsedRealtimeNanos = s * 1_000_000_000L }
    private fun aviso() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(7).extras.getString(Notification.EXTRA_TEXT)!!
    private fun vibrado() = shadowOf(app.getSystemService(Vibrator::class.java)).pattern

    @Test fun grabaLasPosicionesBuenasPausaYPara() {
        val s = arrancar()
        assertEquals("Grabando tu recorrido", aviso())
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // The second fix is only about 2 m from the first and the third has 50 m accuracy, so only
        // the first fix and the 111 m move at 180 s are expected in the file.
        for (l in listOf(fijo(40.0, -3.0, 0), fijo(40.00002, -3.0, 60), fijo(40.002, -3.0, 120, acc = 50f),
                         fijo(40.001, -3.0, 180))) lm.simulateLocation(l)
        shadowOf(Looper.getMainLooper()).idle()
        val lineas = listOf("40.000000,-3.000000,600,$t0", "40.001000,-3.000000,600,${t0 + 180_000}")
        assertEquals(lineas, Grab.archivo(app).readLines())
        s.onStartCommand(Intent("pausa"), 0, 2)
        assertEquals("En pausa", aviso())
        // While paused, a new fix leaves the file unchanged.
        lm.simulateLocation(fijo(40.002, -3.0, 240)); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(lineas, Grab.archivo(app).readLines())
        s.onStartCommand(Intent("parar"), 0, 3)
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test fun avisaAlSalirseDelTrackYAlVolver() {
        Grab.prefs(app).edit().putString("seguir", """{"t":[[40.0,-3.0],[40.01,-3.0]]}""").apply()
        val s = arrancar()
        s.onLocationChanged(fijo(40.002, -3.003, 0))     // a unos 256 m
        s.onLocationChanged(fijo(40.003, -3.003, 60))
        assertEquals("⚠️ Te has salido del track (a 256 m)", aviso())
        val fuera = vibrado()
        // At -3.0001 the fix is under 10 m from the track line.
        s.onLocationChanged(fijo(40.004, -3.0001, 120))
        assertEquals("✓ De vuelta en el track", aviso())
        // Leaving uses Grab.avisar's six-value pattern and rejoining its four-value one, so the
        // first recorded pattern is longer.
        assertTrue(fuera.size > vibrado().size)
    }

    /** 3 min andando; devuelve el tamaño del recorrido. */
    private fun andar(s: GrabarService): Long {
        // Three fixes 0.0005 degrees apart, about 56 m per minute.
        for (i in 0..2) s.onLocationChanged(fijo(40.0 + i * 0.0005, -3.0, i * 60))
        return Grab.archivo(app).length()
    }

    /** 3 min andando y luego 2 min a 72 km/h; devuelve el tamaño del recorrido antes del coche. */
    private fun pasear(s: GrabarService): Long {
        val andando = andar(s)
        // Twelve fixes 10 s apart, each 0.0018 degrees (about 200 m) further north, make 20 m/s or
        // 72 km/h, starting where the walk ended at 40.001.
        for (i in 1..12) s.onLocationChanged(fijo(40.001 + i * 0.0018, -3.0, 120 + i * 10))
        return andando
    }

    @Test fun cortaElTramoEnCocheSalvoQueEsteQuitado() {
        val andando = pasear(arrancar())
        // The file keeps its walking size, so none of the driving fixes stays written.
        assertEquals(andando, Grab.archivo(app).length())
        val p = Grab.prefs(app)
        for (k in listOf("pz", "corte", "coche_ms")) assertNotEquals(0L, p.getLong(k, 0L))
        assertTrue(aviso().startsWith("🚗 Parece que vas en coche"))
        // The cut is signalled with the short pattern, the same one used for rejoining a track.
        assertArrayEquals(longArrayOf(0, 150, 100, 150), vibrado())

        // With coche off and pz cleared, the same walk and drive are kept in full: 3 plus 12
        // lines.
        p.edit().putBoolean("coche", false).putLong("pz", 0L).apply()
        Grab.archivo(app).delete()
        pasear(arrancar())
        assertEquals(15, Grab.archivo(app).readLines().size)
    }

    @Test fun lasParadasCortasEnElTraficoNoQuitanElTramo() {
        val s = arrancar()
        val andando = andar(s)
        // 10 m/s y luego, cada 10 s, parado (3 m/s) y despacio (6 m/s), como en un atasco
        var lat = 40.001
        for ((i, d) in (listOf(0.0009, 0.0009) + List(8) { listOf(0.00027, 0.00054) }.flatten()).withIndex()) {
            lat += d; s.onLocationChanged(fijo(lat, -3.0, 130 + i * 10))
        }
        // Even with the slow steps the recording ends up paused and the file keeps its walking
        // size.
        assertNotEquals(0L, Grab.prefs(app).getLong("pz", 0L))
        assertEquals(andando, Grab.archivo(app).length())
    }
}
