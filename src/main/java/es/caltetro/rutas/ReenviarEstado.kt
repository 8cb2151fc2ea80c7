package es.caltetro.rutas

/** Si [hay] es cierto, ejecuta en la web el js con el estado ('ok' o 'pendiente') ya sustituido. */
internal class ReenviarEstado(
    private val hay: Boolean,
    private val activity: GrabarActivity,
    private val js: String
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (hay) activity.runOnUiThread {
            activity.web.evaluateJavascript(js.replace("\u0001EST\u0001", if (on) "'ok'" else "'pendiente'"), null)
        }
    }
}
