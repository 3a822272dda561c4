/*
 * Checks MainActivity's WebView behaviour by calling its WebViewClient and WebChromeClient the way
 * the browser engine would. It covers the start-up splash and bar colours, progress, script
 * injection, link routing, error recovery, the PDF viewer with its floating buttons, popup windows
 * and printing. Each test builds a fresh activity in the field initialisers and captures the
 * client installed during setup, so later calls reach that instance. History is faked with the
 * shadow's pushEntryToHistory, and print requests are read back from SombraImpresion.
 */
package com.elvilia.hormiguita

import android.os.Looper
import android.os.Message
import android.print.PrintManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** La app tal como Robolectric la arranca; la prueba hace de portal web. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraWebView::class, SombraImpresion::class])
class PortalTest {

    private val portal = "https://portal.example/?c=Principal&a=Index"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.webView
    private val sombra = Shadow.extract<SombraWebView>(web)
    private val cliente = sombra.webViewClient
    private val impresion = Shadow.extract<SombraImpresion>(activity.getSystemService(PrintManager::class.java))

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Before any page finishes, the splash covers a hidden WebView. After onPageFinished, all
     * three marker names must appear among the injected scripts, and one simulated second later
     * the splash gives way to the WebView.
     */
    @Test
    fun arranqueMuestraElSplashCargaElPortalYDejaVerLaWeb() {
        assertTrue(visible(R.id.splashScreen))
        assertFalse(visible(R.id.webView))
        assertEquals(activity.getColor(R.color.status_bar_color), activity.window.statusBarColor)
        assertEquals(activity.getColor(R.color.splash_background), activity.window.navigationBarColor)
        assertEquals(portal, sombra.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)

        // A progress of 42 shows both in the bar and as text with a percent sign.
        sombra.webChromeClient.onProgressChanged(web, 42)
        assertEquals(42, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("42%", activity.findViewById<TextView>(R.id.progressText).text.toString())

        cliente.onPageFinished(web, portal)
        for (marca in listOf("_blobInterceptorInstalled", "_printHandlerInstalled", "_viewportFixInstalled")) {
            assertTrue(marca, sombra.scripts.any { marca in it })
        }
        // The switch happens on the main looper, so the clock is advanced by a second before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(visible(R.id.splashScreen))
        assertTrue(visible(R.id.webView))
    }

    @Test
    fun navegacionQuedaEnElWebViewYAtrasRetrocedeOSale() {
        // http, https and blob URLs stay in the WebView (false). Both the request overload and the
        // deprecated string overload are checked.
        for (url in listOf("https://portal.example/a", "http://portal.example/b", "blob:https://portal.example/1")) {
            assertFalse(url, cliente.shouldOverrideUrlLoading(web, peticion(url)))
            @Suppress("DEPRECATION")
            assertFalse(url, cliente.shouldOverrideUrlLoading(web, url))
        }
        // Other schemes are taken over by the app (true). The WebView loads nothing for them, as
        // the unchanged last loaded URL below shows.
        for (url in listOf("mailto:ventas@portal.example", "tel:5551234")) {
            assertTrue(url, cliente.shouldOverrideUrlLoading(web, peticion(url)))
            @Suppress("DEPRECATION")
            assertTrue(url, cliente.shouldOverrideUrlLoading(web, url))
        }
        assertEquals(portal, sombra.lastLoadedUrl)

        // There are two history entries: the first back press returns to the portal, and the
        // second, with no history left, finishes the activity.
        sombra.pushEntryToHistory(portal)
        sombra.pushEntryToHistory("https://portal.example/?c=Ventas")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(portal, web.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun erroresDeCacheVuelvenAtrasOCarganLaUltimaUrlValida() {
        val valida = "https://portal.example/?c=Clientes"
        val rota = "https://portal.example/?c=Rota"
        cliente.onPageStarted(web, valida, null)

        // Sin historial: -400 o ERR_CACHE_MISS recargan la última URL válida
        web.loadUrl(rota)
        cliente.onReceivedError(web, peticion(rota), errorDeCarga(-400, "Bad request"))
        assertEquals(valida, sombra.lastLoadedUrl)
        web.loadUrl(rota)
        cliente.onReceivedError(web, peticion(rota), errorDeCarga(-10, "net::ERR_CACHE_MISS"))
        assertEquals(valida, sombra.lastLoadedUrl)

        // Otro error, o el de un recurso de la página, no cambia nada
        web.loadUrl(rota)
        cliente.onReceivedError(web, peticion(rota), errorDeCarga(-2, "net::ERR_NAME_NOT_RESOLVED"))
        // principal = false marks a subresource, and its error changes nothing.
        cliente.onReceivedError(web, peticion("https://portal.example/logo.png", principal = false), errorDeCarga(-1, "Error"))
        assertEquals(rota, sombra.lastLoadedUrl)
        assertEquals(0, sombra.goBackInvocations)

        // Con historial: -1 vuelve atrás una sola vez
        sombra.pushEntryToHistory(portal)
        sombra.pushEntryToHistory(valida)
        sombra.pushEntryToHistory(rota)
        cliente.onReceivedError(web, peticion(rota), errorDeCarga(-1, "Error"))
        assertEquals(1, sombra.goBackInvocations)
        assertEquals(valida, web.url)
    }

    @Test
    fun enlacePdfAbreElVisorConBotonesDeCerrarEImprimir() {
        val pdf = "https://portal.example/?c=Reporte&a=Ver&format=pdf"
        assertTrue(cliente.shouldOverrideUrlLoading(web, peticion(pdf)))
        val visor = sombra.lastLoadedUrl
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + android.net.Uri.encode(pdf), visor)

        sombra.pushEntryToHistory(portal)
        sombra.pushEntryToHistory(visor)
        cliente.onPageFinished(web, visor)
        assertTrue(visible(R.id.fabClosePdf))
        assertTrue(visible(R.id.fabPrintPdf))

        // Print hands the WebView's own print adapter to the print manager and shows a toast.
        activity.findViewById<View>(R.id.fabPrintPdf).performClick()
        assertEquals(SombraWebView.ADAPTADOR_WEB, impresion.trabajos.single().second)
        assertEquals("Abriendo impresión...", ShadowToast.getTextOfLatestToast())

        // Close hides both buttons and goes back in history to the portal.
        activity.findViewById<View>(R.id.fabClosePdf).performClick()
        assertFalse(visible(R.id.fabClosePdf))
        assertFalse(visible(R.id.fabPrintPdf))
        assertEquals(portal, web.url)

        // Atrás, sin historial: vuelve a la última página que no era PDF
        val lista = "https://portal.example/?c=Reportes"
        // A finished non-PDF page becomes the return target, and the viewer page finishing after
        // it does not replace it.
        cliente.onPageFinished(web, lista)
        cliente.onPageFinished(web, visor)
        // With no history, back loads lista instead of finishing the activity.
        sombra.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(visible(R.id.fabClosePdf))
        assertEquals(lista, sombra.lastLoadedUrl)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun ventanaNuevaCargaEnElWebViewPrincipalOEnElVisor() {
        val mensaje = Message.obtain(android.os.Handler(Looper.getMainLooper()))
        mensaje.obj = web.WebViewTransport()
        assertTrue(sombra.webChromeClient.onCreateWindow(web, false, true, mensaje))
        val nueva = (mensaje.obj as WebView.WebViewTransport).webView
        val clienteNueva = shadowOf(nueva).webViewClient

        assertTrue(clienteNueva.shouldOverrideUrlLoading(nueva, peticion("https://portal.example/?c=Detalle")))
        assertEquals("https://portal.example/?c=Detalle", sombra.lastLoadedUrl)
        clienteNueva.shouldOverrideUrlLoading(nueva, peticion("https://portal.example/f/factura.pdf"))
        assertTrue(sombra.lastLoadedUrl.startsWith("https://docs.google.com/gview?embedded=true&url="))
    }

    @Test
    fun laPaginaImprimePorAndroidPrintYAndroidBlobDownloader() {
        cliente.onPageStarted(web, portal, null)
        assertTrue("_printHandlerInstalled" in sombra.lastEvaluatedJavascript)

        (sombra.getJavascriptInterface("AndroidPrint") as MainActivity.PrintJsInterface).print()
        (sombra.getJavascriptInterface("AndroidBlobDownloader") as MainActivity.BlobDownloadInterface).requestPrintPage()
        assertEquals(listOf("Hormiguita - Documento", "Hormiguita - Página Web"), impresion.trabajos.map { it.first })
        assertTrue(impresion.trabajos.all { it.second == SombraWebView.ADAPTADOR_WEB })
    }

    @Test
    fun reconoceLasFormasDeUnaUrlPdf() {
        val pdf = listOf("https://p.example/a.PDF", "https://p.example/a.pdf?v=2", "https://p.example/pdf/7",
            "https://p.example/?type=pdf", "https://p.example/?format=pdf")
        val noPdf = listOf("https://p.example/pdfs", "https://p.example/a.pdfx", "https://p.example/?c=Ventas")
        for (url in pdf) assertTrue(url, cliente.shouldOverrideUrlLoading(web, peticion(url)))
        for (url in noPdf) assertFalse(url, cliente.shouldOverrideUrlLoading(web, peticion(url)))
    }
}
