package es.caltetro.rutas

import android.Manifest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Ejemplo, no una prueba: hace la parte del móvil bajo Robolectric. Abre la app como lo hace el
 * icono del lanzador, con el permiso de ubicación ya dado, e imprime la URL que WebActivity pasa al
 * navegador. Se arranca con: mvn -B -q test -Dtest=Arrancar
 */
@RunWith(RobolectricTestRunner::class)
class Arrancar {
    @Test fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val icono = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val web = Robolectric.buildActivity(WebActivity::class.java, icono).setup().get()
        println(shadowOf(web).nextStartedActivity.data)
    }
}
