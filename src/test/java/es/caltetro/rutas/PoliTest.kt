package es.caltetro.rutas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PoliTest {
    private fun p(vararg v: Double) = v

    @Test fun simplificarGuardaLosExtremosYQuitaLoQueNoSeAparta() {
        // Un tramo hacia el norte: a 100 m de la recta se queda, a 1 m se quita.
        val linea = listOf(p(40.0, -3.0), p(40.001, -3.0 + 100 / 85000.0), p(40.002, -3.0),
                           p(40.003, -3.0 + 1 / 85000.0), p(40.004, -3.0))
        val s = Poli.simplificar(linea, 6.0)
        assertEquals(listOf(0, 1, 2, 4), s.map { linea.indexOf(it) })
        val dos = linea.take(2)
        assertSame(dos, Poli.simplificar(dos, 6.0))
    }

    @Test fun polilineaYPolilinea3() {
        val l = listOf(p(38.5, -120.2, 100.0), p(40.7, -120.95, Double.NaN), p(43.252, -126.453, 0.0))
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", Poli.polilinea(l))
        // La altura en metros enteros tras cada lat,lon; NaN cuenta como 0.
        assertEquals("_p~iF~ps|UgE_ulLnnqCfE", Poli.polilinea3(l.take(2)))
    }
}
