/*
 * Reacts when the app's own package is replaced by posting a notification that reopens the app on
 * tap, then launching the app directly. Both steps use the same launch intent. Each is wrapped in
 * its own try, so a failure in the notification doesn't stop the launch.
 */
package es.caltetro.rutas

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * BroadcastReceiver de MY_PACKAGE_REPLACED: tras instalarse una versión nueva, avisa con una
 * notificación y vuelve a abrir la app.
 */
class Actualizada : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent?) {
        // Every other broadcast is ignored.
        if (i?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return   // tras instalar una versión nueva
        // Notificación avisando de la actualización.
        val actual = c.packageManager.getLaunchIntentForPackage(c.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: return
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Creating a channel whose id already exists doesn't make a second one, so
                // repeated updates share it.
                nm.createNotificationChannel(NotificationChannel("actualizada", "App actualizada", NotificationManager.IMPORTANCE_HIGH))
            // The fixed request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and
            // notify id 7 replaces any earlier notice instead of stacking them.
            val pi = PendingIntent.getActivity(c, 7, actual,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, "actualizada") else Notification.Builder(c)
            // If versionName is null or can't be read, the title has no version in parentheses.
            val ver = try { c.packageManager.getPackageInfo(c.packageName, 0).versionName } catch (_: Exception) { null }
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("✅ Andariega actualizada" + (if (ver != null) " ($ver)" else ""))
                .setContentText("Toca para abrirla")
                .setContentIntent(pi).setAutoCancel(true)
            // setTimeoutAfter exists only on O and later, so older versions keep the notice until
            // it is tapped or dismissed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(600000L) // se disipa sola a los 10 min
            nm.notify(7, b.build())
        } catch (_: Exception) {}
        // Any exception from the launch is ignored, which leaves the notification as the way back
        // into the app.
        try { c.startActivity(actual) } catch (_: Exception) {}   // y abre sola
    }
}
