/*
 * Provides geometry helpers for routes given as DoubleArray points {lat, lon[, ele]}. One is a
 * stack-based Douglas-Peucker simplification measured in metres. The other two are encoders that
 * turn points into compact ASCII strings of delta-coded integers, one for lat/lon and one that
 * also carries elevation.
 */
package es.caltetro.rutas

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt

object Poli {
    // Simplificación Ramer-Douglas-Peucker; tol en metros.
    fun simplificar(p: List<DoubleArray>, tol: Double): List<DoubleArray> {
        if (p.size < 3) return p
        val c = cos(Math.toRadians(p[0][0]))
        fun x(q: DoubleArray) = q[1] * 111320 * c
        fun y(q: DoubleArray) = q[0] * 110540
        val keep = BooleanArray(p.size); keep[0] = true; keep[p.size - 1] = true
        val pila = ArrayDeque<IntArray>(); pila.add(intArrayOf(0, p.size - 1))
        while (pila.isNotEmpty()) {
            val (a, b) = pila.removeLast().let { it[0] to it[1] }
            val ax = x(p[a]); val ay = y(p[a]); val bx = x(p[b]); val by = y(p[b])
            val dx = bx - ax; val dy = by - ay
            var len = hypot(dx, dy)
            var dmax = 0.0
            // Guards the division when both ends coincide.
            if (len == 0.0) len = 1.0
            var idx = -1
            for (i in a + 1 until b) {
                val d = abs(x(p[i]) * dy - y(p[i]) * dx + bx * ay - by * ax) / len
                if (d > dmax) { idx = i; dmax = d }
            }
            if (dmax > tol && idx > 0) { keep[idx] = true; pila.add(intArrayOf(a, idx)); pila.add(intArrayOf(idx, b)) }
        }
        return p.filterIndexed { i, _ -> keep[i] }
    }

    fun polilinea3(p: List<DoubleArray>): String {   // 3D: {lat,lon,ele}
        val sb = StringBuilder(); var plat = 0; var plon = 0; var pele = 0
        for (pt in p) {
            // Scaling by 1e5 gives roughly 1 m steps. Each value is written as the difference from
            // the previous point, and a missing or NaN elevation is encoded as 0.
            val la = (pt[0] * 1e5).roundToInt(); val lo = (pt[1] * 1e5).roundToInt()
            val el = if (pt.size > 2 && !pt[2].isNaN()) pt[2].roundToInt() else 0
            enc3(sb, la - plat); enc3(sb, lo - plon); enc3(sb, el - pele)
            plat = la; plon = lo; pele = el
        }
        return sb.toString()
    }
    /**
     * Folds the sign by shifting left and inverting negatives, so -1 becomes 1 and 1 becomes 2. It
     * then emits 5-bit groups, lowest first, each plus 63, with 0x20 marking that more follow.
     * Example: 17 becomes 34, written as 'a' (97) then '@' (64).
     */
    private fun enc3(sb: StringBuilder, v: Int) {
        var x = if (v < 0) (v shl 1).inv() else (v shl 1)
        while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f)) + 63).toChar()); x = x shr 5 }
        sb.append((x + 63).toChar())
    }

    fun polilinea(p: List<DoubleArray>): String {
        val sb = StringBuilder(); var plat = 0; var plon = 0
        for (pt in p) {
            val la = (pt[0] * 1e5).roundToInt(); val lo = (pt[1] * 1e5).roundToInt()
            enc(sb, la - plat); enc(sb, lo - plon); plat = la; plon = lo
        }
        return sb.toString()
    }
    /**
     * Same encoding as enc3.
     */
    private fun enc(sb: StringBuilder, v: Int) {
        var x = if (v < 0) (v shl 1).inv() else (v shl 1)
        while (x >= 0x20) { sb.append(((0x20 or (x and 0x1f)) + 63).toChar()); x = x shr 5 }
        sb.append((x + 63).toChar())
    }
}
