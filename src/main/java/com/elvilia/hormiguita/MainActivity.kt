/*
 * Hosts the portal site in a full-screen WebView and hands the page's downloads, printing and PDF
 * viewing over to Android. onCreate sets up the WebView clients, the download listener, the
 * completion receiver, the back handler and the floating buttons, and then loads the start URL.
 * Each page load injects scripts that call back into Kotlin through the AndroidBlobDownloader and
 * AndroidPrint interfaces. Files arrive either as base64 from page scripts, written straight into
 * the public Downloads folder, or through DownloadManager, whose completion broadcast is matched
 * to a name through downloadIdToFileName. PDF links open in the online gview viewer inside the
 * same WebView, and isViewingPdf and isPrintingOrReturning steer the floating buttons and the back
 * key.
 */
package com.elvilia.hormiguita

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Message
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Single activity that owns the WebView and all navigation, download and print state. Every
 * mutable field below is read and written from UI-thread callbacks; the JavaScript bridge methods
 * hop to the UI thread before touching that state.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "HormiguitaApp"
    }

    /**
     * Not private, so code outside the class can reach the WebView. It is assigned in onCreate and
     * must not be touched before that.
     */
    lateinit var webView: WebView
    /**
     * Start page, and the initial fallback for both lastNonPdfUrl and lastValidUrl until real
     * navigation replaces them.
     */
    private val webUrl = "https://portal.example/?c=Principal&a=Index"
    private lateinit var splashScreen: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var fabClosePdf: FloatingActionButton
    private lateinit var fabPrintPdf: FloatingActionButton
    /**
     * DownloadManager id mapped to the file name chosen when the request was enqueued. The
     * completion receiver uses it to tell this activity's downloads apart from any others, and
     * removes each entry once it is handled.
     */
    private val downloadIdToFileName = mutableMapOf<Long, String>()
    /**
     * True only between showPdfMode and hidePdfMode. The back handler checks it first, so back
     * closes the viewer instead of walking WebView history.
     */
    private var isViewingPdf = false
    /**
     * Page to return to when the PDF viewer is closed and the WebView has no history to go back
     * to. It never holds a PDF or gview URL.
     */
    private var lastNonPdfUrl = webUrl
    /**
     * Last http(s) page that began loading, used to recover from main-frame load errors. Unlike
     * lastNonPdfUrl, it skips about:blank and non-http schemes.
     */
    private var lastValidUrl = webUrl
    /**
     * Set when the print dialog is opened from printWebView. The next back press clears it, and
     * uses WebView history if there is any.
     */
    private var isPrintingOrReturning = false
    /**
     * Assigned in registerDownloadReceiver and unregistered in onDestroy, so onCreate must always
     * reach registerDownloadReceiver.
     */
    private lateinit var onDownloadComplete: BroadcastReceiver

    /**
     * The order matters here: window colours are set before the layout is inflated, all views are
     * looked up before any setup method uses them, and the clients and listeners are attached
     * before loadUrl, so the first page load already goes through them.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        splashScreen = findViewById(R.id.splashScreen)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)
        fabClosePdf = findViewById(R.id.fabClosePdf)
        fabPrintPdf = findViewById(R.id.fabPrintPdf)

        // The splash stays on screen and the WebView stays hidden until the first onPageFinished
        // fades the splash out in hideSplashScreen.
        splashScreen.visibility = View.VISIBLE
        webView.visibility = View.GONE

        setupWebView()
        setupDownloadListener()
        registerDownloadReceiver()
        setupBackPressHandler()
        setupPdfButtons()
        webView.loadUrl(webUrl)
    }

    /**
     * Status and navigation bar colours come from resources; content is laid out inside the system
     * bars, and light-status-bar mode is off so the bar icons are drawn light.
     */
    private fun setupStatusBar() {
        window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_color)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.splash_background)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = false
    }

    /**
     * Sets up the WebView and its two clients. The injected scripts depend on JavaScript being
     * enabled and on the two interfaces registered here under the exact names they call.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setupWebView() {
        // Habilitar depuración remota de Chrome
        WebView.setWebContentsDebuggingEnabled(true)
        
        // Multiple-window support together with JavaScript-opened windows makes window.open and
        // target=_blank links reach onCreateWindow below instead of being ignored.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT  // Usar caché normal, no limpiar
            // Pages served over https may not load any http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(true)
            mediaPlaybackRequiresUserGesture = false
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        webView.isHorizontalScrollBarEnabled = false
        // Asks the parent view not to intercept this touch stream, so scroll and zoom gestures
        // stay with the WebView. Returning false lets the WebView still handle the event itself.
        webView.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
        // The names "AndroidBlobDownloader" and "AndroidPrint" must match the identifiers used
        // inside the injected JavaScript, or those calls fail inside the page.
        webView.addJavascriptInterface(BlobDownloadInterface(), "AndroidBlobDownloader")
        webView.addJavascriptInterface(PrintJsInterface(), "AndroidPrint")

        webView.webViewClient = object : WebViewClient() {
            // Runs at the start of each navigation. It injects the print handler and records which
            // URLs may be used later as return or recovery targets.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                
                // Inyectar print handler ANTES de que cargue la página
                if (view != null) {
                    // The same handler is injected again in onPageFinished. The
                    // window._printHandlerInstalled guard inside the script turns a second run
                    // into a no-op whenever the first one already ran on the same window.
                    injectPrintHandler()
                }
                
                url?.let {
                    if (!isPdfUrl(it) && !it.contains("docs.google.com/gview")) {
                        lastNonPdfUrl = it
                        // Guardar última URL válida que no sea about:blank
                        if (!it.contains("about:blank") && it.startsWith("http")) {
                            lastValidUrl = it
                            Log.d(TAG, "URL válida guardada: $it")
                        }
                    }
                }
            }

            // Handles load errors on API 23 and later. Only main-frame failures with the unknown
            // code, code -400 or an ERR_CACHE_MISS description trigger recovery; failed images,
            // scripts or other errors are only logged.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                val errorCode = error?.errorCode
                val description = error?.description?.toString() ?: ""
                val url = request?.url?.toString() ?: ""
                
                Log.e(TAG, "Error en WebView: código=$errorCode, desc=$description, url=$url")
                
                // Error ERROR_UNKNOWN (-1), -400 o ERR_CACHE_MISS de la página (no de un recurso como una imagen)
                if (request?.isForMainFrame == true && (errorCode == WebViewClient.ERROR_UNKNOWN ||
                    description.contains("ERR_CACHE_MISS", ignoreCase = true) || errorCode == -400)) {
                    Log.w(TAG, "Error de caché detectado, intentando volver a URL válida: $lastValidUrl")
                    // Recovery first goes back in history. Without history it reloads
                    // lastValidUrl, but never when that is the very URL that just failed, which
                    // would simply repeat the same failure.
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else if (lastValidUrl != url) {
                        webView.loadUrl(lastValidUrl)
                    }
                }
            }
            
            // Older callback. The SDK check limits recovery to devices below API 23, so the same
            // error is not handled twice on newer devices, where the override above is also
            // invoked.
            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(TAG, "Error en WebView (deprecated): código=$errorCode, desc=$description, url=$failingUrl")
                
                // Error ERROR_UNKNOWN (-1), -400 o ERR_CACHE_MISS; desde API 23 llega aquí por super del anterior, que ya lo atendió
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && (errorCode == WebViewClient.ERROR_UNKNOWN ||
                    description?.contains("ERR_CACHE_MISS", ignoreCase = true) == true || errorCode == -400)) {
                    Log.w(TAG, "Error de caché detectado, intentando volver a URL válida: $lastValidUrl")
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else if (lastValidUrl != failingUrl) {
                        webView.loadUrl(lastValidUrl)
                    }
                }
            }

            // Runs after every load: fades out the splash on the first load only, injects the
            // three scripts, each guarded against running twice in the same window, and switches
            // PDF mode on for viewer pages and off for all others.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideSplashScreen()
                injectBlobDownloadScript()
                injectPrintHandler()
                injectViewportFix()
                url?.let { currentUrl ->
                    if (currentUrl.contains("docs.google.com/gview")) {
                        // Shows the close and print buttons. This is the only place where a page
                        // load turns PDF mode on.
                        showPdfMode()
                    } else {
                        hidePdfMode()
                        // Leaving the viewer also refreshes the return target, which here may
                        // include about:blank, unlike lastValidUrl.
                        lastNonPdfUrl = currentUrl
                    }
                }
            }

            // Returning true cancels the WebView's own navigation. PDF links are sent to the
            // viewer, blob and http(s) URLs load normally, and any other scheme, such as "tel:" or
            // "mailto:", is dropped without opening anything.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request returns false, letting the WebView handle it, whereas the
                // deprecated overload below returns true for a null URL.
                val url = request?.url?.toString() ?: return false
                if (isPdfUrl(url)) {
                    openPdfInViewer(url)
                    return true
                }
                if (url.startsWith("blob:")) return false
                if (url.startsWith("http://") || url.startsWith("https://")) return false
                return true
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url ?: return true
                if (isPdfUrl(url)) {
                    openPdfInViewer(url)
                    return true
                }
                if (url.startsWith("blob:")) return false
                if (url.startsWith("http://") || url.startsWith("https://")) return false
                return true
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Mirrors load progress, from 0 to 100, into the splash screen's bar and label; for
            // example 45 shows as "45%".
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar.progress = newProgress
                progressText.text = "$newProgress%"
            }

            // Popup requests are caught by an offscreen WebView that is never added to the layout.
            // Its first navigation is redirected into the main WebView or the PDF viewer and is
            // always cancelled, so no second window is shown.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val newWebView = WebView(this@MainActivity)
                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        // If the request is null this yields the text "null", which then takes the
                        // non-PDF branch.
                        val url = request?.url.toString()
                        if (isPdfUrl(url)) {
                            openPdfInViewer(url)
                        } else {
                            webView.loadUrl(url)
                        }
                        return true
                    }
                }
                // Handing the new WebView back through the message transport is what completes
                // window creation; returning true tells the WebView that a window was supplied.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = newWebView
                resultMsg?.sendToTarget()
                return true
            }
        }
    }

    /**
     * Installs page-side hooks for blob downloads. Blob links clicked in the page, window.open
     * calls with blob URLs and PDF blob creation are intercepted; the blob is read with XHR as an
     * array buffer, converted to base64 and passed to AndroidBlobDownloader.downloadFile.
     */
    private fun injectBlobDownloadScript() {
        // The window._blobInterceptorInstalled flag keeps repeat injections from stacking click
        // listeners or wrapping window.open twice. The click listener runs in the capture phase
        // and climbs to the nearest anchor. A blob opened through window.open is always named
        // "documento.pdf" and returns null to the page. A generic or missing content type is
        // replaced when the first bytes match one of two fixed signatures.
        val js = """
            (function() {
                if (window._blobInterceptorInstalled) return;
                window._blobInterceptorInstalled = true;
                
                function arrayBufferToBase64(buffer) {
                    var binary = '';
                    var bytes = new Uint8Array(buffer);
                    var len = bytes.byteLength;
                    for (var i = 0; i < len; i++) {
                        binary += String.fromCharCode(bytes[i]);
                    }
                    return window.btoa(binary);
                }
                
                // Función para procesar URLs blob
                function processBlobUrl(blobUrl, fileName, forPrint) {
                    var xhr = new XMLHttpRequest();
                    xhr.open('GET', blobUrl, true);
                    xhr.responseType = 'arraybuffer';
                    
                    xhr.onload = function() {
                        if (xhr.status === 200) {
                            var arrayBuffer = xhr.response;
                            var base64 = arrayBufferToBase64(arrayBuffer);
                            var bytes = new Uint8Array(arrayBuffer);
                            
                            var contentType = xhr.getResponseHeader('Content-Type') || 'application/octet-stream';
                            
                            // Detectar tipo por magic bytes
                            if (contentType === 'application/octet-stream' || !contentType) {
                                if (bytes[0] === 0x50 && bytes[1] === 0x4B) {
                                    contentType = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet';
                                } else if (bytes[0] === 0x25 && bytes[1] === 0x50 && bytes[2] === 0x44 && bytes[3] === 0x46) {
                                    contentType = 'application/pdf';
                                }
                            }
                            
                            console.log('Procesando archivo, tipo:', contentType, 'nombre:', fileName);
                            AndroidBlobDownloader.downloadFile(base64, fileName, contentType);
                        }
                    };
                    
                    xhr.onerror = function() {
                        console.error('Error al procesar blob URL');
                    };
                    
                    xhr.send();
                }
                
                // Interceptar clicks en enlaces blob
                document.addEventListener('click', function(e) {
                    var target = e.target;
                    while (target && target.tagName !== 'A') {
                        target = target.parentElement;
                    }
                    
                    if (target && target.href && target.href.startsWith('blob:')) {
                        e.preventDefault();
                        e.stopPropagation();
                        
                        var fileName = target.download || target.getAttribute('download') || '';
                        console.log('Interceptando blob download, fileName:', fileName);
                        
                        processBlobUrl(target.href, fileName, false);
                        return false;
                    }
                }, true);
                
                // Interceptar apertura de nuevas ventanas con blob URLs
                var originalOpen = window.open;
                window.open = function(url, name, specs) {
                    if (url && url.startsWith('blob:')) {
                        console.log('window.open con blob interceptado:', url);
                        processBlobUrl(url, 'documento.pdf', false);
                        return null;
                    }
                    return originalOpen.apply(this, arguments);
                };
                
                // Interceptar URL.createObjectURL para detectar PDFs
                var originalCreateObjectURL = URL.createObjectURL;
                URL.createObjectURL = function(blob) {
                    var url = originalCreateObjectURL.call(URL, blob);
                    
                    if (blob && blob.type && blob.type.includes('pdf')) {
                        console.log('PDF blob creado:', url, 'tipo:', blob.type);
                        // Guardar referencia para posible impresión posterior
                        window._lastPdfBlobUrl = url;
                    }
                    
                    return url;
                };
                
                console.log('Blob interceptor con soporte de impresión instalado correctamente');
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Decodes a base64 PDF, stores it in Downloads and offers the view, print and share dialog.
     * Any failure, including a rejected file name, ends in the catch block with a toast instead of
     * a crash.
     */
    private fun savePdfAndPrint(base64Data: String, fileName: String) {
        try {
            val byteArray = Base64.decode(base64Data, Base64.NO_WRAP)
            Log.d(TAG, "PDF decodificado, tamaño: ${byteArray.size} bytes")

            // A given name is kept only when it is non-blank and ends in ".pdf" in any letter
            // case, so "Report.PDF" is kept while "Report" or "Report.txt" becomes
            // "Documento_<timestamp>.pdf".
            val finalFileName = if (fileName.isNotBlank() && fileName.lowercase().endsWith(".pdf")) {
                fileName
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
                val timestamp = sdf.format(Date())
                "Documento_$timestamp.pdf"
            }

            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir.exists()) downloadDir.mkdirs()

            // resolveInDirectory throws SecurityException for names that resolve outside
            // Downloads, which the catch below reports in a toast.
            val file = resolveInDirectory(downloadDir, finalFileName)
            // FileOutputStream truncates an existing file, so saving a second file under the same
            // name replaces the first one.
            FileOutputStream(file).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }

            Log.d(TAG, "PDF guardado: ${file.absolutePath}, tamaño: ${file.length()}")
            Toast.makeText(this, "PDF guardado: $finalFileName", Toast.LENGTH_SHORT).show()

            // The authority has to be the app package name plus ".fileprovider"; FileProvider
            // throws when no provider with that authority covers the file, and the catch then
            // handles it.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            showPdfOptions(file, uri, "application/pdf")
        } catch (e: Exception) {
            Log.e(TAG, "Error al guardar/imprimir PDF", e)
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Prints the current WebView contents with the WebView's own print adapter and default print
     * attributes. Unlike printWebView, it leaves isPrintingOrReturning unchanged, so the back key
     * afterwards behaves normally.
     */
    private fun printWebPage() {
        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = getString(R.string.app_name) + " - Página Web"
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            printManager.print(jobName, printAdapter, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error al imprimir página web", e)
            Toast.makeText(this, "Error al imprimir: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Exposed to page JavaScript as AndroidBlobDownloader. WebView calls interface methods off the
     * main thread, so each method only logs and then posts its work to the UI thread, where files,
     * dialogs and toasts are handled.
     */
    inner class BlobDownloadInterface {

        @JavascriptInterface
        fun downloadFile(base64Data: String, fileName: String, mimeType: String) {
            Log.d(TAG, "downloadFile llamado - fileName: $fileName, mimeType: $mimeType, dataLength: ${base64Data.length}")
            runOnUiThread {
                // mimeType here is the type the script settled on, and it decides both the saved
                // extension and how openFile launches the file.
                saveFile(base64Data, fileName, mimeType)
            }
        }

        @JavascriptInterface
        fun printPdf(base64Data: String, fileName: String) {
            Log.d(TAG, "printPdf llamado - fileName: $fileName, dataLength: ${base64Data.length}")
            runOnUiThread {
                savePdfAndPrint(base64Data, fileName)
            }
        }

        @JavascriptInterface
        fun requestPrintPage() {
            Log.d(TAG, "requestPrintPage llamado - imprimiendo página web")
            runOnUiThread {
                printWebPage()
            }
        }
    }

    /**
     * Interfaz JavaScript para interceptar print() y convertirlo a PrintManager nativo
     */
    inner class PrintJsInterface {
        /**
         * Exposed to page JavaScript as AndroidPrint. Both the replaced window.print and the
         * print-button click handler land here, and it runs the same printWebView path as the
         * floating print button, so it also sets isPrintingOrReturning.
         */
        @JavascriptInterface
        fun print() {
            Log.d(TAG, "========================================")
            Log.d(TAG, "AndroidPrint.print() LLAMADO desde JavaScript")
            Log.d(TAG, "Iniciando impresión del WebView...")
            Log.d(TAG, "========================================")
            
            // Usar el mismo método que los botones flotantes
            runOnUiThread {
                try {
                    // The try/catch surrounds the posted call on the UI thread, so a failure turns
                    // into a toast instead of an uncaught exception on the main thread.
                    printWebView()
                    Log.d(TAG, "printWebView() ejecutado exitosamente")
                } catch (e: Exception) {
                    Log.e(TAG, "Error al llamar printWebView()", e)
                    Toast.makeText(
                        this@MainActivity, 
                        "Error al imprimir: ${e.message}", 
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Inyecta un handler de impresión global que intercepta window.print()
     * y usa el PrintManager nativo de Android
     */
    private fun injectPrintHandler() {
        // The script replaces window.print with a call to AndroidPrint.print and adds a
        // capture-phase click listener. That listener walks from the click target up to body and
        // matches a BUTTON, A or INPUT whose trimmed text is exactly "Imprimir", or class names
        // that combine imprimir with btn, button or icon. A match cancels the click and calls
        // AndroidPrint.print after 50 ms. When the bridge is not yet present, it retries every 100
        // ms and gives up after 21 retries, about 2.1 seconds.
        val js = """
            (function() {
                if (window._printHandlerInstalled) return;
                window._printHandlerInstalled = true;
                
                console.log('[Hormiguita] Instalando print handler global...');
                
                // Función para instalar el interceptor
                function installInterceptor() {
                    if (typeof AndroidPrint !== 'undefined' && AndroidPrint.print) {
                        console.log('[Hormiguita] AndroidPrint disponible, inyectando interceptor');
                        
                        // Reemplazar window.print
                        window.print = function() {
                            console.log('[Hormiguita] ========================================');
                            console.log('[Hormiguita] window.print() INTERCEPTADO');
                            console.log('[Hormiguita] Llamando a AndroidPrint.print()...');
                            console.log('[Hormiguita] ========================================');
                            
                            try {
                                AndroidPrint.print();
                                console.log('[Hormiguita] AndroidPrint.print() llamado exitosamente');
                            } catch (e) {
                                console.error('[Hormiguita] Error al llamar AndroidPrint.print():', e);
                            }
                        };
                        
                        // Manejador MÁS ESPECÍFICO de clics solo en botones de imprimir
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            var isPrintButton = false;
                            
                            // SOLO buscar botones cuyo TEXTO sea exactamente "Imprimir"
                            while (target && target !== document.body) {
                                // Criterio 1: El texto es exactamente "Imprimir"
                                if (target.textContent) {
                                    var text = target.textContent.trim();
                                    // Solo aceptar si el texto es exactamente "Imprimir" y es un botón o enlace
                                    if (text === 'Imprimir' && (target.tagName === 'BUTTON' || target.tagName === 'A' || target.tagName === 'INPUT')) {
                                        isPrintButton = true;
                                        console.log('[Hormiguita] BOTÓN IMPRIMIR detectado por texto exacto');
                                        break;
                                    }
                                }
                                
                                // Criterio 2: Por clase específica e icono  
                                if (target.className && typeof target.className === 'string') {
                                    var classes = target.className.toLowerCase();
                                    // Ser muy específico: imprimir + (btn o icon o button)
                                    if ((classes.includes('imprimir') && (classes.includes('btn') || classes.includes('button') || classes.includes('icon'))) ||
                                        (classes.includes('print') && !classes.includes('prin') && (classes.includes('btn') || classes.includes('button')))) {
                                        isPrintButton = true;
                                        console.log('[Hormiguita] BOTÓN IMPRIMIR detectado por clase específica:', target.className);
                                        break;
                                    }
                                }
                                
                                target = target.parentElement;
                            }
                            
                            if (isPrintButton) {
                                console.log('[Hormiguita] Interceptando click de impresión');
                                e.preventDefault();
                                e.stopPropagation();
                                
                                setTimeout(function() {
                                    if (typeof AndroidPrint !== 'undefined' && AndroidPrint.print) {
                                        try {
                                            AndroidPrint.print();
                                        } catch (err) {
                                            console.error('[Hormiguita] Error:', err);
                                        }
                                    }
                                }, 50);
                                
                                return false;
                            }
                        }, true);
                        
                        console.log('[Hormiguita] Interceptor de window.print() instalado correctamente');
                        return true;
                    } else {
                        console.warn('[Hormiguita] AndroidPrint aún no disponible, reintentando...');
                        return false;
                    }
                }
                
                // Intentar instalar el interceptor
                if (!installInterceptor()) {
                    var retries = 0;
                    var retryInterval = setInterval(function() {
                        if (installInterceptor() || ++retries > 20) {
                            clearInterval(retryInterval);
                        }
                    }, 100);
                }
                
                console.log('[Hormiguita] Print handler instalado');
            })();
        """.trimIndent()
        // The callback only logs what the script returned, which for this IIFE is normally "null".
        webView.evaluateJavascript(js) { result ->
            Log.d(TAG, "Print handler inyectado, resultado: $result")
        }
    }

    /**
     * Fuerza el viewport del WebView para que se comporte dentro de la pantalla
     * y evita scroll horizontal
     */
    private fun injectViewportFix() {
        // Adds a viewport meta tag when the page has none. When the tag exists without
        // maximum-scale, its whole content is replaced, so "width=device-width, initial-scale=1"
        // also ends up with user-scalable=0. It then appends a style sheet that hides horizontal
        // overflow on the page while modal tables scroll sideways, and watches body for newly
        // added elements with the modal or modal-dialog class, giving them an inline width of 100%
        // minus 20px. Only the added nodes themselves are checked, not their descendants.
        val js = """
            (function() {
                if (window._viewportFixInstalled) return;
                window._viewportFixInstalled = true;
                
                // Solo agregar viewport si no existe - NO sobreescribir el del sitio
                var viewport = document.querySelector('meta[name="viewport"]');
                if (!viewport) {
                    viewport = document.createElement('meta');
                    viewport.name = 'viewport';
                    viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0';
                    document.head.appendChild(viewport);
                } else {
                    // Actualizar viewport existente si no tiene max-scale
                    if (!viewport.content.includes('maximum-scale')) {
                        viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0';
                    }
                }
                
                // Inyectar CSS minimalista para prevenir scroll horizontal
                var style = document.createElement('style');
                style.id = 'hormiguita-viewport-fix';
                style.textContent = `
                    /* Solo prevenir scroll horizontal global */
                    html, body {
                        overflow-x: hidden !important;
                    }
                    
                    /* No forzar max-width en todo, es muy destructivo */
                    
                    /* Dejar modales con su tamaño natural, sin imposiciones */
                    .modal {
                        overflow-x: hidden !important;
                    }
                    
                    .modal-dialog {
                        /* Permitir que Bootstrap maneje el ancho naturalmente */
                    }

                    /* Evitar desbordes de controles dentro del modal */
                    .modal .modal-content,
                    .modal .modal-body,
                    .modal .form-group,
                    .modal .input-group,
                    .modal .form-control,
                    .modal input,
                    .modal select,
                    .modal textarea,
                    .modal .dropdown-toggle,
                    .modal .select2-container,
                    .modal .select2-selection,
                    .modal .select2-search__field,
                    .modal .dropdown-menu {
                        box-sizing: border-box !important;
                        max-width: 100% !important;
                    }

                    /* Mostrar completo el texto largo de productos/servicios */
                    .modal .dropdown-menu li,
                    .modal .dropdown-menu li a,
                    .modal .select2-results__option,
                    .modal .select2-selection__rendered {
                        white-space: normal !important;
                        word-break: break-word !important;
                        overflow-wrap: anywhere !important;
                    }

                    /* Buscador principal (DataTables/filtros): evitar desborde horizontal */
                    .dataTables_wrapper,
                    .dataTables_filter,
                    .dataTables_filter label {
                        max-width: 100% !important;
                        width: 100% !important;
                        box-sizing: border-box !important;
                    }

                    .dataTables_filter input,
                    .dt-search input,
                    input[type="search"] {
                        display: block !important;
                        width: 100% !important;
                        max-width: 100% !important;
                        min-width: 0 !important;
                        box-sizing: border-box !important;
                    }

                    /* Modales de visualización: evitar que campos se salgan */
                    .modal .row,
                    .modal [class*="col-"],
                    .modal .form-inline,
                    .modal .input-group,
                    .modal .input-group > * {
                        max-width: 100% !important;
                        min-width: 0 !important;
                        box-sizing: border-box !important;
                    }

                    /* Tablas en modales: permitir scroll horizontal, no recorte */
                    .modal .modal-body,
                    .modal .table-responsive,
                    .modal .dataTables_wrapper,
                    .modal .dataTables_scroll,
                    .modal .dataTables_scrollBody {
                        overflow-x: auto !important;
                        -webkit-overflow-scrolling: touch !important;
                    }

                    .modal table,
                    .modal .table,
                    .modal .dataTable {
                        width: max-content !important;
                        min-width: 100% !important;
                        max-width: none !important;
                    }
                `;
                document.head.appendChild(style);
                
                // Monitorear cambios en el DOM y ajustar elementos dinámicos
                if (window.MutationObserver) {
                    var observer = new MutationObserver(function(mutations) {
                        mutations.forEach(function(mutation) {
                            if (mutation.addedNodes.length) {
                                mutation.addedNodes.forEach(function(node) {
                                    if (node.nodeType === 1 && node.classList) { // Element node
                                        if (node.classList.contains('modal') || node.classList.contains('modal-dialog')) {
                                            node.style.maxWidth = '100%';
                                            node.style.width = 'calc(100% - 20px)';
                                        }
                                    }
                                });
                            }
                        });
                    });
                    
                    observer.observe(document.body, {
                        childList: true,
                        subtree: true,
                        attributes: false/*,
                        attributeFilter: ['style', 'class']*/
                    });
                }
                
                console.log('[Hormiguita] Viewport fix completo instalado correctamente');
            })();
        """.trimIndent()
        // Injected on every onPageFinished; the window._viewportFixInstalled flag prevents a
        // second style tag or observer in the same window.
        webView.evaluateJavascript(js) { result ->
            Log.d(TAG, "Viewport fix inyectado, resultado: $result")
        }
    }

    /**
     * Guarda archivos externos (CSV, Excel, etc.) y los abre automáticamente
     */
    private fun saveFile(base64Data: String, fileName: String, mimeType: String) {
        // Called on the UI thread by BlobDownloadInterface.downloadFile. Decoding, naming, writing
        // and opening all share one try block, so a failure at any step shows an error toast and
        // skips the remaining steps.
        try {
            val byteArray = Base64.decode(base64Data, Base64.NO_WRAP)
            Log.d(TAG, "Datos decodificados, tamaño: ${byteArray.size} bytes")

            val extension = getExtensionFromMimeType(mimeType)
            // matches() tests the whole name, so names beginning with 36 characters of lowercase
            // hex digits and hyphens, usually blob identifiers, are replaced by
            // "Exportacion_<timestamp>" plus the extension; so are blank names and names ending in
            // ".bin".
            val finalFileName = if (fileName.isNotBlank() && !fileName.matches(Regex("[a-f0-9-]{36}.*")) && !fileName.endsWith(".bin")) {
                val nameLower = fileName.lowercase()
                // The lowercase check keeps "VENTAS.XLSX" as it is. Otherwise the last extension
                // is swapped: "ventas.txt" with a spreadsheet type becomes "ventas.xlsx", and
                // "ventas", which has no dot, becomes "ventas.xlsx" because substringBeforeLast
                // then returns the whole name.
                if (nameLower.endsWith(extension)) {
                    fileName
                } else {
                    fileName.substringBeforeLast(".") + extension
                }
            } else {
                val sdf = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
                val timestamp = sdf.format(Date())
                "Exportacion_$timestamp$extension"
            }

            Log.d(TAG, "Guardando como: $finalFileName")

            val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir.exists()) downloadDir.mkdirs()

            // Throws SecurityException for names that climb out of Downloads, for example
            // "../x.csv"; the catch below turns that into a toast.
            val file = resolveInDirectory(downloadDir, finalFileName)
            FileOutputStream(file).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }

            Log.d(TAG, "Archivo guardado exitosamente: ${file.absolutePath}, tamaño: ${file.length()}")
            Toast.makeText(this, "Guardado: $finalFileName", Toast.LENGTH_SHORT).show()
            
            // Abrir el archivo automáticamente
            openFile(file, mimeType)
        } catch (e: Exception) {
            Log.e(TAG, "Error al guardar archivo", e)
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Resuelve un nombre de archivo dentro de la carpeta indicada
     */
    private fun resolveInDirectory(dir: File, name: String): File {
        // Resolves both paths to canonical form, which collapses ".." segments, and requires the
        // result to lie strictly inside dir. For example "Download/../x.pdf" resolves to the
        // parent folder and is rejected.
        val base = dir.canonicalFile
        val file = File(base, name).canonicalFile
        // Adding the separator keeps a sibling folder such as "Download2" from passing a plain
        // prefix test against "Download". A name that resolves to dir itself also fails.
        if (!file.path.startsWith(base.path + File.separator)) {
            throw SecurityException("Nombre de archivo no válido: $name")
        }
        return file
    }

    /**
     * Obtiene la extensión de archivo según el MIME type
     */
    private fun getExtensionFromMimeType(mimeType: String): String {
        // Substring checks run in order, so "application/vnd.ms-excel" gives ".xls" before the
        // wider "excel" test is reached, and "application/x-zip-compressed" gives ".zip". Any
        // unmatched type, for example "text/plain", falls back to ".xlsx".
        return when {
            mimeType.contains("ms-excel") -> ".xls"
            mimeType.contains("spreadsheetml") || mimeType.contains("excel") -> ".xlsx"
            mimeType.contains("pdf") -> ".pdf"
            mimeType.contains("csv") -> ".csv"
            mimeType.contains("msword") -> ".doc"
            mimeType.contains("wordprocessingml") -> ".docx"
            mimeType.contains("zip") -> ".zip"
            mimeType.contains("png") -> ".png"
            mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
            else -> ".xlsx" // Fallback
        }
    }

    /**
     * Abre un archivo con la aplicación apropiada
     */
    private fun openFile(file: File, mimeType: String) {
        // PDF types go to the options dialog; every other type opens with ACTION_VIEW. The
        // read-permission flag lets the receiving app open the content URI, and NEW_TASK is set on
        // the launch intent. Any failure, including no app to handle the intent, ends in the
        // toast.
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            
            // Si es PDF, mostrar opciones
            if (mimeType.contains("pdf")) {
                showPdfOptions(file, uri, mimeType)
            } else {
                // Para otros archivos, abrir directamente
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mimeType)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                
                // When no single activity resolves the intent, a chooser is launched instead.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                } else {
                    // Si no hay app, mostrar chooser
                    val chooser = Intent.createChooser(intent, "Abrir con...")
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(chooser)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error al abrir archivo", e)
            Toast.makeText(this, "No se pudo abrir el archivo", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Muestra opciones para un archivo PDF
     */
    private fun showPdfOptions(file: File, uri: Uri, mimeType: String) {
        // The index passed to the click listener follows this array order, so reordering the
        // labels requires reordering the when branches below to match.
        val options = arrayOf(
            "📄 Ver PDF",
            "🖨️ Imprimir",
            "📤 Compartir"
        )
        
        // Cancelling or dismissing the dialog does nothing further; the file stays saved in
        // Downloads.
        AlertDialog.Builder(this)
            .setTitle("¿Qué deseas hacer?")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> openPdfViewer(uri, mimeType)
                    1 -> printPdf(file)
                    2 -> sharePdf(uri, mimeType)
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Abre el PDF en un visor externo
     */
    private fun openPdfViewer(uri: Uri, mimeType: String) {
        // Always goes through a chooser, even when only one viewer is installed. The read grant on
        // the inner intent lets whichever app is picked open the URI.
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            val chooser = Intent.createChooser(intent, "Abrir PDF con...")
            startActivity(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "Error al abrir PDF", e)
            Toast.makeText(this, "No hay aplicación para ver PDF", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Comparte el PDF
     */
    private fun sharePdf(uri: Uri, mimeType: String) {
        // Sends the content URI as EXTRA_STREAM with a read grant, so the app picked in the
        // chooser can read the file.
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            startActivity(Intent.createChooser(intent, "Compartir PDF"))
        } catch (e: Exception) {
            Log.e(TAG, "Error al compartir PDF", e)
            Toast.makeText(this, "Error al compartir", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Imprime el PDF usando el adaptador nativo de Android
     */
    private fun printPdf(file: File) {
        // Prints the stored PDF bytes unchanged through PdfDocumentAdapter, so the print service
        // receives the original document rather than a rendering of a web page.
        try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = getString(R.string.app_name) + " - ${file.name}"
            
            val printAdapter = PdfDocumentAdapter(file)
            printManager.print(jobName, printAdapter, null)
        } catch (e: Exception) {
            Log.e(TAG, "Error al imprimir PDF", e)
            Toast.makeText(this, "Error al imprimir: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Adaptador de impresión para archivos PDF
     */
    inner class PdfDocumentAdapter(private val file: File) : PrintDocumentAdapter() {
        
        /**
         * Reports the document with an unknown page count and always marks the layout as changed,
         * which makes the framework call onWrite after each layout pass. A cancelled layout
         * returns before any info is built.
         */
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: Bundle?
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback?.onLayoutCancelled()
                return
            }

            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()

            // true means the layout changed, so the framework does not reuse an earlier write.
            callback?.onLayoutFinished(info, true)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?
        ) {
            try {
                // Copies the file into the print destination in chunks of DEFAULT_BUFFER_SIZE
                // bytes (8192). A 20,000-byte file takes reads of 8192, 8192 and 3616 bytes and
                // then gets -1. Cancellation is checked before each chunk is written, and
                // returning from inside the use blocks still closes both streams.
                FileInputStream(file).use { input ->
                    FileOutputStream(destination?.fileDescriptor).use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var bytesRead: Int

                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            if (cancellationSignal?.isCanceled == true) {
                                callback?.onWriteCancelled()
                                return
                            }
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }

                // The requested page ranges are ignored; the whole file is written and reported as
                // all pages.
                callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                Log.e(TAG, "Error al escribir PDF para impresión", e)
                // Any read or write failure, including a null destination, is reported to the
                // print framework with the exception message.
                callback?.onWriteFailed(e.message)
            }
        }
    }

    /**
     * Detecta si la URL es un archivo descargable
     */
    private fun isDownloadableFile(url: String): Boolean {
        val downloadableExtensions = listOf(
            ".pdf", ".xls", ".xlsx", ".doc", ".docx", ".csv",
            ".zip", ".rar", ".png", ".jpg", ".jpeg"
        )
        return downloadableExtensions.any { url.lowercase().contains(it) }
    }

    /**
     * Maneja las descargas nativas del WebView
     */
    private fun setupDownloadListener() {
        // Three routes: PDFs, by MIME type or URL, go to the online viewer; blob URLs are read
        // back inside the page by script, since only the page can read its own blobs; everything
        // else is queued with DownloadManager and finished in the completion receiver.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            Log.d(TAG, "DownloadListener - URL: $url, MimeType: $mimeType")

            // Si es PDF, abrirlo en el visor
            if (mimeType == "application/pdf" || isPdfUrl(url)) {
                openPdfInViewer(url)
                return@setDownloadListener
            }

            if (url.startsWith("blob:")) {
                Toast.makeText(this, "Procesando descarga...", Toast.LENGTH_SHORT).show()
                // This branch builds its own file name, "Exportacion_<timestamp>" plus an
                // extension from the MIME type, and ignores contentDisposition.
                val sdf = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault())
                val timestamp = sdf.format(Date())
                val extension = getExtensionFromMimeType(mimeType)
                val fileName = "Exportacion_$timestamp$extension"
                
                // JSONObject.quote turns the URL and MIME type into escaped JavaScript string
                // literals. fileName goes in unquoted between single quotes because it is built
                // only from the timestamp pattern and a fixed extension. The signature test here
                // checks two bytes for the PDF case, where injectBlobDownloadScript checks four.
                val js = """
                    (function() {
                        function arrayBufferToBase64(buffer) {
                            var binary = '';
                            var bytes = new Uint8Array(buffer);
                            var len = bytes.byteLength;
                            for (var i = 0; i < len; i++) {
                                binary += String.fromCharCode(bytes[i]);
                            }
                            return window.btoa(binary);
                        }
                        
                        var xhr = new XMLHttpRequest();
                        xhr.open('GET', ${JSONObject.quote(url)}, true);
                        xhr.responseType = 'arraybuffer';
                        
                        xhr.onload = function() {
                            if (xhr.status === 200) {
                                var base64 = arrayBufferToBase64(xhr.response);
                                var bytes = new Uint8Array(xhr.response);
                                var contentType = ${JSONObject.quote(mimeType)};
                                
                                // Detectar tipo por magic bytes si es genérico
                                if (!contentType || contentType === 'application/octet-stream') {
                                    if (bytes[0] === 0x50 && bytes[1] === 0x4B) {
                                        contentType = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet';
                                    } else if (bytes[0] === 0x25 && bytes[1] === 0x50) {
                                        contentType = 'application/pdf';
                                    }
                                }
                                
                                AndroidBlobDownloader.downloadFile(base64, '$fileName', contentType);
                            }
                        };
                        xhr.send();
                    })();
                """.trimIndent()
                // The result reaches saveFile through AndroidBlobDownloader.downloadFile on the UI
                // thread; if the XHR status is not 200, nothing happens after the "Procesando
                // descarga..." toast.
                webView.evaluateJavascript(js, null)
                return@setDownloadListener
            }

            try {
                // The name is guessed from the URL, Content-Disposition and MIME type, then forced
                // to ".xlsx" for spreadsheet types: "report.bin" becomes "report.xlsx", and
                // "report" with no dot also becomes "report.xlsx".
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType).let {
                    // Si el MIME indica Excel pero el nombre no termina en .xlsx, corregir
                    if (mimeType.contains("spreadsheetml") && !it.endsWith(".xlsx")) {
                        it.substringBeforeLast(".") + ".xlsx"
                    } else {
                        it
                    }
                }
                
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    // Copies the WebView's cookies for this URL into the request, so the download
                    // runs with the same session as the page.
                    addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    addRequestHeader("User-Agent", userAgent)
                    setDescription("Descargando...")
                    setTitle(fileName)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The completion receiver rebuilds this exact Downloads path from the stored
                    // file name to find and open the finished file.
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }

                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val downloadId = downloadManager.enqueue(request)
                // Recorded after enqueue returns; the completion broadcast is looked up by this
                // id.
                downloadIdToFileName[downloadId] = fileName

                Toast.makeText(this, "Descargando: $fileName", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e(TAG, "Error en descarga", e)
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registra un BroadcastReceiver para abrir automáticamente archivos descargados
     */
    private fun registerDownloadReceiver() {
        // Handles download-complete broadcasts. Ids not found in downloadIdToFileName are ignored,
        // and each entry is removed before the query, so one id is handled at most once. Only a
        // successful status leads to opening the file, with a MIME type derived from its
        // extension.
        onDownloadComplete = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra gives -1, which is then looked up like any other id.
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: return
                val fileName = downloadIdToFileName[downloadId] ?: return
                
                downloadIdToFileName.remove(downloadId)
                
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                
                // If the query returns no row, nothing is shown; the cursor is closed after the
                // check either way.
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusIndex)
                    
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(this@MainActivity, "Completado: $fileName", Toast.LENGTH_SHORT).show()
                        
                        val file = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            fileName
                        )
                        
                        // The file is only opened when it exists at the rebuilt path; otherwise
                        // the completion toast is the only feedback.
                        if (file.exists()) {
                            openFile(file, getMimeType(fileName))
                        }
                    }
                }
                cursor.close()
            }
        }

        // From API 26 the receiver is registered with the not-exported flag; earlier versions use
        // the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }
    }

    /**
     * Obtiene el MIME type según la extensión
     */
    private fun getMimeType(fileName: String): String {
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return when (extension) {
            "pdf" -> "application/pdf"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "csv" -> "text/csv"
            "zip" -> "application/zip"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            else -> "*/*"
        }
    }

    /**
     * Runs on every onPageFinished, but the visibility check lets only the first call start the
     * 500 ms fade. The WebView is shown only in the end action, after the fade completes.
     */
    private fun hideSplashScreen() {
        if (splashScreen.visibility == View.VISIBLE) {
            splashScreen.animate()
                .alpha(0f)
                .setDuration(500)
                .withEndAction {
                    splashScreen.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                }
                .start()
        }
    }

    /**
     * Back presses are handled in order: close the PDF viewer; then consume the print flag; then
     * go back in WebView history. With no history left, the callback disables itself and
     * re-dispatches, so the next handler or the default back behaviour takes over.
     */
    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isViewingPdf) {
                    closePdfAndGoBack()
                    return
                }
                // The flag is cleared even when there is no history, in which case control falls
                // through to the ordinary checks below.
                if (isPrintingOrReturning) {
                    isPrintingOrReturning = false
                    if (webView.canGoBack()) {
                        webView.goBack()
                        return
                    }
                }
                if (webView.canGoBack()) {
                    Log.d(TAG, "Retrocediendo desde: ${webView.url ?: ""}")
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun isPdfUrl(url: String): Boolean {
        return url.lowercase().let {
            it.endsWith(".pdf") || it.contains(".pdf?") ||
            it.contains("/pdf/") || it.contains("type=pdf") || it.contains("format=pdf")
        }
    }

    /**
     * Stores the current page as the return target unless it is already the viewer, then loads the
     * viewer with the PDF URL as a query parameter. PDF mode starts later, when onPageFinished
     * sees the viewer URL.
     */
    private fun openPdfInViewer(url: String) {
        webView.url?.let { currentUrl ->
            if (!currentUrl.contains("docs.google.com/gview")) {
                lastNonPdfUrl = currentUrl
            }
        }
        val encodedUrl = Uri.encode(url)
        val googleViewerUrl = "https://docs.google.com/gview?embedded=true&url=$encodedUrl"
        webView.loadUrl(googleViewerUrl)
    }

    /**
     * Called on each viewer page load; both buttons start fully transparent and fade in over 200
     * ms.
     */
    private fun showPdfMode() {
        isViewingPdf = true
        fabClosePdf.visibility = View.VISIBLE
        fabPrintPdf.visibility = View.VISIBLE
        fabClosePdf.alpha = 0f
        fabPrintPdf.alpha = 0f
        fabClosePdf.animate().alpha(1f).setDuration(200).start()
        fabPrintPdf.animate().alpha(1f).setDuration(200).start()
    }

    /**
     * Hides the buttons at once, with no animation, and clears the flag read by the back handler.
     */
    private fun hidePdfMode() {
        isViewingPdf = false
        fabClosePdf.visibility = View.GONE
        fabPrintPdf.visibility = View.GONE
    }

    /**
     * Going back in history normally returns to the page that opened the viewer; without history,
     * lastNonPdfUrl is loaded instead. The flag is cleared first, and onPageFinished hides PDF
     * mode again when the next non-viewer page finishes.
     */
    private fun closePdfAndGoBack() {
        hidePdfMode()
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            webView.loadUrl(lastNonPdfUrl)
        }
    }

    /**
     * The print button prints the current WebView page, which in PDF mode is the viewer page.
     */
    private fun setupPdfButtons() {
        fabClosePdf.setOnClickListener { closePdfAndGoBack() }
        fabPrintPdf.setOnClickListener { printWebView() }
    }

    /**
     * Sets isPrintingOrReturning before the dialog opens, so the next back press goes through that
     * branch of the back handler. It resets the flag when opening fails, so the back key is not
     * left in that state.
     */
    @SuppressLint("RestrictedApi")
    private fun printWebView() {
        try {
            Log.d(TAG, "Iniciando PrintManager...")
            isPrintingOrReturning = true
            val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
            val jobName = getString(R.string.app_name) + " - Documento"
            Log.d(TAG, "Creando PrintDocumentAdapter...")
            val printAdapter = webView.createPrintDocumentAdapter(jobName)
            Log.d(TAG, "Abriendo diálogo de impresión: $jobName")
            // Passes default print attributes instead of null, leaving the print dialog to fill in
            // its own choices.
            printManager.print(jobName, printAdapter, PrintAttributes.Builder().build())
            Log.d(TAG, "Diálogo de impresión abierto exitosamente")
            Toast.makeText(this, "Abriendo impresión...", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            isPrintingOrReturning = false
            Log.e(TAG, "Error en printWebView()", e)
            Toast.makeText(this, "Error al abrir impresión: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Forwards the activity's resume to the WebView so it resumes the work paused in onPause.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Forwards the activity's pause to the WebView so it pauses its extra processing while the
     * activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    /**
     * Unregisters the receiver registered in onCreate, then destroys the WebView before the
     * activity itself is torn down.
     */
    override fun onDestroy() {
        unregisterReceiver(onDownloadComplete)
        webView.destroy()
        super.onDestroy()
    }
}
