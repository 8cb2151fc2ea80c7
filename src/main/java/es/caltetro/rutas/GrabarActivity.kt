package es.caltetro.rutas

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * La grabadora: su página (assets/grabar.html) en un WebView, que la maneja por el puente "A".
 * Desde un enlace de la web (/rutas/grabar?seguir=…&seguir2=…) guarda los tracks a seguir.
 */
class GrabarActivity : Activity() {

    lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Los tracks a seguir llegan tal cual, JSON {"t":[[lat,lon],...]}.
        intent?.data?.let { u ->
            val e = Grab.prefs(this).edit()
            for (k in listOf("seguir", "seguir2")) u.getQueryParameter(k)?.let { e.putString(k, it) }
            e.apply()
        }
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(this, "A")
        setContentView(web)
        web.loadUrl("file:///android_asset/grabar.html")
    }

    private fun servicio(accion: String?) {
        val i = Intent(this, GrabarService::class.java).setAction(accion)
        if (accion == null) ContextCompat.startForegroundService(this, i) else startService(i)
    }

    /** Las posiciones de Grab.archivo como [lat, lon, ele o NaN, time]. */
    private fun fijos(): List<DoubleArray> = try {
        Grab.archivo(this).readLines().mapNotNull { l ->
            val c = l.split(",")
            if (c.size < 4) null else doubleArrayOf(c[0].toDouble(), c[1].toDouble(),
                c[2].toDoubleOrNull() ?: Double.NaN, c[3].toDouble())
        }
    } catch (e: Exception) { emptyList() }

    @Deprecated("")
    override fun onBackPressed() {
        // Abierta desde el icono, atrás vuelve a la web en vez de cerrar la tarea.
        if (intent.getBooleanExtra("desdeIcono", false)) mapa() else super.onBackPressed()
    }

    // ---- Puente con la página ----

    /** Una grabación nueva. */
    @JavascriptInterface fun empezar() {
        Grab.archivo(this).writeText(""); Grab.baro(this).writeText("")
        Puntos.borrar(this)
        Grab.prefs(this).edit().putBoolean("activo", true).putLong("pz", 0L)
            .remove("corte").remove("coche_ms").apply()
        servicio(null)
    }
    @JavascriptInterface fun pausar() {
        Grab.prefs(this).edit().putLong("pz", System.currentTimeMillis()).apply()
        servicio("pausa")
    }
    @JavascriptInterface fun reanudar() {
        Grab.prefs(this).edit().putLong("pz", 0L).apply()
        servicio(null)
    }
    /** Para y guarda el GPX; devuelve dónde quedó, o "" si no se guardó. */
    @JavascriptInterface fun terminar(nombre: String): String {
        servicio("parar")
        Grab.prefs(this).edit().putBoolean("activo", false).apply()
        val r = guardarGpx(this, fijos(), nombre, Puntos.leer(this)) ?: return ""
        Puntos.borrar(this)
        return r.first
    }
    /** Un punto en la última posición grabada: 0 nombre, 1 lat, 2 lon, 3 ele, 4 time, 6 desc. */
    @JavascriptInterface fun marcar(nombre: String, desc: String): Boolean {
        val p = fijos().lastOrNull() ?: return false
        val w = JSONArray().put(nombre.ifEmpty { "Punto" }).put(p[0]).put(p[1])
            .put(if (p[2].isNaN()) JSONObject.NULL else p[2]).put(p[3].toLong()).put(JSONObject.NULL).put(desc)
        Puntos.poner(this, Puntos.leer(this).put(w))
        Buzon.enviar(this, JSONObject().put("punto", w).toString(), IgnorarBooleanoPunto)
        return true
    }
    @JavascriptInterface fun pantalla(on: Boolean) = PantallaEncendida(this)(on)
    @JavascriptInterface fun coche(on: Boolean) { Grab.prefs(this).edit().putBoolean("coche", on).apply() }
    /** Manda datos por el buzón; js, con \u0001EST\u0001 en lugar del estado, se ejecuta después. */
    @JavascriptInterface fun enviar(datos: String, js: String) =
        Buzon.enviar(this, datos, HechoEstado(js.isNotEmpty(), this, js))
    /** Lista nativa de opciones; la elegida vuelve a la página como js(índice). */
    @JavascriptInterface fun elegir(opciones: String, js: String) {
        val a = JSONArray(opciones)
        runOnUiThread {
            AlertDialog.Builder(this).setItems(Array(a.length(), TextosEnIndice(a))) { _, i ->
                web.evaluateJavascript("$js($i)", null) }.show()
        }
    }
    @JavascriptInterface fun estado(): String {
        val p = Grab.prefs(this)
        return JSONObject().put("activo", p.getBoolean("activo", false)).put("pz", p.getLong("pz", 0L))
            .put("fijos", fijos().size).put("puntos", Puntos.leer(this).length())
            .put("pendientes", Buzon.cuantos(this)).put("coche", Grab.cocheOn(this))
            .put("corte", p.getLong("corte", 0L)).put("coche_ms", p.getLong("coche_ms", 0L)).toString()
    }
    /** Vuelve al mapa; volver_t hace que WebActivity abra la web una vez en vez de la grabadora. */
    @JavascriptInterface fun mapa() {
        Grab.prefs(this).edit().putLong("volver_t", System.currentTimeMillis()).apply()
        startActivity(Intent(this, WebActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
