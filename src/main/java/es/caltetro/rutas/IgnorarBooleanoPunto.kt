package es.caltetro.rutas

/** Recibe el resultado y no hace nada con él. */
internal object IgnorarBooleanoPunto : (Boolean) -> Unit {
    /**
     * Intentionally empty: both true and false are dropped.
     */
    override fun invoke(added: Boolean) {}
}
