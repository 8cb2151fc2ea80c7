/*
 * Checks that Buzon keeps an unsent payload in its outbox and delivers it later, through
 * reintentar or when WebActivity starts. Each test first lets a send fail. It then runs a small
 * HTTP server as a child Java process, points buzon.url at it and waits until the outbox is empty
 * and the server has written exactly one body.
 */
package es.caltetro.rutas

import android.Manifest
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BuzonTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sinServidor = System.getProperty("buzon.url")
    private var servidor: Process? = null
    private val recibidos = Files.createTempDirectory("buzon").toFile()

    /**
     * Buzon reads buzon.url on every send, so the value from before the test is put back.
     */
    @After fun parar() { servidor?.destroy(); System.setProperty("buzon.url", sinServidor) }

    /** Deja un envío pendiente: sin servidor, hecho(false). */
    private fun pendiente(datos: String) {
        val hecho = ArrayBlockingQueue<Boolean>(1)
        Buzon.enviar(app, datos) { hecho.put(it) }
        // With nothing listening the send fails and the callback gets false; poll gives null after
        // 20 s without an answer, which also fails this check.
        assertEquals(false, hecho.poll(20, TimeUnit.SECONDS))
        assertEquals(1, Buzon.cuantos(app))
    }

    /** Arranca el sustituto del buzón de la web (stubs/BuzonServer.java) y apunta Buzon a él. */
    private fun arrancar() {
        // Port 0 asks the system for a free port; the socket is closed again so the child can bind
        // it.
        val puerto = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/BuzonServer.java", "$puerto", recibidos.path).redirectErrorStream(true).start()
        servidor = p
        // Blocks until the server prints its first line, so no request is sent before it listens.
        p.inputStream.bufferedReader().readLine()   // escucha ya
        System.setProperty("buzon.url", "http://127.0.0.1:$puerto/rutas/buzon")
    }

    private fun recibido(): String {
        val fin = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s; a file leaves the outbox only when the server answers
        // 2xx.
        while (Buzon.cuantos(app) > 0 && System.currentTimeMillis() < fin) Thread.sleep(50)
        assertEquals(0, Buzon.cuantos(app))
        return recibidos.listFiles()!!.single().readText()
    }

    @Test fun loNoEnviadoQuedaPendienteHastaReintentar() {
        pendiente("""{"punto":1}""")
        arrancar()
        Buzon.reintentar(app)
        assertEquals("""{"punto":1}""", recibido())
    }

    @Test fun webActivityReintentaAlArrancar() {
        pendiente("""{"punto":2}""")
        arrancar()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(WebActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        assertEquals("""{"punto":2}""", recibido())
    }
}
