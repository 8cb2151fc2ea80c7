package es.caltetro.rutas

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Buzón de envíos a la web: cada envío es un archivo en files/buzon hasta que la web lo acepta. */
object Buzon {
    // El buzón de la web; la propiedad del sistema buzon.url lo apunta a otro sitio.
    private fun url() = System.getProperty("buzon.url") ?: "https://rutas.example/rutas/buzon"
    private fun carpeta(c: Context) = File(c.filesDir, "buzon").apply { mkdirs() }
    private fun pendientes(c: Context) = carpeta(c).listFiles()?.filter(EsArchivo)?.sortedBy { it.name } ?: emptyList()

    fun cuantos(c: Context) = pendientes(c).size

    /** Deja datos en el buzón y, fuera del hilo principal, lo manda: hecho(true) si la web lo aceptó. */
    fun enviar(c: Context, datos: String, hecho: (Boolean) -> Unit) {
        val f = File.createTempFile("${System.currentTimeMillis()}-", ".json", carpeta(c))
        f.writeText(datos)
        Thread { hecho(mandar(f)) }.start()
    }

    /** Manda, uno tras otro y fuera del hilo principal, los envíos pendientes. */
    fun reintentar(c: Context) {
        val fs = pendientes(c)
        if (fs.isNotEmpty()) Thread { fs.forEach { mandar(it) } }.start()
    }

    // POST del archivo; con una respuesta 2xx se borra.
    private fun mandar(f: File): Boolean = try {
        val con = URL(url()).openConnection() as HttpURLConnection
        con.requestMethod = "POST"; con.doOutput = true
        con.connectTimeout = 10_000; con.readTimeout = 20_000
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        con.outputStream.use { it.write(f.readBytes()) }
        val ok = con.responseCode in 200..299
        con.disconnect()
        if (ok) f.delete()
        ok
    } catch (e: Exception) { false }
}
