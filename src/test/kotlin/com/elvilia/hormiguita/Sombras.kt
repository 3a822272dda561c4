/*
 * Test doubles for Robolectric. SombraWebView extends the stock WebView shadow to keep every
 * evaluated script and to return one shared print adapter, and SombraImpresion replaces the print
 * manager by recording each job name and adapter. Two helpers build the navigation request and
 * load error objects that the WebView clients receive. The shadows only take effect in test
 * classes that list them in @Config(shadows = ...).
 */
package com.elvilia.hormiguita

import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** WebView de Robolectric que además guarda cada script inyectado y da un adaptador de impresión. */
@Implements(WebView::class)
class SombraWebView : ShadowWebView() {
    /**
     * Every evaluated script is kept in call order, not just the last one.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The parent runs first, so lastEvaluatedJavascript is still kept alongside this list.
        super.evaluateJavascript(script, callback)
        scripts += script
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter = ADAPTADOR_WEB

    companion object {
        /**
         * It does nothing on layout or write and only serves as a marker.
         */
        val ADAPTADOR_WEB = object : PrintDocumentAdapter() {
            override fun onLayout(a: PrintAttributes?, b: PrintAttributes?, c: android.os.CancellationSignal?,
                                  d: LayoutResultCallback?, e: android.os.Bundle?) = Unit
            override fun onWrite(a: Array<out android.print.PageRange>?, b: android.os.ParcelFileDescriptor?,
                                 c: android.os.CancellationSignal?, d: WriteResultCallback?) = Unit
        }
    }
}

/** Servicio de impresión del dispositivo: anota cada trabajo que la app le entrega. */
@Implements(PrintManager::class)
class SombraImpresion {
    val trabajos = mutableListOf<Pair<String, PrintDocumentAdapter>>()

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        // Jobs are appended in call order so tests can read names by position; the return is null,
        // since no real PrintJob exists.
        trabajos += printJobName to documentAdapter
        return null
    }
}

/** Petición de navegación como la que entrega el WebView. */
fun peticion(url: String, principal: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // Defaults to true; passing false models a subresource such as an image.
    override fun isForMainFrame() = principal
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Error de carga como el que entrega el WebView. */
fun errorDeCarga(codigo: Int, descripcion: String) = object : WebResourceError() {
    override fun getErrorCode() = codigo
    override fun getDescription(): CharSequence = descripcion
}
