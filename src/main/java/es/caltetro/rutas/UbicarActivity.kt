/*
 * Gets one device location and hands it back to the web page in a URL fragment. onCreate checks
 * for location permission or asks for it, and buscar then tries the newest cached fix from the GPS
 * and network providers. If no cached fix is good enough, buscar listens for live updates and
 * schedules fallbacks at 4 s and 15 s, while onLocationChanged keeps the best fix in mejor. Every
 * path ends in volver, which the hecho flag limits to one run; it cancels the timers and updates,
 * then relaunches WebActivity in a cleared task.
 */
package es.caltetro.rutas

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.Locale

/**
 * Pide UNA posición y vuelve a la página. Nada de mapa, botón ni
 * caja de búsqueda.
 */
class UbicarActivity : Activity(), LocationListener {

    private var lm: LocationManager? = null
    private val h = Handler(Looper.getMainLooper())
    private var mejor: Location? = null
    private var hecho = false
    // Nombre que llega en ?p= (solo letras minúsculas, hasta 12)
    private val para: String by lazy {
        // A missing parameter gives "yo", and any character that is not a lowercase letter is
        // removed, so "Ana_2" becomes "na" and the value may end up empty.
        var q = intent?.data?.getQueryParameter("p") ?: "yo"
        q = Regex("[^a-z]").replace(q, "")
        q.take(12)
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (!permiso()) {
            requestPermissions(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), 3)
        } else buscar()
    }
    /**
     * Either grant is enough, so a user who allows only coarse location still gets a search.
     */
    private fun permiso() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(code: Int, p: Array<out String>,
                                            g: IntArray) {
        super.onRequestPermissionsResult(code, p, g)
        // This checks the real grant state instead of reading g. A denial ends with a null
        // location, which produces the #yonada fragment.
        if (permiso()) buscar() else {
            Toast.makeText(this,
                "Sin permiso de ubicación: Ajustes › Aplicaciones › " +
                "Andariega › Permisos", Toast.LENGTH_LONG).show()
            volver(null)
        }
    }

    @SuppressLint("MissingPermission")
    private fun buscar() {
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 1) Lo rápido: la última posición ya guardada (instantánea).
        for (prov in listOf(LocationManager.GPS_PROVIDER,
                            LocationManager.NETWORK_PROVIDER)) {
            try {
                // A provider with no fix is skipped, and so is one that throws. Between the two
                // providers, the fix with the later time wins.
                val l = lm!!.getLastKnownLocation(prov) ?: continue
                if (mejor == null || l.time > mejor!!.time) mejor = l
            } catch (e: Exception) { }
        }
        val ya = mejor
        // For example, a fix 90 s old with 150 m accuracy returns at once, while one 3 minutes old
        // or with 250 m accuracy leads to live updates. A fix with no accuracy passes on age
        // alone.
        if (ya != null && System.currentTimeMillis() - ya.time < 2 * 60_000L &&
            (!ya.hasAccuracy() || ya.accuracy < 200f)) {
            volver(ya); return
        }
        // 2) Si no hay fiable, pedir una nueva (red y GPS).
        Toast.makeText(this, "Buscando dónde estás…",
            Toast.LENGTH_SHORT).show()
        // Each provider is requested on its own, so a failure on one does not stop the other.
        // Callbacks run on the main looper, the same thread as the timers.
        try {
            lm!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                0L, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) { }
        try {
            lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                0L, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) { }
        // A los 4 s, la mejor si es de hace menos de 2 min; a los 15 s, la
        // mejor si es de hace menos de 30 min, o nada.
        h.postDelayed({ mejor?.let {
            // If nothing is under 2 minutes old by then, this does nothing and the 15 s timer
            // decides.
            if (System.currentTimeMillis() - it.time < 2 * 60_000L) volver(it)
        } }, 4_000L)
        h.postDelayed({ volver(mejor?.let {
            if (System.currentTimeMillis() - it.time < 30 * 60_000L) it else null
        }) }, 15_000L)
    }

    // Nos quedamos con la más fresca y precisa que llegue.
    override fun onLocationChanged(l: Location) {
        val m = mejor
        // A fix more than 60 s newer replaces even a more precise one; otherwise only a better
        // stated accuracy replaces it. If a 100 m fix is kept, a 300 m fix 30 s later is ignored,
        // but one 90 s later replaces it.
        if (m == null || l.time > m.time + 60_000 ||
            (l.hasAccuracy() && (!m.hasAccuracy() || l.accuracy < m.accuracy)))
            mejor = l
        // This returns the incoming fix l, not mejor.
        if (l.provider == LocationManager.GPS_PROVIDER ||
            (l.hasAccuracy() && l.accuracy < 60f)) volver(l)
    }
    @Deprecated("")
    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) { }
    override fun onProviderEnabled(p: String) { }
    override fun onProviderDisabled(p: String) { }

    private fun volver(l: Location?) {
        // Both timers and location callbacks can reach this method, and only the first call gets
        // past this point.
        if (hecho) return; hecho = true
        h.removeCallbacksAndMessages(null)
        try { lm?.removeUpdates(this) } catch (e: Exception) { }
        val enc = if (l == null) "#yonada=$para"
        else {
            val lat = String.format(Locale.US, "%.6f", l.latitude)
            val lon = String.format(Locale.US, "%.6f", l.longitude)
            // A fix with no accuracy is reported as 50, and the value is rounded to whole metres,
            // so 12.4 becomes 12.
            val acc = Math.round(if (l.hasAccuracy()) l.accuracy else 50f)
            "#yo=$lat,$lon,$acc,${System.currentTimeMillis()},$para"
        }
        if (l == null) Toast.makeText(this,
            "No he podido saber dónde estás (¿ubicación del móvil apagada?)",
            Toast.LENGTH_LONG).show()
        // Vuelve a la página, en WebActivity, con el resultado tras el #
        startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://mapa.example/rutas/$enc"))
            .setClass(this, WebActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK))
        overridePendingTransition(0, 0)
        finish()
    }
    override fun onDestroy() {
        // This cleanup covers destruction before volver has run.
        h.removeCallbacksAndMessages(null)
        try { lm?.removeUpdates(this) } catch (e: Exception) { }
        super.onDestroy()
    }
}
