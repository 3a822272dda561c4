package com.elvilia.hormiguita

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Arranque de la app (no es una prueba): Robolectric hace de dispositivo, lanza la actividad
 * LAUNCHER del manifiesto e imprime lo que muestra la pantalla; luego hace de portal web
 * (progreso y fin de carga) y vuelve a imprimirla. Se ejecuta con: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {

    @Test
    fun arrancar() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val clase = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(clase, intent).setup().get()
        val webView = (activity as MainActivity).webView
        val web = shadowOf(webView)
        mostrar("Al abrir", activity)
        println("URL cargada: ${web.lastLoadedUrl}")

        web.webChromeClient.onProgressChanged(webView, 100)
        web.webViewClient.onPageFinished(webView, web.lastLoadedUrl)
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        mostrar("Con la página cargada", activity)
    }

    private fun mostrar(titulo: String, activity: Activity) {
        println("== $titulo ==")
        val vistas = listOf("splashScreen" to R.id.splashScreen, "webView" to R.id.webView,
            "fabClosePdf" to R.id.fabClosePdf, "fabPrintPdf" to R.id.fabPrintPdf)
        for ((nombre, id) in vistas) {
            val visible = activity.findViewById<View>(id).visibility == View.VISIBLE
            println("$nombre: ${if (visible) "visible" else "oculto"}")
        }
        println("progressText: ${activity.findViewById<TextView>(R.id.progressText).text}")
    }
}
