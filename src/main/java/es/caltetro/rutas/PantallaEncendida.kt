package es.caltetro.rutas

import android.view.WindowManager

/** Activa o quita, en el hilo de la interfaz, que la pantalla se mantenga encendida. */
internal class PantallaEncendida(private val activity: GrabarActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Window flags may only change on the UI thread, so any thread can call this; failures are
        // swallowed.
        activity.runOnUiThread {
            try { if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } catch (_: Exception) {}
        }
    }
}
