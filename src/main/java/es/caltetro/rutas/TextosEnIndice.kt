package es.caltetro.rutas

import org.json.JSONArray

/** Devuelve el texto que hay en la posición indicada de la lista. */
internal class TextosEnIndice(private val array: JSONArray) : (Int) -> CharSequence {
    /**
     * Throws JSONException when i is out of range; no default is supplied.
     */
    override fun invoke(i: Int): CharSequence = array.getString(i)
}
