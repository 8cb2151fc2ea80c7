/*
 * Runs a foreground location service that records a walk. Each accepted GPS fix is appended as a
 * "lat,lon,ele,time" line to the file from Grab.archivo, and the smoothed barometric altitude,
 * when there is one, goes to Grab.baro. Each recorded fix then feeds two checks. One measures the
 * distance to the routes in the "seguir" and "seguir2" preferences and raises or clears an
 * off-track notice. The other is a speed-based car detector: once it confirms a car trip, it cuts
 * the file back to before the trip and pauses recording through the "pz" preference. The actions
 * "pausa" and "parar" stop updates, and any other start command restarts them.
 */
package es.caltetro.rutas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class GrabarService : Service(), LocationListener {

    private var locationManager: LocationManager? = null
    /**
     * Last recorded fix, used to drop fixes closer than 5 m. It is cleared on each start and on
     * car confirmation so the next fix is always written.
     */
    private var ultimo: Location? = null
    private var fuera = 0            // lecturas seguidas fuera del track
    private var avisado = false      // ya avisamos de que estás fuera
    /**
     * Time of the last off-track notice; while still outside, the notice repeats only after 180 s.
     */
    private var ultAviso = 0L
    private var segPts = emptyList<DoubleArray>()   // {lat0, lon0, lat1, lon1} por tramo
    /**
     * The two preference strings joined with "|" that segPts was built from.
     */
    private var segCache = ""
    private var rapIni = 0L          // inicio del tramo "coche"
    /**
     * -1 means no offset, and the file is then left untouched on car confirmation.
     */
    private var rapOff = -1L         // tamaño del recorrido justo antes de entrar en coche
    private var rapD = 0.0           // metros recorridos en coche
    private var lentoDesde = 0L      // primer momento continuado "parado"
    /**
     * Previous fix seen by the car detector, used for fallback speed and for distance.
     */
    private var rapPrev: Location? = null

    // Barómetro: altitud suavizada
    private var sensorManager: SensorManager? = null
    /**
     * NaN means no reading yet; baroOff resets it so smoothing starts fresh.
     */
    @Volatile private var baroAlt = Double.NaN
    private val baroL = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            try {
                // Uses standard sea-level pressure, so the altitude is relative to that reference,
                // not calibrated.
                val h = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, e.values[0]).toDouble()
                // Exponential smoothing with weight 0.2 on the new reading, e.g. 100 m so far and
                // a 110 m reading give 102 m.
                if (!h.isInfinite() && !h.isNaN()) baroAlt = if (baroAlt.isNaN()) h else baroAlt * 0.8 + h * 0.2
            } catch (e: Exception) { }
        }
        override fun onAccuracyChanged(s: Sensor?, a: Int) {}
    }

    // Tramos a seguir, cacheados por contenido
    private fun puntosSeguir(): List<DoubleArray> {
        val p = Grab.prefs(this)
        val clave = (p.getString("seguir", "") ?: "") + "|" + (p.getString("seguir2", "") ?: "")
        if (clave == segCache) return segPts
        segCache = clave
        val out = ArrayList<DoubleArray>()
        for (raw in listOf(p.getString("seguir", ""), p.getString("seguir2", ""))) {
            try {
                val arr = JSONObject(raw ?: "").getJSONArray("t")
                var pa: DoubleArray? = null
                for (i in 0 until arr.length()) {
                    val pr = arr.getJSONArray(i)
                    val la = pr.getDouble(0); val lo = pr.getDouble(1)
                    if (pa != null) out.add(doubleArrayOf(pa[0], pa[1], la, lo))
                    pa = doubleArrayOf(la, lo)
                }
            } catch (e: Exception) { }
        }
        segPts = out
        return segPts
    }

    /**
     * Projects to flat metres with the fix at the origin, clamps the projection parameter t to
     * [0,1] to get the nearest point of the segment, and returns its distance. Example:
     * A=(-30,40), B=(30,40) gives t=0.5, nearest (0,40), so 40 m. A zero-length segment gives the
     * distance to A.
     */
    private fun aTramo(la: Double, lo: Double, s: DoubleArray): Double {
        val kx = 111320.0 * cos(Math.toRadians(la)); val ky = 110540.0
        val ax = (s[1] - lo) * kx; val ay = (s[0] - la) * ky
        val bx = (s[3] - lo) * kx; val by = (s[2] - la) * ky
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 > 0) max(0.0, min(1.0, -(ax * dx + ay * dy) / len2)) else 0.0
        val ex = ax + t * dx; val ey = ay + t * dy
        return sqrt(ex * ex + ey * ey)
    }

    /**
     * Uses hysteresis: over 100 m and up to 3000 m counts as outside, 60 m or less counts as back,
     * and anything else leaves the state unchanged. A warning needs at least two outside fixes
     * since the last return, and with no routes the state is reset.
     */
    private fun mirarTrack(l: Location) {
        val segs = puntosSeguir()
        if (segs.isEmpty()) { fuera = 0; avisado = false; return }
        var min = Double.MAX_VALUE
        for (s in segs) { val d = aTramo(l.latitude, l.longitude, s); if (d < min) min = d }
        val ahora = System.currentTimeMillis()
        if (min > 100.0 && min <= 3000.0) {
            fuera++
            if (fuera >= 2 && (!avisado || ahora - ultAviso > 180000L)) {
                avisado = true; ultAviso = ahora
                Grab.avisar(this, true)
                notificar("⚠️ Te has salido del track (a ${Math.round(min)} m)")
            }
        } else if (min <= 60.0) {
            // Announces the return only if a warning was actually shown.
            if (avisado) { Grab.avisar(this, false); notificar("✓ De vuelta en el track") }
            fuera = 0; avisado = false
        }
    }

    /**
     * Set while a service instance exists; onDestroy clears it.
     */
    override fun onCreate() { super.onCreate(); vivo = true }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "pausa" -> { quitar(); rapCero(); notificar("En pausa"); return START_STICKY }
            "parar" -> {
                quitar()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else @Suppress("DEPRECATION") stopForeground(true)
                stopSelf(); return START_NOT_STICKY
            }
        }
        // Any other action, including the null intent of a sticky restart, resets the car detector
        // and ultimo, then re-requests updates.
        rapCero(); ultimo = null
        notificar("Grabando tu recorrido")
        pedir()
        return START_STICKY
    }

    /**
     * Reusing id 7 in startForeground replaces the ongoing notification, so every status message
     * shows in that one notification. Creating the channel again with the same id is allowed.
     */
    private fun notificar(txt: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(NotificationChannel("grabar", "Grabar recorrido", NotificationManager.IMPORTANCE_LOW))
        val abrir = PendingIntent.getActivity(this, 0, Intent(this, GrabarActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "grabar") else @Suppress("DEPRECATION") Notification.Builder(this))
            .setContentTitle("Andariega").setContentText(txt)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true).setContentIntent(abrir).build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(7, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else @Suppress("DEPRECATION") startForeground(7, n)
    }

    @Suppress("MissingPermission")
    private fun pedir() {
        // Without fine location nothing is registered, and the barometer is not started either.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = lm
        // Removes any earlier registration so repeated start commands don't duplicate updates.
        try { lm.removeUpdates(this) } catch (e: Exception) { }
        // ~cada 2 s o 4 m
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 4f, this, Looper.getMainLooper()) } catch (e: Exception) { }
        // Restarting the barometer also resets baroAlt, so smoothing begins again.
        baroOff(); baroOn()
    }

    @Suppress("MissingPermission")
    private fun quitar() { try { locationManager?.removeUpdates(this) } catch (e: Exception) { }; baroOff() }

    private fun baroOn() {
        try {
            val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Devices without a pressure sensor leave sensorManager null and record no baro lines.
            val s = sm.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return
            sensorManager = sm
            sm.registerListener(baroL, s, 1000000)   // cada segundo
        } catch (e: Exception) { }
    }
    private fun baroOff() { try { sensorManager?.unregisterListener(baroL) } catch (e: Exception) { }; sensorManager = null; baroAlt = Double.NaN }

    /** Reinicia la detección de tramo en coche. */
    private fun rapCero() { rapIni = 0L; rapOff = -1L; rapD = 0.0; lentoDesde = 0L; rapPrev = null }

    /**
     * Speed is the fix's own speed if positive; otherwise it is the distance divided by the time
     * from the previous fix, or else 0. The 7–70 m/s band opens a stretch. The stretch is
     * confirmed once it is at least 90 s old and 800 m long; for example, 90 s at 9 m/s is about
     * 810 m.
     */
    private fun mirarCoche(l: Location, f: File) {
        if (!Grab.cocheOn(this)) { rapCero(); return }
        val prev = rapPrev
        val v = when {
            l.hasSpeed() && l.speed > 0 -> l.speed.toDouble()
            prev != null && l.time > prev.time -> prev.distanceTo(l) / ((l.time - prev.time) / 1000.0)
            else -> 0.0
        }
        val coche = v >= 7.0 && v < 70.0
        when {
            coche -> {
                if (rapIni == 0L) { rapIni = l.time; rapD = 0.0 } else if (prev != null) rapD += prev.distanceTo(l)
                lentoDesde = 0
            }
            // Once a car stretch is open, slower fixes still add distance. Staying below 5 m/s for
            // more than 45 s in a row discards the stretch.
            rapIni != 0L -> {
                if (prev != null) rapD += prev.distanceTo(l)
                if (v < 5.0) {
                    if (lentoDesde == 0L) lentoDesde = l.time
                    else if (l.time - lentoDesde > 45000L) rapCero()   // parado mucho: no arrastrar el tramo
                } else lentoDesde = 0
            }
        }
        rapPrev = l
        // acumulado contiguo de coche largo y rápido → confirmar coche
        if (rapIni != 0L && l.time - rapIni >= 90000L && rapD >= 800.0) {
            val ini = rapIni
            val off = rapOff
            rapCero()
            // cortar el archivo justo antes de entrar en coche
            try { RandomAccessFile(f, "rw").use { if (off >= 0 && off <= it.length()) it.setLength(off) } } catch (e: Exception) { }
            val p = Grab.prefs(this)
            // A nonzero "pz" makes onLocationChanged drop every fix, which pauses recording. The
            // min keeps it from being later than now.
            p.edit().putLong("pz", Math.min(ini, System.currentTimeMillis()))
                .putLong("corte", System.currentTimeMillis())
                .putLong("coche_ms", System.currentTimeMillis())  // momento en que se dio por hecho que iba en coche
                .apply()
            ultimo = null
            // Updates stay stopped until a new start command.
            quitar()
            Grab.avisar(this, false)
            notificar("🚗 Parece que vas en coche: he pausado la grabación y he quitado el tramo en coche")
        }
    }

    override fun onLocationChanged(l: Location) {
        // Filter order matters: inaccurate fixes, a paused state and moves under 5 m all return
        // before ultimo changes, so both checks see only recorded fixes.
        if (l.hasAccuracy() && l.accuracy > 40f) return
        val p = Grab.prefs(this)
        if (p.getLong("pz", 0) != 0L) return   // en pausa (usuario o coche): no acumular nada
        val u = ultimo
        if (u != null && u.distanceTo(l) < 5f) return
        ultimo = l
        val ele = if (l.hasAltitude()) Math.round(l.altitude).toString() else ""
        val f = Grab.archivo(this)
        // Taken before the append, so it marks where this fix's line starts.
        val byteOff = f.length()     // tamaño del recorrido antes de esta parada
        // Locale.US keeps '.' as the decimal separator, since commas separate fields. The
        // elevation field is empty when there is no altitude.
        f.appendText("${"%.6f".format(Locale.US, l.latitude)},${"%.6f".format(Locale.US, l.longitude)},$ele,${l.time}\n")
        // Errors in the checks are swallowed so the line already written stays.
        try { mirarTrack(l) } catch (e: Exception) { }
        try {
            val al = baroAlt
            if (!al.isNaN()) Grab.baro(this).appendText("${l.time},${"%.1f".format(Locale.US, al)}\n")
        } catch (e: Exception) { }
        try {
            // Updated only while no stretch is open, so it holds the offset of the fix that opens
            // the stretch.
            if (rapIni == 0L) rapOff = byteOff   // punto de inicio si todo fuera coche
            mirarCoche(l, f)
        } catch (e: Exception) { }
    }
    @Deprecated("") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() { vivo = false; quitar(); super.onDestroy() }

    companion object { @Volatile var vivo = false }
}
