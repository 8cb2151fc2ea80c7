/*
 * Checks that an update broadcast for the app's own package posts notification 7 and opens
 * WebActivity, and that PACKAGE_ADDED, handed straight to onReceive, starts nothing.
 */
package es.caltetro.rutas

import android.app.NotificationManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActualizadaTest {
    @Test fun trasActualizarAvisaYAbreLaApp() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // notification exists.
        shadowOf(app.mainLooper).idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertTrue(n.extras.getString("android.title")!!.startsWith("✅ Andariega actualizada"))
        assertEquals(WebActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Calling onReceive directly skips broadcast routing, so only the action decides whether
        // anything starts.
        Actualizada().onReceive(app, Intent(Intent.ACTION_PACKAGE_ADDED))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
