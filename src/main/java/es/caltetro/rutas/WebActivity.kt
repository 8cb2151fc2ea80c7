package es.caltetro.rutas

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.androidbrowserhelper.trusted.LauncherActivity

/**
 * La web abierta a pantalla completa.
 *
 * Pide el permiso de ubicación a lo sumo una vez por semana y, si se
 * está grabando y no llega ningún enlace, abre la grabadora en su lugar.
 * Si la web no llega a tapar esta actividad, avisa y cierra la tarea.
 */
class WebActivity : LauncherActivity() {

    private val h = Handler(Looper.getMainLooper())
    private var tapada = false
    private var preguntando = false
    // Se pide el permiso solo la primera vez y luego a lo sumo 1 vez/semana.
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
    private fun tiene() = perms.any {
        checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    private fun pedir(): Boolean {
        if (tiene()) return false
        val sp = getSharedPreferences("ldc", Context.MODE_PRIVATE)
        val ult = sp.getLong("permiso_pedido", 0L)
        // 7 days is 604800000 ms. With no saved time, ult is 0, so the first run always asks.
        return System.currentTimeMillis() - ult > 7L * 24 * 3600 * 1000
    }
    private fun grabando(): Boolean {
        val p = Grab.prefs(this)
        if (!p.getBoolean("activo", false)) return false
        // Un volver_t de hace menos de 20 s se borra y no cuenta como
        // grabando.
        val vt = p.getLong("volver_t", 0L)
        // A volver_t under 20 s old is consumed, so it only prevents one reopen of the recorder.
        return if (System.currentTimeMillis() - vt < 20_000L) {
            p.edit().remove("volver_t").apply(); false
        } else true
    }
    private var aGrabar = false
    // Le pasa a la página la versión de la app, si se está grabando,
    // cuántos envíos hay pendientes y cuántas zonas hay en zonas.json.
    override fun getLaunchingUrl(): Uri {
        var u = super.getLaunchingUrl()
        // longVersionCode exists from API 28. If it cannot be read, the version is sent as 0.
        val v = try { packageManager.getPackageInfo(packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() } } catch (e: Exception) { 0L }
        val g = if (Grab.prefs(this).getBoolean("activo", false)) "1" else "0"
        try {
            // If building fails, the unmodified URL is returned. A missing or unreadable
            // zonas.json counts as 0.
            u = u.buildUpon().appendQueryParameter("apk", v.toString())
                 .appendQueryParameter("grab", g)
                 .appendQueryParameter("pend", Buzon.cuantos(this).toString())
                 .appendQueryParameter("mapas", try {
                     org.json.JSONArray(java.io.File(filesDir, "zonas.json")
                         .readText()).length() } catch (e: Exception) { 0 }.toString())
                 .build()
        } catch (e: Exception) {}
        return u
    }

    override fun shouldLaunchImmediately(): Boolean {
        // Sin enlace y con una grabación en marcha, se abre la grabadora
        // en vez de la web.
        if (intent?.data == null && grabando()) { aGrabar = true; return false }
        preguntando = pedir()
        return !preguntando
    }
    override fun onCreate(b: Bundle?) {
        // The aGrabar and preguntando flags read below are set by shouldLaunchImmediately during
        // this call.
        super.onCreate(b)
        // Reintenta los envíos pendientes.
        Buzon.reintentar(this)
        if (aGrabar) {
            startActivity(Intent(this, GrabarActivity::class.java)
                .putExtra("desdeIcono", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish(); return
        }
        if (preguntando && !isFinishing) {
            // The time is saved before asking, so a declined dialog is not shown again for a week.
            getSharedPreferences("ldc", Context.MODE_PRIVATE).edit()
                .putLong("permiso_pedido", System.currentTimeMillis()).apply()
            requestPermissions(perms, 7)
        }
    }
    override fun onRequestPermissionsResult(code: Int, p: Array<out String>,
                                            g: IntArray) {
        super.onRequestPermissionsResult(code, p, g)
        if (!tiene()) Toast.makeText(this, "Sin permiso de ubicación, " +
            "«Yo» no podrá encontrarte. Puedes darlo en Ajustes › " +
            "Aplicaciones › Andariega › Permisos.", Toast.LENGTH_LONG).show()
        // Y la app web arranca de seguido
        preguntando = false; tapada = false; vigilar(); launchTwa()
    }
    // Si a los 10 s la web no ha tapado esta actividad, avisa y cierra la
    // tarea.
    private val vigia = Runnable {
        // While the permission dialog is open, the activity is not treated as stuck.
        if (!tapada && !isFinishing && !preguntando) {
            Toast.makeText(this, "No se ha podido abrir. Vuelve a tocar el icono de la app.",
                           Toast.LENGTH_LONG).show()
            finishAndRemoveTask()
        }
    }
    /**
     * Remove before posting so only one watch is ever pending.
     */
    private fun vigilar() { h.removeCallbacks(vigia); h.postDelayed(vigia, 10_000L) }

    override fun onResume() {
        super.onResume()
        // Vigila que la web llegue a abrirse
        if (!tapada && !preguntando && !aGrabar) vigilar()
    }
    override fun onPause() {
        super.onPause()
        // The permission dialog also pauses the activity, so that pause must not count as the web
        // covering it.
        if (!preguntando) tapada = true   // el diálogo de permiso no cuenta
        h.removeCallbacks(vigia)
    }
    override fun onRestart() {
        // Ya se había tapado con la web: volver aquí cierra la tarea
        if (tapada && !preguntando && !aGrabar) finishAndRemoveTask()
        super.onRestart()
    }
    override fun onDestroy() { h.removeCallbacks(vigia); super.onDestroy() }
}
