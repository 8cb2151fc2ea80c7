package es.caltetro.rutas

import java.io.File

/** Deja pasar los archivos y fuera las carpetas. */
internal object EsArchivo : (File) -> Boolean {
    /**
     * Directories and paths that do not exist both yield false.
     */
    override fun invoke(archivo: File): Boolean = archivo.isFile
}
