package es.caltetro.rutas

/** Si hay buzón, ejecuta en la web el js con el estado ('ok' o 'pendiente') ya sustituido. */
internal class HechoEstado(
    private val hayBuzon: Boolean,
    private val activity: GrabarActivity,
    private val js: String
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (hayBuzon) activity.runOnUiThread {
            activity.web.evaluateJavascript(js.replace("\u0001EST\u0001", if (on) "'ok'" else "'pendiente'"), null)
        }
    }
}
