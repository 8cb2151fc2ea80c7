package es.caltetro.rutas

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import java.io.File

/** Estado y archivos de la grabación, compartidos por GrabarService, GrabarActivity y WebActivity. */
object Grab {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("grabar", Context.MODE_PRIVATE)
    /** El recorrido: una línea lat,lon,ele,time por posición. */
    fun archivo(c: Context) = File(c.filesDir, "recorrido.txt")
    /** Altitud del barómetro: una línea time,alt. */
    fun baro(c: Context) = File(c.filesDir, "baro.txt")
    /** El corte en coche, salvo que se haya quitado en la grabadora. */
    fun cocheOn(c: Context) = prefs(c).getBoolean("coche", true)

    /** Vibra: largo si te has salido del track, corto si has vuelto (o se cortó un tramo en coche). */
    fun avisar(c: Context, fuera: Boolean) {
        val v = c.getSystemService(Vibrator::class.java) ?: return
        val patron = if (fuera) longArrayOf(0, 700, 300, 700, 300, 700) else longArrayOf(0, 150, 100, 150)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createWaveform(patron, -1))
        else @Suppress("DEPRECATION") v.vibrate(patron, -1)
    }
}
