/*
 * Drives MainActivity's download paths the way a page would: through the WebView's download
 * listener, through the blob JavaScript interface, and through the dialog shown after a PDF is
 * saved. It then checks the files written under a fake external storage root, the DownloadManager
 * request, the toasts and the intents launched inside a chooser. Each test gets a fresh activity
 * from the field initialisers, which run top to bottom, so the storage shadows are set and
 * Downloads is wiped before the activity starts. SombraWebView keeps the injected scripts and
 * exposes the registered JavaScript interfaces, and SombraImpresion records print jobs so printing
 * can be checked without a device.
 */
package com.elvilia.hormiguita

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import android.webkit.CookieManager
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Descargas, exportaciones blob y opciones del PDF guardado. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SombraWebView::class, SombraImpresion::class])
class DescargasTest {

    // Como en un dispositivo, Downloads queda dentro del almacenamiento externo; una sola raíz
    // para toda la JVM, porque FileProvider guarda sus raíces en caché.
    private val raiz = File("target/almacen").absoluteFile.also {
        // Both the storage root and the public directory point at the same folder, so the app's
        // Downloads folder and the descargas field below resolve to the same path.
        ShadowEnvironment.setExternalStorageDirectory(it.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(it.toPath())
    }
    /**
     * Wiped before the activity is built so every test starts with an empty Downloads folder; the
     * single() and size checks below depend on that.
     */
    private val descargas = File(raiz, Environment.DIRECTORY_DOWNLOADS).also { it.deleteRecursively() }
    /**
     * Built only after the storage shadows above are set, because the field initialisers run in
     * order.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = activity.webView
    private val sombra = Shadow.extract<SombraWebView>(web)
    /**
     * This is the object the activity registered under this name, and the tests call its methods
     * directly, as page JavaScript would.
     */
    private val blob = sombra.getJavascriptInterface("AndroidBlobDownloader") as MainActivity.BlobDownloadInterface

    /**
     * NO_WRAP keeps line breaks out of the encoded payload.
     */
    private fun base64(texto: String) = Base64.encodeToString(texto.toByteArray(), Base64.NO_WRAP)

    /** Intent que la app lanzó dentro de un selector (chooser). */
    private fun elegido(): Intent {
        // Takes the next started activity off the shadow's queue, so each call consumes one launch
        // and calls must match launches one for one.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * This is the content URI the app is expected to put in its intents for a file in Downloads.
     */
    private fun uriDe(nombre: String) = Uri.parse("content://com.elvilia.hormiguita.fileprovider/descargas/$nombre")

    /**
     * This test sends one download through the listener. The name is rebuilt from the MIME type,
     * so ventas.bin becomes ventas.xlsx, and the session cookie and user agent go into the request
     * headers. When the completion broadcast arrives with a successful status, a toast appears and
     * the file opens through a chooser.
     */
    @Test
    fun descargaVaAlDownloadManagerYAlTerminarSeAbre() {
        val url = "https://portal.example/?c=Ventas&a=Excel"
        // The cookie is set before the download starts so the app can read it from CookieManager
        // for this URL.
        CookieManager.getInstance().setCookie(url, "sesion=abc")
        val tipo = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        shadowOf(web).downloadListener.onDownloadStart(url, "Navegador/1.0", "attachment; filename=ventas.bin", tipo, 10)

        val gestor = shadowOf(activity.getSystemService(DownloadManager::class.java))
        // Index 0 is the first and only queued request, and the broadcast below reports id 0L to
        // match it.
        val peticion = gestor.getRequest(0)
        val datos = shadowOf(peticion)
        assertEquals("ventas.xlsx", datos.title)
        assertEquals(Uri.fromFile(File(descargas, "ventas.xlsx")), datos.destination)
        assertTrue(datos.requestHeaders.any { it.first == "Cookie" && "sesion=abc" in it.second })
        assertTrue(datos.requestHeaders.any { it.first == "User-Agent" && it.second == "Navegador/1.0" })

        // The shadow downloads nothing, so the file is written by hand before the successful
        // status is set.
        File(descargas, "ventas.xlsx").writeText("xlsx")
        datos.status = DownloadManager.STATUS_SUCCESSFUL
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // The completion receiver runs on the main looper, so the looper is idled before the toast
        // is checked.
        shadowOf(activity.mainLooper).idle()
        assertEquals("Completado: ventas.xlsx", ShadowToast.getTextOfLatestToast())
        val ver = elegido()
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals(uriDe("ventas.xlsx"), ver.data)
        assertEquals(tipo, ver.type)

        // Un PDF va al visor y un blob se lee con el script que entrega los datos a downloadFile
        shadowOf(web).downloadListener.onDownloadStart("https://portal.example/d/1", "", "", "application/pdf", 1)
        assertTrue(sombra.lastLoadedUrl.startsWith("https://docs.google.com/gview?embedded=true&url="))
        shadowOf(web).downloadListener.onDownloadStart("blob:https://portal.example/9", "", "", "text/csv", 1)
        assertTrue("AndroidBlobDownloader.downloadFile(base64, 'Exportacion_" in sombra.lastEvaluatedJavascript)
        // Still one request, which shows that neither the PDF nor the blob went through
        // DownloadManager.
        assertEquals(1, gestor.requestCount)

        // Al destruirse (rotación, nuevo arranque) la actividad suelta su receptor
        fun receptores() = shadowOf(activity.application).registeredReceivers
            .count { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
        val antes = receptores()
        // A second activity is created and destroyed; the receiver count only returns to its
        // earlier value if that activity unregistered its receiver on destroy.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(antes, receptores())
    }

    @Test
    fun exportacionBlobSeGuardaEnDescargasYSeAbre() {
        blob.downloadFile(base64("a;b\n1;2"), "clientes.csv", "text/csv")
        assertEquals("a;b\n1;2", File(descargas, "clientes.csv").readText())
        assertEquals("Guardado: clientes.csv", ShadowToast.getTextOfLatestToast())
        val ver = elegido()
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals(uriDe("clientes.csv"), ver.data)
    }

    @Test
    fun reglasDeNombreDeLasExportaciones() {
        blob.downloadFile(base64("x"), "reporte.xls", "application/vnd.ms-excel")
        blob.downloadFile(base64("x"), "reporte.txt", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        blob.downloadFile(base64("x"), "", "text/csv")
        blob.downloadFile(base64("x"), "0f8c2a4e-1b2c-4d5e-8f90-a1b2c3d4e5f6", "application/pdf")
        blob.downloadFile(base64("x"), "datos.bin", "image/png")
        val nombres = descargas.list()!!.sorted()
        assertEquals(listOf("reporte.xls", "reporte.xlsx"), nombres.filter { it.startsWith("reporte") })
        for (ext in listOf(".csv", ".pdf", ".png")) {
            // The pattern is the date, an underscore, six digits of time, then the extension.
            assertTrue(ext, nombres.any { it.matches(Regex("Exportacion_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\$ext")) })
        }
        // Exactly five files means no export overwrote another; the three generated names differ
        // only by extension, which keeps them apart even within one second.
        assertEquals(5, nombres.size)
    }

    @Test
    fun datosONombreMalosTerminanEnAvisoDeError() {
        blob.downloadFile(base64("x"), "../fuera.csv", "text/csv")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
        assertFalse(File(raiz, "fuera.csv").exists())
        blob.downloadFile("Zm9vY", "datos.csv", "text/csv") // base64 truncado
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
        assertFalse(File(descargas, "datos.csv").exists())
    }

    @Test
    fun pdfGuardadoOfreceVerImprimirYCompartir() {
        val contenido = "%PDF-1.4 factura"
        blob.printPdf(base64(contenido), "sin-extension")
        val guardado = descargas.listFiles()!!.single()
        assertTrue(guardado.name.matches(Regex("Documento_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.pdf")))
        val uri = uriDe(guardado.name)
        // Clicks an item on whichever alert dialog was shown last.
        fun opcion(indice: Int) {
            val dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            shadowOf(dialogo).clickOnItem(indice)
        }

        opcion(0)
        val ver = elegido()
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals(uri, ver.data)

        opcion(2)
        val compartir = elegido()
        assertEquals(Intent.ACTION_SEND, compartir.action)
        @Suppress("DEPRECATION")
        assertEquals(uri, compartir.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        opcion(1)
        // Printing launches no intent; the job lands in SombraImpresion under a name built from
        // the saved file name.
        val impresion = Shadow.extract<SombraImpresion>(activity.getSystemService(PrintManager::class.java))
        val (trabajo, adaptador) = impresion.trabajos.single()
        assertEquals("Hormiguita - ${guardado.name}", trabajo)
        var info: PrintDocumentInfo? = null
        // Layout is called with null attributes and signals, and the adapter must still report a
        // document-type result through the callback.
        adaptador.onLayout(null, null, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo?, cambio: Boolean) { info = i }
        }, null)
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info!!.contentType)
        val destino = File(raiz, "impreso.pdf")
        var paginas: Array<out PageRange>? = null
        // onWrite must copy the saved bytes into the descriptor and report all pages; readText
        // then compares the copy with the original content.
        ParcelFileDescriptor.open(destino, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use {
            adaptador.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(p: Array<out PageRange>?) { paginas = p }
            })
        }
        assertArrayEquals(arrayOf(PageRange.ALL_PAGES), paginas)
        assertEquals(contenido, destino.readText())
    }
}
