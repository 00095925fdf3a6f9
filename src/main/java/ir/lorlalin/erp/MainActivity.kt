/*
 * Hosts the ERP web front end in one full-screen WebView and supplies the native services the page
 * cannot reach itself: downloads, file and camera uploads, phone calls, local notifications, and
 * device and inset data. onCreate wires everything in order: window and permission setup, WebView
 * settings, six JavaScript bridges, a WebViewClient that routes each navigation and re-injects
 * helper scripts after every load, a WebChromeClient for file choosers and media permissions, and
 * a download listener. Downloads take two paths. Ordinary URLs go to DownloadManager and end in
 * the completion receiver. Blob data is read as base64 by injected script and written through
 * DownloadBridge. Mutable fields carry pending work between asynchronous steps, such as an upload
 * callback waiting on a picker or a media request waiting on a permission answer, while onStart
 * and onStop tie the network and load-error dialogs to visibility.
 */
package ir.lorlalin.erp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging

import ir.lorlalin.erp.config.AppConfig

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extends the platform Activity, so it uses startActivityForResult, onActivityResult and
 * onRequestPermissionsResult directly. Each request code in the companion routes its answer back
 * to the matching branch of those callbacks.
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate right after setContentView. The bridges, the inset listener and the
     * deep-link load all read it, so none of them may run before that assignment.
     */
    internal lateinit var webView: WebView
    /**
     * The WebView's pending upload callback. Each callback must be answered once, either with URIs
     * or with null for a cancel, so every path that gives up on a picker sends null and clears
     * this field. A non-null value also tells the camera-permission result that a chooser is still
     * waiting.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Output location handed to the camera app. onActivityResult falls back to it when the
     * returned Intent carries no data, then clears it.
     */
    private var cameraImageUri: Uri? = null
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Time in milliseconds of the last accepted DownloadBridge.saveFile call. It drives that
     * method's 3000 ms cooldown.
     */
    private var lastDownloadTime: Long = 0
    /**
     * Most recent finished download, set by the DownloadManager receiver or by a base64 save. The
     * APK install dialog and the install retry after the unknown-sources settings screen both read
     * it.
     */
    private var lastDownloadedFileUri: Uri? = null
    /**
     * Last intent-chooser value. It is kept so launchFilePicker can be rerun with the same value
     * once the camera permission is granted.
     */
    private var intentChooserValue: String = ""
    private var downloadManager: DownloadManager? = null
    private var noInternetDialog: AlertDialog? = null
    private var loadErrorDialog: AlertDialog? = null
    /**
     * Reset by onPageStarted and set by an SSL or main-frame error. onPageFinished fires even
     * after a failed load, so this flag stops it from hiding the error dialog that was just shown.
     */
    private var currentLoadHadError: Boolean = false
    private var deeplinkDialog: AlertDialog? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * A WebView audio-capture request parked while the RECORD_AUDIO prompt is open. The microphone
     * branch of onRequestPermissionsResult grants or denies it and then clears the field.
     */
    private var permissionRequest: PermissionRequest? = null

    /**
     * Request codes for permission prompts and activity results. They must stay distinct, since
     * the result callbacks pick their branch by this number alone. The microphone code is shared
     * by the startup prompt and by WebView audio requests.
     */
    companion object {
        private const val PERMISSION_REQUEST_CODE = 1001
        private const val FILE_CHOOSER_REQUEST_CODE = 1003
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1004
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1006
        private const val MANAGE_EXTERNAL_STORAGE_REQUEST_CODE = 1002
        private const val INSTALL_PACKAGES_REQUEST_CODE = 1008
        private const val CALL_PERMISSION_REQUEST_CODE = 1007
        private const val MICROPHONE_PERMISSION_REQUEST_CODE = 1009
    }

    /**
     * Order matters in this method. The cutout mode is set on the window before the layout is
     * inflated, and webView is looked up before the inset listener and the deep-link load use it.
     * The user-agent suffix is appended before AppInfoBridge copies the string.
     */
    @SuppressLint("SetJavaScriptEnabled", "WebViewApiAvailableForBlobUrl")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("TAG", "onCreate: product")
        
        // Enable edge-to-edge display for notch support
        setupEdgeToEdgeDisplay()
        
        // Three permission requests start back to back without waiting for each other, and each
        // reports back under its own request code. On Android 11 and later the storage step opens
        // a settings screen instead of a prompt.
        requestStoragePermissions()
        requestNotificationPermissions()
        requestMicrophonePermission()

        initializeFirebase()
        
        // Log configuration information
        Log.d("MainActivity", "Configuration Info: ${AppConfig.getBuildVariantInfo()}")
        Log.d("MainActivity", "Base URL: ${AppConfig.baseUrl}")
        Log.d("MainActivity", "Notifications URL: ${AppConfig.notificationsUrl}")
        Log.d("MainActivity", "FCM Project ID: ${AppConfig.getFCMConfig().projectId}")

        // One DownloadManager instance is shared by the download listener, downloadFile and the
        // completion receiver.
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        setContentView(R.layout.activity_main)

        // Initialize network monitoring
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        webView = findViewById(R.id.webView)
        
        // Apply system window insets for proper notch handling
        applySystemWindowInsets()

        // Check for deep link from intent
        handleDeepLink(intent)

        // Configure WebView settings
        webView.settings.apply {
            // JavaScript and DOM storage are needed by the page and by the injected scripts.
            // MIXED_CONTENT_NEVER_ALLOW blocks http subresources on an https page, and media may
            // start without a tap.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        // Identify this app to the web content
        webView.settings.userAgentString = webView.settings.userAgentString + " APP=ANDROID-WV"

        // Expose JS bridges
        webView.addJavascriptInterface(DownloadBridge(this), "AndroidDownloader")
        // The injected download script calls window.AndroidDownloader.saveFile, so that bridge
        // name must not change. A value the page pushes through receiveIntentChooser lands in
        // intentChooserValue, but onShowFileChooser later replaces it with the value it reads from
        // the page.
        webView.addJavascriptInterface(
            FileChooserInterface(this) { value -> intentChooserValue = value },
            "AndroidInterface"
        )
        webView.addJavascriptInterface(CallBridge(this), "AndroidCaller")
        // Built after the user-agent suffix was appended above, so getUserAgent returns the string
        // that includes APP=ANDROID-WV.
        webView.addJavascriptInterface(AppInfoBridge(this), "AndroidApp")
        webView.addJavascriptInterface(WebAppInterface(), "Android")
        webView.addJavascriptInterface(SafeAreaInterface(), "AndroidSafeArea")

        // Routes navigations, tracks load errors and injects three scripts after every finished
        // page. Each script checks a window flag first, so repeated onPageFinished calls on the
        // same document register nothing twice. A new document starts with a fresh window and gets
        // the scripts again.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                currentLoadHadError = false
            }
            // Checks run in a fixed order and the first match wins: external-link marker, tel:
            // scheme, file extension, external host containing 'blank', then any other external
            // host. Returning true means the app handled the URL and the WebView does not load it.
            // Because the extension check comes before the host checks, a file link on another
            // host is downloaded rather than opened in the browser.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A request without a URL is left to the WebView.
                val url = request?.url?.toString() ?: return false

                // Check for external link marker
                if (url.contains("__open_external=true") || url.contains("external_link=true")) {
                    // Remove the marker from URL
                    val cleanUrl = url
                        .replace(Regex("[?&]__open_external=true"), "")
                        .replace(Regex("[?&]external_link=true"), "")
                        .let { if (!it.contains("?") && it.contains("&")) it.replaceFirst("&", "?") else it }

                    // Open in external browser
                    openInExternalBrowser(cleanUrl)
                    return true
                }

                if (url.startsWith("tel:")) {
                    // substring(4) drops the 'tel:' prefix, so 'tel:123' passes '123', and
                    // makePhoneCall rebuilds the tel: URI.
                    makePhoneCall(url.substring(4))
                    return true
                }

                // Check if URL is downloadable file
                if (isDownloadableFile(url)) {
                    // Queued with DownloadManager using the WebView's cookies, so the WebView
                    // never navigates to the file.
                    downloadFile(url)
                    return true
                }

                // Check for external link with blank target
                if (isExternalLink(url) && url.contains("blank")) {
                    // contains("blank") matches anywhere in the URL, such as a target=_blank query
                    // value or a path segment. The dialog lets the user pick the browser or the
                    // WebView.
                    showExternalLinkDialog(url)
                    return true
                }

                // Any other host's page opens in the browser, out of the bridges' reach
                if (isExternalLink(url)) {
                    openInExternalBrowser(url)
                    return true
                }

                // Same-host pages, and URLs isExternalLink cannot parse, reach this line and load
                // in the WebView.
                return false
            }
            // Cancelling the handler aborts the load instead of continuing past the certificate
            // error. The flag then keeps onPageFinished from closing the dialog, and the dialog's
            // Retry button reloads.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                Log.e("MainActivity", "SSL error loading ${error?.url}: ${error?.primaryError}")
                handler?.cancel()
                currentLoadHadError = true
                showLoadErrorDialog(
                    "خطای امنیتی اتصال",
                    "اتصال امن به سرور برقرار نشد. لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید."
                )
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures raise the dialog. A failed image, script or iframe
                // leaves the page as it is.
                if (request?.isForMainFrame == true) {
                    Log.e("MainActivity", "Load error for ${request.url}: ${error?.description}")
                    currentLoadHadError = true
                    showLoadErrorDialog(
                        "خطا در بارگذاری صفحه",
                        "بارگذاری صفحه با مشکل مواجه شد. لطفاً اتصال اینترنت خود را بررسی کرده و دوباره تلاش کنید."
                    )
                }
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // The second script records the intent-chooser attribute from clicked elements and
                // from input.click() calls made by page code, by wrapping
                // HTMLInputElement.prototype.click, and onShowFileChooser reads and clears that
                // value. The third script wraps window.downloadFile, when the page defines one,
                // and URL.createObjectURL, sending matching blobs as base64 to
                // DownloadBridge.saveFile.
                super.onPageFinished(view, url)
                // Closes a leftover error dialog once a later load completes without errors.
                if (currentLoadHadError.not()) {
                    hideLoadErrorDialog()
                }

                // Inject JavaScript to detect clicks and external_link attribute
                webView.evaluateJavascript(
                    """
                    (function() {
                        if (window._externalLinkHandlerActive) return;
                        window._externalLinkHandlerActive = true;
                        
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            
                            // Find the closest anchor tag
                            while (target && target.tagName !== 'A') {
                                target = target.parentElement;
                            }
                            
                            if (target && target.tagName === 'A' && target.getAttribute('external_link') === 'true') {
                                e.preventDefault();
                                var href = target.href;
                                if (href) {
                                    // Add special marker to URL
                                    window.location.href = href + (href.includes('?') ? '&' : '?') + '__open_external=true';
                                }
                            }
                        }, true);
                    })();
                """.trimIndent(), null
                )

                // Inject JavaScript to intercept intent-chooser inputs
                webView.evaluateJavascript(
                    """
                    (function() {
                        if (window._intentChooserTrackerActive) return;
                        window._intentChooserTrackerActive = true;
                        
                        window._lastIntentChooser = '';
                        
                        // Listen for clicks
                        document.addEventListener('click', function(e) {
                            var target = e.target;
                            if (target && target.hasAttribute && target.hasAttribute('intent-chooser')) {
                                window._lastIntentChooser = target.getAttribute('intent-chooser');
                            }
                        }, true);
                        
                        // Override click() for hidden inputs triggered by JS
                        var originalClick = HTMLInputElement.prototype.click;
                        HTMLInputElement.prototype.click = function() {
                            if (this.hasAttribute && this.hasAttribute('intent-chooser')) {
                                window._lastIntentChooser = this.getAttribute('intent-chooser');
                            }
                            return originalClick.apply(this, arguments);
                        };
                    })();
                    """.trimIndent(), null
                )

                // Inject enhanced JavaScript to intercept downloads with duplicate prevention
                webView.evaluateJavascript(
                    """
                    (function() {
                        console.log('Download interceptor ready - with duplicate prevention');
                        
                        var downloading = false;
                        var lastDownloadTime = 0;
                        
                        
                        // Intercept download buttons/links before they create blob URLs
                        function interceptDownloads() {
                            // Only override if not already overridden
                            if (window._downloadInterceptorActive) return;
                            window._downloadInterceptorActive = true;
                            
                            // Find and override common download functions
                            if (window.downloadFile && !window._downloadFileOverridden) {
                                window._downloadFileOverridden = true;
                                var originalDownloadFile = window.downloadFile;
                                window.downloadFile = function(data, filename, mimeType) {
                                    if (downloading) {
                                        console.log('Download already in progress, skipping downloadFile');
                                        return;
                                    }
                                    downloading = true;
                                    console.log('Intercepted downloadFile call:', filename, mimeType);
                                    try {
                                        var blob = new Blob([data], {type: mimeType});
                                        var reader = new FileReader();
                                        reader.onload = function() {
                                            var base64 = reader.result.split(',')[1];
                                            window.AndroidDownloader.saveFile(base64, filename, mimeType);
                                            downloading = false;
                                        };
                                        reader.onerror = function() {
                                            downloading = false;
                                        };
                                        reader.readAsDataURL(blob);
                                    } catch (e) {
                                        console.log('downloadFile error:', e);
                                        downloading = false;
                                        originalDownloadFile.apply(this, arguments);
                                    }
                                };
                            }
                            
                            // Intercept common download patterns
                            if (!window._createObjectURLOverridden) {
                                window._createObjectURLOverridden = true;
                                var originalCreateObjectURL = URL.createObjectURL;
                                URL.createObjectURL = function(blob) {
                                    var url = originalCreateObjectURL.call(this, blob);
                                    console.log('Created blob URL:', url, 'for blob type:', blob.type);
                                    
                                    // If this looks like a download, save it directly (but only once)
                                    if ((blob.type.includes('excel') || blob.type.includes('spreadsheet') || blob.type.includes('pdf') || blob.type.includes('word') || blob.type.includes('document') || blob.type.includes('image') || blob.type.includes('apk') || blob.type.includes('android.package')) && !downloading) {
                                        var now = Date.now();
                                        if (now - lastDownloadTime > 2000) { // 2 second cooldown
                                            downloading = true;
                                            lastDownloadTime = now;
                                            setTimeout(function() {
                                                var reader = new FileReader();
                                                reader.onload = function() {
                                                    var base64 = reader.result.split(',')[1];
                                                    var filename = 'download.xlsx';
                                                    if (blob.type.includes('pdf')) filename = 'download.pdf';
                                                    else if (blob.type.includes('word') || blob.type.includes('document')) filename = 'download.docx';
                                                    else if (blob.type.includes('jpeg') || blob.type === 'image/jpeg') filename = 'download.jpg';
                                                    else if (blob.type.includes('png')) filename = 'download.png';
                                                    else if (blob.type.includes('apk') || blob.type.includes('android.package')) filename = 'download.apk';
                                                    window.AndroidDownloader.saveFile(base64, filename, blob.type);
                                                    downloading = false;
                                                };
                                                reader.onerror = function() {
                                                    downloading = false;
                                                };
                                                reader.readAsDataURL(blob);
                                            }, 100);
                                        }
                                    }
                                    
                                    return url;
                                };
                            }
                        }
                        
                        // Run only once
                        interceptDownloads();
                        
                    })();
                    """.trimIndent(), null
                )
            }
        }

        // Handles file inputs and media permission prompts from the page. Each hands work to an
        // asynchronous step whose answer must come back to the WebView.
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true takes ownership of filePathCallback, so it must later receive URIs or
            // null. Any older callback is answered with null first, because a new chooser replaces
            // it. The chooser value is looked up in the page in this order: the value the tracker
            // script captured (then reset so it is not reused), the focused element's attribute,
            // the first input[intent-chooser] in the document, and otherwise an empty result.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Cancel any previous callback
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback

                // Extract intent-chooser from JavaScript
                webView?.evaluateJavascript(
                    """
                    (function() {
                        // Check if we captured the intent via click listener
                        if (window._lastIntentChooser) {
                            var val = window._lastIntentChooser;
                            window._lastIntentChooser = ''; // Reset
                            return val;
                        }
                        
                        // Fallback: check active element
                        var active = document.activeElement;
                        if (active && active.hasAttribute('intent-chooser')) {
                            return active.getAttribute('intent-chooser');
                        }
                        
                        // Fallback: querySelector (legacy behavior)
                        var input = document.querySelector('input[intent-chooser]');
                        if (input) {
                            return input.getAttribute('intent-chooser');
                        }
                        return '';
                    })()
                    """.trimIndent()
                ) { value ->
                    val chooserValue = value?.trim('"') ?: ""
                    // evaluateJavascript returns its result as JSON, so a string arrives wrapped
                    // in double quotes and the trim turns "camera" into camera. The value is
                    // stored before the picker starts, because a camera prompt may interrupt
                    // launchFilePicker and the permission result reruns it with this field.
                    intentChooserValue = chooserValue
                    launchFilePicker(chooserValue)
                }

                return true
            }

            // If any requested resource is audio capture, the whole request waits on RECORD_AUDIO.
            // It is granted at once when the app already holds that permission; otherwise it is
            // parked in permissionRequest while the system prompt runs. Requests without audio,
            // such as video capture alone, are granted as asked.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request?.let {
                    // Only the ERP's own pages get the camera or the microphone
                    if (isExternalLink(it.origin.toString())) {
                        it.deny()
                        return
                    }
                    // Example: resources [VIDEO_CAPTURE, AUDIO_CAPTURE] reach the audio branch on
                    // the second item, and the grant there covers both resources.
                    for (permission in it.resources) {
                        if (permission == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                            // Check for RECORD_AUDIO permission
                            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                request.grant(request.resources)
                            } else {
                                // Permission denied, store request and launch system prompt
                                permissionRequest = request
                                ActivityCompat.requestPermissions(
                                    this@MainActivity,
                                    arrayOf(Manifest.permission.RECORD_AUDIO),
                                    MICROPHONE_PERMISSION_REQUEST_CODE
                                )
                            }
                            return
                        }
                    }
                    // For other resources, grant as before
                    request.grant(request.resources)
                }
            }
        }

        // Setup download listener for blob and other downloads
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                // Skip blob URLs as they're handled by our JavaScript interceptor
                if (url.startsWith("blob:")) {
                    return@setDownloadListener
                }

                // Plain http(s) downloads started by the page are queued with DownloadManager.
                // Blob URLs return above because DownloadManager cannot fetch them; the injected
                // script delivers those through DownloadBridge instead.
                val request = DownloadManager.Request(Uri.parse(url))
                    .setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                    )
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                // The WebView's user agent, the current page as Referer and the cookie jar's
                // cookies for the file URL are copied, so the server sees the same session as the
                // page. Null or empty values are left out.
                if (userAgent.isNullOrEmpty().not()) request.addRequestHeader("User-Agent", userAgent)
                val referer = webView.url
                if (referer.isNullOrEmpty().not()) request.addRequestHeader("Referer", referer)
                val cookies = CookieManager.getInstance().getCookie(url)
                if (cookies.isNullOrEmpty().not()) request.addRequestHeader("Cookie", cookies)

                // guessFileName uses the Content-Disposition and MIME type the WebView reported.
                // The file is saved in the public Downloads folder under that name, and the
                // completion receiver reports the outcome.
                val guessedName = URLUtil.guessFileName(url, contentDisposition, mimetype)
                request.apply {
                    setTitle(guessedName)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guessedName)
                }
                downloadManager?.enqueue(request)
            } catch (e: Exception) {
                // Any failure while building or queuing the request is shown as a toast instead of
                // crashing the listener.
                Toast.makeText(
                    this@MainActivity,
                    "Download failed: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Register broadcast receiver for download completion
        registerDownloadReceiver()
    }

    /**
     * Setup edge-to-edge display to support notches and display cutouts
     */
    private fun setupEdgeToEdgeDisplay() {
        // Enable edge-to-edge display for better notch support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets content draw into the cutout on the short edges.
            // applySystemWindowInsets reads this mode back, so this method must run first.
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        
        // Use WindowInsetsController for better edge-to-edge support
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.isAppearanceLightStatusBars = false // White status bar icons
    }
    
    /**
     * Apply system window insets to handle notches and display cutouts properly
     */
    private fun applySystemWindowInsets() {
        // The listener pads the WebView by the system bar insets, so page content stays clear of
        // the status and navigation bars. On Android 9 and later, the cutout mode set in
        // setupEdgeToEdgeDisplay makes hasDisplayCutout true, so padding is applied there on every
        // pass. Below that version, padding depends on a non-zero top inset. The insets are
        // returned unconsumed so child views still receive them.
        findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { _, windowInsets ->
            val systemBars = WindowInsetsCompat.toWindowInsetsCompat(windowInsets).getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            
            // Check if we have display cutout (notch) support
            val hasDisplayCutout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                false
            }
            
            // If we have display cutout or System bars have insets, apply them
            if (hasDisplayCutout || systemBars.top > 0) {
                webView.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
                )
                Log.d("MainActivity", "Applied insets padding: top=${systemBars.top}, left=${systemBars.left}, right=${systemBars.right}, bottom=${systemBars.bottom}")
            } else {
                // No insets needed, ensure no padding is applied
                webView.setPadding(0, 0, 0, 0)
                Log.d("MainActivity", "No insets padding applied for normal device")
            }
            
            windowInsets
        }
    }

    /**
     * Runs when the activity is already open and a link or notification arrives. setIntent makes
     * later getIntent calls see the new Intent before the page is loaded for it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleDeepLink(intent)
    }

    /**
     * The network callback only reports changes after it is registered, so the current state is
     * checked once here and the dialog is shown if the device is already offline.
     */
    override fun onStart() {
        super.onStart()
        registerNetworkCallback()
        // Reflect current status on entry
        if (!isNetworkAvailable()) showNoInternetDialog()
    }

    /**
     * Paired with onStart. The callback is removed and both dialogs are closed, so no dialog stays
     * attached to a stopped activity; onStart rebuilds the no-internet dialog if the device is
     * still offline.
     */
    override fun onStop() {
        super.onStop()
        unregisterNetworkCallback()
        hideNoInternetDialog()
        hideLoadErrorDialog()
    }

    /**
     * Picks the page to open. Intent data wins, then a notification_url extra, and otherwise the
     * base URL. A value starting with 'http' (which also covers https) is used as given; anything
     * else is appended to AppConfig.baseUrl, so a path '/orders' becomes baseUrl followed by
     * '/orders'. Both link kinds go through loadLinkUrl, which keeps foreign hosts out of the
     * WebView.
     */
    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data
        if (data != null) {
            // Handle deep link
            val path = data.toString()
            if (path.startsWith("http")) {
                loadLinkUrl(path)
            } else {
                loadLinkUrl("${AppConfig.baseUrl}$path")
            }
            return
        }

        // Check for notification URL with comprehensive data
        val notificationUrl = intent?.getStringExtra("notification_url")
        if (!notificationUrl.isNullOrEmpty()) {
            // Log comprehensive notification information for debugging/tracking
            val notificationTitle = intent?.getStringExtra("notification_title") ?: ""
            val notificationBody = intent?.getStringExtra("notification_body") ?: ""
            val imageUrl = intent?.getStringExtra("notification_image_url") ?: ""
            val targetUserId = intent?.getIntExtra("notification_target_user_id", 0) ?: 0
            val rootUuid = intent?.getStringExtra("notification_root") ?: ""
            val originalLink = intent?.getStringExtra("notification_original_link") ?: ""
            
            Log.d("MainActivity", "Enhanced notification opened:")
            Log.d("MainActivity", "  Title: $notificationTitle")
            Log.d("MainActivity", "  Body: $notificationBody")
            Log.d("MainActivity", "  Effective URL: $notificationUrl")
            Log.d("MainActivity", "  Original Link: ${if (originalLink.isNotEmpty()) originalLink else "None (using default)"}")
            Log.d("MainActivity", "  Image URL: $imageUrl")
            Log.d("MainActivity", "  Target User ID: $targetUserId")
            Log.d("MainActivity", "  Root UUID: $rootUuid")
            
            // Use the effective URL from notification data
            if (notificationUrl.startsWith("http")) {
                loadLinkUrl(notificationUrl)
            } else {
                loadLinkUrl("${AppConfig.baseUrl}$notificationUrl")
            }
        } else {
            // Load the configured base URL
            webView.loadUrl(AppConfig.baseUrl)
        }
    }

    /**
     * Only http(s) URLs on the base URL's host load in the WebView. Any other network URL is sent
     * to the browser while the WebView shows the base page, so the app never opens blank. A value
     * that is not a network URL just loads the base page.
     */
    private fun loadLinkUrl(url: String) {
        if (isAppHostUrl(url)) {
            webView.loadUrl(url)
        } else {
            if (URLUtil.isNetworkUrl(url)) {
                openInExternalBrowser(url)
            }
            webView.loadUrl(AppConfig.baseUrl)
        }
    }

    private fun isAppHostUrl(url: String): Boolean {
        return try {
            val target = URL(url)
            val baseHost = URL(AppConfig.baseUrl).host
            (target.protocol == "http" || target.protocol == "https") &&
                baseHost.isNotEmpty() && target.host.equals(baseHost, ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * POST_NOTIFICATIONS exists only from Android 13; earlier versions post notifications without
     * a runtime prompt.
     */
    private fun requestNotificationPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Asked at startup on every version. When no WebView request is parked, the microphone result
     * branch only shows a toast.
     */
    private fun requestMicrophonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                MICROPHONE_PERMISSION_REQUEST_CODE
            )
        }
    }
    
    /**
     * Calls FirebaseTokenManager.getFCMToken with this context and true. It then asks
     * FirebaseMessaging for the token separately, only to log that retrieval succeeded; the token
     * value itself is not logged.
     */
    private fun initializeFirebase() {
        // Initialize Firebase Cloud Messaging
        FirebaseTokenManager.getFCMToken(this, true)
        
        // Get FCM token for debugging
        FirebaseMessaging.getInstance().token.addOnSuccessListener { _ ->
            Log.d("MainActivity", "FCM token retrieved")
        }
    }


    /**
     * Listens for DownloadManager completion broadcasts and looks each download up by its id. A
     * successful download whose local URI looks like an APK gets the install dialog, any other
     * success gets the snackbar, and a failure gets a toast. Other statuses are ignored. The
     * receiver is registered as not exported and removed in onDestroy.
     */
    private fun registerDownloadReceiver() {
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    // -1 is the default when the extra is missing. A query for that id matches no
                    // row, so moveToFirst is false and nothing is shown.
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    val query = DownloadManager.Query().setFilterById(id)
                    val cursor = downloadManager?.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        val status = cursor.getInt(statusIdx)
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            // Get downloaded file URI
                            val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                            val downloadedUriString = cursor.getString(uriIndex)
                            if (downloadedUriString != null) {
                                val downloadedUri = Uri.parse(downloadedUriString)
                                lastDownloadedFileUri = downloadedUri
                                
                                // Check if downloaded file is APK
                                val mimeType = getMimeType(downloadedUri)
                                if (mimeType == "application/vnd.android.package-archive") {
                                    // Show APK install option
                                    showApkInstallDialog()
                                } else {
                                    // Show regular success snackbar
                                    showDownloadSuccessSnackbar()
                                }
                            } else {
                                // Fallback to regular snackbar if no URI
                                showDownloadSuccessSnackbar()
                            }
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            Toast.makeText(this@MainActivity, "Download failed", Toast.LENGTH_SHORT).show()
                        }
                    }
                    // The cursor is closed on every path, including when no row matched.
                    cursor?.close()
                }
            }
        }
        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(this, downloadReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun isDownloadableFile(url: String): Boolean {
        val lowerUrl = url.lowercase(Locale.getDefault())
        val urlWithoutQuery = lowerUrl.split("?")[0]
        val fileExtensions = listOf(
            // Images
            ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".svg",
            // Documents
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx",
            // Archives
            ".zip", ".rar", ".7z", ".tar", ".gz",
            // Others
            ".apk", ".txt", ".csv", ".json", ".xml"
        )
        return fileExtensions.any { urlWithoutQuery.endsWith(it) }
    }

    /**
     * This path has only the URL, so guessFileName works from the URL alone, unlike the download
     * listener, which also has Content-Disposition and MIME type. The same headers are copied so
     * authenticated links download with the page's session. Toasts report the start of the
     * download or the error.
     */
    private fun downloadFile(url: String) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
                )
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Add headers
            val userAgent = webView.settings.userAgentString
            if (userAgent.isNullOrEmpty().not()) request.addRequestHeader("User-Agent", userAgent)
            val referer = webView.url
            if (referer.isNullOrEmpty().not()) request.addRequestHeader("Referer", referer)
            val cookies = CookieManager.getInstance().getCookie(url)
            if (cookies.isNullOrEmpty().not()) request.addRequestHeader("Cookie", cookies)

            val fileName = URLUtil.guessFileName(url, null, null)
            request.apply {
                setTitle(fileName)
                setDescription("Downloading $fileName")
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            downloadManager?.enqueue(request)
            Toast.makeText(this, "شروع دانلود: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در دانلود: ${e.message}", Toast.LENGTH_LONG).show()
            Log.e("MainActivity", "Download error", e)
        }
    }

    /**
     * True only when both URLs parse and the target has a non-empty host that differs from the
     * base host. The hosts are compared with !=, so letter case counts, unlike in isAppHostUrl.
     * Any parse failure returns false, which callers treat as not external.
     */
    private fun isExternalLink(url: String): Boolean {
        val baseHost = try {
            URL(AppConfig.baseUrl).host
        } catch (e: Exception) {
            return false
        }
        
        val urlHost = try {
            URL(url).host
        } catch (e: Exception) {
            return false
        }
        
        return urlHost != baseHost && urlHost.isNotEmpty()
    }

    /**
     * Built fresh on each call from dialog_deeplink and not cancelable, so the user must press a
     * button. The choices are: open in the browser, open inside the WebView, or close and stay on
     * the current page.
     */
    private fun showExternalLinkDialog(url: String) {
        // Prevent showing if already showing
        if (deeplinkDialog?.isShowing == true) return
        
        val dialogView = layoutInflater.inflate(R.layout.dialog_deeplink, null)
        val btnBrowser = dialogView.findViewById<MaterialButton>(R.id.btnBrowser)
        val btnApp = dialogView.findViewById<MaterialButton>(R.id.btnApp)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvMessage)
        val ivDialogClose = dialogView.findViewById<ImageView>(R.id.ivDialogClose)
        
        // Set message
        tvMessage.text = "آیا می‌خواهید این لینک را در مرورگر باز کنید؟\n\n$url"
        
        deeplinkDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        btnBrowser.setOnClickListener {
            openInExternalBrowser(url)
            deeplinkDialog?.dismiss()
        }
        
        btnApp.setOnClickListener {
            webView.loadUrl(url)
            deeplinkDialog?.dismiss()
        }
        
        ivDialogClose.setOnClickListener {
            deeplinkDialog?.dismiss()
        }
        
        deeplinkDialog?.show()
    }

    /**
     * Uses ACTION_VIEW with no target package, so the system picks the handler. If no app can take
     * the URL, startActivity throws and a toast reports it.
     */
    private fun openInExternalBrowser(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در باز کردن لینک: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts ACTION_VIEW on the tel: URI rather than ACTION_CALL. A failure, such as no app
     * handling tel:, shows a toast.
     */
    private fun makePhoneCall(phoneNumber: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW).apply { data = "tel:$phoneNumber".toUri() })
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در برقراری تماس: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Anchored to the content root, and its action opens the Downloads folder. If the Snackbar
     * cannot be built or shown, the same message appears as a toast instead.
     */
    private fun showDownloadSuccessSnackbar() {
        try {
            val snackbar = Snackbar.make(
                findViewById<View>(android.R.id.content),
                "فایل با موفقیت دانلود شد",
                Snackbar.LENGTH_LONG
            )
            snackbar.setAction("باز کردن پوشه") {
                openDownloadsFolder()
            }
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.setBackgroundTint(Color.parseColor("#FF4CAF50"))
            snackbar.show()
        } catch (e: Exception) {
            Log.e("Snackbar", "Failed to show snackbar", e)
            // Fallback to Toast
            Toast.makeText(this, "فایل با موفقیت دانلود شد", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Offers three choices after an APK download: install the file in lastDownloadedFileUri,
     * choose later (which shows the snackbar), or open the Downloads folder. If the dialog fails,
     * the snackbar is shown instead.
     */
    private fun showApkInstallDialog() {
        try {
            AlertDialog.Builder(this)
                .setTitle("نصب برنامه")
                .setMessage("فایل APK با موفقیت دانلود شد. آیا می‌خواهید آن را نصب کنید؟")
                .setPositiveButton("نصب") { _, _ ->
                    lastDownloadedFileUri?.let { uri ->
                        installApk(uri)
                    }
                }
                .setNegativeButton("بعداً") { _, _ ->
                    showDownloadSuccessSnackbar()
                }
                .setNeutralButton("باز کردن پوشه") { _, _ ->
                    openDownloadsFolder()
                }
                .show()
        } catch (e: Exception) {
            Log.e("ApkInstallDialog", "Failed to show dialog", e)
            // Fallback to regular snackbar
            showDownloadSuccessSnackbar()
        }
    }

    private fun openDownloadedFile() {
        try {
            lastDownloadedFileUri?.let { uri ->
                val mimeType = getMimeType(uri)
                
                if (mimeType == "application/vnd.android.package-archive") {
                    // For APK files, use the install function
                    installApk(uri)
                } else {
                    // For other files, use regular intent
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, mimeType)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                }
            } ?: run {
                // If no URI available, try to open downloads folder
                openDownloadsFolder()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در باز کردن فایل: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * From Android 8, the user must allow this app to install packages. Without that permission,
     * the settings screen for this package opens and the method returns; onActivityResult calls
     * installApk again once the permission is on. The install Intent carries a read-URI grant so
     * the installer can open a content URI.
     */
    private fun installApk(apkUri: Uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Check if app has permission to install packages
                if (!packageManager.canRequestPackageInstalls()) {
                    // Request permission to install from unknown sources
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    intent.data = Uri.parse("package:${packageName}")
                    startActivityForResult(intent, INSTALL_PACKAGES_REQUEST_CODE)
                    return
                }
            }
            
            // Create install intent
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در نصب APK: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tries six Intents in turn and starts the first one some app resolves. The order is: a folder
     * view of Downloads, a generic content picker, any folder viewer, the downloads provider
     * directory, the system download list, and the download provider's app-info screen. A failure
     * at any step is caught and the next one is tried. If none resolve, a toast shows the
     * Downloads path.
     */
    private fun openDownloadsFolder() {
        try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            
            // Method 1: Try to open with file manager
            val intent1 = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(Uri.fromFile(downloadsDir), "resource/folder")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent1.resolveActivity(packageManager) != null) {
                Log.d("DownloadsFolder", "Trying Method 1: File manager")
                Toast.makeText(this, "Opening Downloads folder...", Toast.LENGTH_SHORT).show()
                startActivity(intent1)
                return
            }
        } catch (e: Exception) {
            Log.e("DownloadsFolder", "Method 1 failed", e)
        }
        
        try {
            // Method 2: Try a generic file picker
            val intent2 = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent2.resolveActivity(packageManager) != null) {
                Log.d("DownloadsFolder", "Trying Method 2: ACTION_GET_CONTENT")
                startActivity(intent2)
                return
            }
        } catch (e: Exception) {
            Log.e("DownloadsFolder", "Method 2 failed", e)
        }
        
        try {
            // Method 3: Try any folder viewer
            val intent3 = Intent(Intent.ACTION_VIEW).apply {
                type = "resource/folder"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent3.resolveActivity(packageManager) != null) {
                startActivity(intent3)
                return
            }
        } catch (_: Exception) {
        }
        
        try {
            // Method 4: Try to open with downloads provider
            val intent4 = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType("content://downloads/my_downloads".toUri(), "vnd.android.document/directory")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent4.resolveActivity(packageManager) != null) {
                startActivity(intent4)
                return
            }
        } catch (_: Exception) {
        }
        
        try {
            // Method 5: Try to open with downloads app
            val intent5 = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                setClassName("com.android.providers.downloads", "com.android.providers.downloads.ui.DownloadList")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent5.resolveActivity(packageManager) != null) {
                startActivity(intent5)
                return
            }
        } catch (_: Exception) {
        }
        
        try {
            // Method 6: Open app info for downloads provider
            val intent6 = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = "package:com.android.providers.downloads".toUri()
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            if (intent6.resolveActivity(packageManager) != null) {
                startActivity(intent6)
                return
            }
        } catch (_: Exception) {
        }
        
        // Fallback: Show downloads path in toast
        val downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        Toast.makeText(this, "Downloads folder: $downloadsPath", Toast.LENGTH_LONG).show()
    }

    private fun getMimeType(uri: Uri?): String {
        val path = uri.toString()
        return when {
            path.contains(".pdf") -> "application/pdf"
            path.contains(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            path.contains(".doc") -> "application/msword"
            path.contains(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            path.contains(".xls") -> "application/vnd.ms-excel"
            path.contains(".jpg") -> "image/jpeg"
            path.contains(".jpeg") -> "image/jpeg"
            path.contains(".png") -> "image/png"
            path.contains(".apk") -> "application/vnd.android.package-archive"
            else -> "*/*"
        }
    }

    /**
     * On Android 10 and later, the file is written through MediaStore. The row is inserted with
     * IS_PENDING set to 1 so other apps do not see a half-written file, the bytes are written, and
     * IS_PENDING 0 then publishes it. Earlier versions write straight into the public Downloads
     * folder and ask the media scanner to index the file. Either way lastDownloadedFileUri points
     * at the result, and any failure is rethrown with a message for saveFile to show.
     */
    private fun saveBase64ToDownloads(base64Data: String, fileName: String, mimeType: String) {
        try {
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = contentResolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                    ?: throw IllegalStateException("Cannot create download entry")
                contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(bytes)
                }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
                
                // Set the URI for later use
                lastDownloadedFileUri = uri
            } else {
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                if (downloadsDir.exists().not()) downloadsDir.mkdirs()
                // File(fileName).name keeps only the last path segment, so 'a/b/report.pdf' is
                // written as 'report.pdf'. FileOutputStream overwrites any existing file of that
                // name.
                val file = File(downloadsDir, File(fileName).name)
                FileOutputStream(file).use { it.write(bytes) }
                
                // Trigger media scanner to make file visible in Files app
                MediaScannerConnection.scanFile(
                    this, 
                    arrayOf(file.absolutePath), 
                    arrayOf(mimeType),
                    null
                )
                
                // Set the URI for later use
                lastDownloadedFileUri = Uri.fromFile(file)
            }
        } catch (e: Exception) {
            throw Exception("Failed to save file: ${e.message}")
        }
    }

    /**
     * Exact suffix match after lowercasing, so 'Report.XLSX' gives the spreadsheet type. Null
     * tells saveFile that no type is known, and it then keeps application/octet-stream.
     */
    private fun mimeTypeFromName(name: String): String? {
        val lower = name.lowercase(Locale.getDefault())
        return when {
            lower.endsWith(".pdf") -> "application/pdf"
            lower.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            lower.endsWith(".xls") -> "application/vnd.ms-excel"
            lower.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            lower.endsWith(".doc") -> "application/msword"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".apk") -> "application/vnd.android.package-archive"
            else -> null
        }
    }

    /**
     * Requires an active network that reports internet capability and runs over Wi-Fi, cellular or
     * Ethernet. A missing connectivity manager, no active network, missing capabilities or any
     * exception all count as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = connectivityManager
            val network = cm?.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            // Require internet capability and a usable transport
            val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val hasTransport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            hasInternet && hasTransport
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns early if a callback is already registered, so repeated onStart calls never register
     * twice. The callback runs off the main thread, hence runOnUiThread before touching dialogs.
     * onAvailable hides the no-internet dialog and onLost shows it.
     */
    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread { hideNoInternetDialog() }
            }
            override fun onLost(network: Network) {
                runOnUiThread { showNoInternetDialog() }
            }
        }
        try {
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to register network callback: ${e.message}")
        }
    }

    /**
     * The field is cleared even when unregistering throws, so the next onStart can register a
     * fresh callback.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        networkCallback = null
    }

    /**
     * Rebuilt each time it is shown. The hide method nulls the field, so the isShowing check only
     * blocks duplicates while a dialog is visible. Retry does nothing while still offline; once
     * online it reloads the current page, or loads the base URL if nothing was loaded yet, and
     * closes the dialog. Exit finishes every activity in the task.
     */
    private fun showNoInternetDialog() {
        if (noInternetDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_no_internet, null)
        val btnRetry = view.findViewById<MaterialButton>(R.id.btnRetry)
        val btnExit = view.findViewById<MaterialButton>(R.id.btnExit)
        noInternetDialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        btnRetry.setOnClickListener {
            if (isNetworkAvailable()) {
                if (webView.url != null) webView.reload() else webView.loadUrl(AppConfig.baseUrl)
                hideNoInternetDialog()
            }
        }
        btnExit.setOnClickListener {
            try {
                finishAffinity()
                finish()
            } catch (e: Exception) {
                finish()
            }
        }
        noInternetDialog?.show()
    }

    private fun hideNoInternetDialog() {
        try {
            // Errors from dismiss are ignored, and the field is cleared either way so the next
            // show builds a new dialog.
            noInternetDialog?.dismiss()
        } catch (_: Exception) {
        }
        noInternetDialog = null
    }

    /**
     * Reuses the no-internet layout with the given title and message. Unlike that dialog, Retry
     * always closes it and reloads. If the load fails again, onReceivedError or onReceivedSslError
     * shows the dialog once more.
     */
    private fun showLoadErrorDialog(title: String, message: String) {
        if (loadErrorDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_no_internet, null)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
        val btnRetry = view.findViewById<MaterialButton>(R.id.btnRetry)
        val btnExit = view.findViewById<MaterialButton>(R.id.btnExit)
        tvTitle.text = title
        tvMessage.text = message
        loadErrorDialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .create()
        btnRetry.setOnClickListener {
            hideLoadErrorDialog()
            if (webView.url != null) webView.reload() else webView.loadUrl(AppConfig.baseUrl)
        }
        btnExit.setOnClickListener {
            try {
                finishAffinity()
                finish()
            } catch (e: Exception) {
                finish()
            }
        }
        loadErrorDialog?.show()
    }

    private fun hideLoadErrorDialog() {
        try {
            loadErrorDialog?.dismiss()
        } catch (_: Exception) {
        }
        loadErrorDialog = null
    }

    /**
     * The chooser value is a comma-separated list of tokens: 'camera', 'gallery' and extensions
     * starting with '.'. Unknown tokens are ignored. Exactly 'camera' or 'gallery' opens that
     * source directly; anything else builds one Intent per wanted source. For example, 'camera,
     * .pdf' gives a camera Intent plus a GET_CONTENT Intent typed application/pdf, offered
     * together in a chooser. With no usable tokens, a plain GET_CONTENT for any type is used.
     * Every failure answers fileUploadCallback with null.
     */
    private fun launchFilePicker(chooserValue: String) {
        val normalized = chooserValue.trim()
        val tokens = normalized.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val wantsCamera = tokens.contains("camera")
        val wantsGallery = tokens.contains("gallery")
        val extensionTokens = tokens.filter { it.startsWith(".") }

        // Direct camera only
        if (tokens.size == 1 && normalized == "camera") {
            // normalized is compared as a whole. So 'camera,' (one token plus a trailing comma)
            // skips this branch and reaches the general path, where the single camera Intent is
            // started without a chooser.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The upload callback stays pending while the prompt is open.
                // onRequestPermissionsResult reruns this method with intentChooserValue if the
                // permission is granted, or answers null if it is denied.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST_CODE
                )
                return
            }
            val cam = createCameraIntent()
            if (cam != null) {
                try {
                    startActivityForResult(cam, FILE_CHOOSER_REQUEST_CODE)
                } catch (e: Exception) {
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                    Toast.makeText(this, "Cannot open camera: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } else {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                Toast.makeText(this, "Failed to create camera intent", Toast.LENGTH_LONG).show()
            }
            return
        }

        // Direct gallery only

        if (tokens.size == 1 && normalized == "gallery") {

            val galleryIntent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }

            try {
                startActivityForResult(galleryIntent, FILE_CHOOSER_REQUEST_CODE)
            } catch (e: Exception) {
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = null
                Toast.makeText(this, "Cannot open gallery: ${e.message}", Toast.LENGTH_LONG).show()
            }
            return
        }

        // Build chooser for combinations (camera/gallery or any included extensions)
        val intents = mutableListOf<Intent>()
        // Camera option
        if (wantsCamera) {
            // Even when gallery or file types are also wanted, a missing camera permission stops
            // the whole chooser here until the prompt is answered.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    CAMERA_PERMISSION_REQUEST_CODE
                )
                // Will continue later after permission result
                return
            } else {
                val cam = createCameraIntent()
                if (cam != null) intents.add(cam)
            }
        }
        // Gallery option
        if (wantsGallery) {
            val galleryIntent = Intent(Intent.ACTION_PICK).apply { type = "image/*" }
            intents.add(galleryIntent)
        }
        // Extension-based option via GET_CONTENT
        if (extensionTokens.isNotEmpty()) {
            val mimeTypes = mutableListOf<String>()
            for (token in extensionTokens) {
                val mime = when (token) {
                    ".pdf" -> "application/pdf"
                    ".doc" -> "application/msword"
                    ".docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                    ".xls" -> "application/vnd.ms-excel"
                    ".xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                    ".jpg", ".jpeg" -> "image/jpeg"
                    ".png" -> "image/png"
                    ".gif" -> "image/gif"
                    ".txt" -> "text/plain"
                    ".zip" -> "application/zip"
                    else -> null
                }
                if (mime != null) mimeTypes.add(mime)
            }
            val getContent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                if (mimeTypes.isNotEmpty()) {
                    if (mimeTypes.size == 1) {
                        type = mimeTypes[0]
                    } else {
                        putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                        type = "*/*"
                    }
                }
            }
            intents.add(getContent)
        }
        // If nothing to show, fallback to default provider-based
        if (intents.isEmpty()) {
            val defaultIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            intents.add(defaultIntent)
        }
        try {
            // A single Intent starts directly. Otherwise the first Intent becomes the chooser's
            // main target and the rest are added as EXTRA_INITIAL_INTENTS, so all sources appear
            // in one list. Either way the result comes back under FILE_CHOOSER_REQUEST_CODE.
            if (intents.size == 1) {
                startActivityForResult(intents[0], FILE_CHOOSER_REQUEST_CODE)
            } else {
                val pick = Intent.createChooser(intents.removeAt(0), "Choose Source")
                pick.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray())
                startActivityForResult(pick, FILE_CHOOSER_REQUEST_CODE)
            }
        } catch (e: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
            Toast.makeText(this, "Cannot open chooser: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The camera writes the full image to cameraImageUri through EXTRA_OUTPUT. The authority
     * '$packageName.fileprovider' must match the FileProvider declared for this app; otherwise
     * getUriForFile throws, and the method shows a toast and returns null.
     */
    private fun createCameraIntent(): Intent? {
        return try {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val imageFile = createImageFile()
            if (imageFile != null) {
                cameraImageUri = FileProvider.getUriForFile(
                    this,
                    "$packageName.fileprovider",
                    imageFile
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                intent
            } else {
                null
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error creating camera intent: ${e.message}", Toast.LENGTH_LONG).show()
            null
        }
    }

    /**
     * Creates an empty file in the app's own external Pictures folder. Its name is JPEG_ plus a
     * date-time stamp plus random characters added by createTempFile, ending in .jpg, so two
     * captures within the same second still get distinct files.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            .format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * On Android 11 and later, if all-files access is missing, its settings screen opens on every
     * onCreate, and onActivityResult checks the answer. Earlier versions request, in one prompt,
     * only those of read storage, write storage, camera and microphone not yet granted.
     */
    private fun requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For Android 11+, check if we have MANAGE_EXTERNAL_STORAGE permission
            if (!Environment.isExternalStorageManager()) {
                // Request MANAGE_EXTERNAL_STORAGE permission
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = "package:$packageName".toUri()
                startActivityForResult(intent, MANAGE_EXTERNAL_STORAGE_REQUEST_CODE)
            }
        } else {
            // For older Android versions, use traditional permissions
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )

            val permissionsToRequest = mutableListOf<String>()
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsToRequest.add(permission)
                }
            }

            if (permissionsToRequest.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toTypedArray(),
                    PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Each branch matches one request code. An empty grantResults, as when the prompt is
     * interrupted, counts as denied.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    // All permissions granted
                    Toast.makeText(this, "Permissions granted", Toast.LENGTH_SHORT).show()
                } else {
                    // Some permissions denied
                    Toast.makeText(this, "Permissions denied. Some features may not work.", Toast.LENGTH_LONG).show()
                }
            }
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission granted
                    Toast.makeText(this, "Camera permission granted", Toast.LENGTH_SHORT).show()
                    // If we had a pending file chooser request, retry it
                    if (fileUploadCallback != null) {
                        // Runs only when a file chooser is still waiting. launchFilePicker is
                        // called again with the saved value and now passes the permission check.
                        launchFilePicker(intentChooserValue)
                    }
                } else {
                    // Camera permission denied
                    Toast.makeText(this, "Camera permission denied. Camera feature will not work.", Toast.LENGTH_LONG).show()
                    // Cancel pending file chooser callback if exists
                    fileUploadCallback?.onReceiveValue(null)
                    fileUploadCallback = null
                }
            }
            NOTIFICATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Notification permission granted", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Notification permission is required for push notifications", Toast.LENGTH_LONG).show()
                }
            }
            MICROPHONE_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Microphone permission granted", Toast.LENGTH_SHORT).show()
                    // Grants every resource of the parked WebView request, not only audio. With
                    // nothing parked, the ?. call does nothing.
                    permissionRequest?.grant(permissionRequest?.resources)
                    permissionRequest = null
                } else {
                    Toast.makeText(this, "Microphone permission denied. Speech-to-text will not work.", Toast.LENGTH_LONG).show()
                    // The denial is passed to the WebView so the page's media request is not left
                    // unanswered.
                    permissionRequest?.deny()
                    permissionRequest = null
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            MANAGE_EXTERNAL_STORAGE_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        Toast.makeText(this, "Full storage access granted", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, "Full storage access denied. Some features may not work.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            FILE_CHOOSER_REQUEST_CODE -> {
                // Results are ignored when no upload is waiting, for example after the callback
                // was already answered.
                if (fileUploadCallback == null) return

                // Result selection works as follows. A cancel or failure gives null. No returned
                // Intent means the camera wrote to cameraImageUri. A single data URI is used as
                // is; otherwise clipData supplies multiple picks, and with neither the camera URI
                // is the fallback. For example, selecting three files in a multi-select picker
                // yields a clipData with three URIs.
                val results = if (resultCode == RESULT_OK) {
                    if (data == null) {
                        // Fallback to camera capture URI if provided
                        cameraImageUri?.let { arrayOf(it) }
                    } else {
                        val dataString = data.dataString
                        if (dataString != null) {
                            arrayOf(dataString.toUri())
                        } else {
                            val clipData = data.clipData
                            if (clipData != null) {
                                Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                                    .filterNotNull()
                                    .toTypedArray()
                            } else cameraImageUri?.let { arrayOf(it) }
                        }
                    }
                } else null

                // The callback is answered once and cleared together with the camera URI, so the
                // next chooser starts clean.
                fileUploadCallback?.onReceiveValue(results)
                fileUploadCallback = null
                cameraImageUri = null
            }
            INSTALL_PACKAGES_REQUEST_CODE -> {
                // Check if permission was granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // After returning from the unknown-sources screen, the install is retried with
                    // the last downloaded file if permission is now on.
                    if (packageManager.canRequestPackageInstalls()) {
                        Toast.makeText(this, "Install permission granted", Toast.LENGTH_SHORT).show()
                        // Try to install the APK again
                        lastDownloadedFileUri?.let { uri ->
                            installApk(uri)
                        }
                    } else {
                        Toast.makeText(this, "Install permission denied. Cannot install APK files.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    /**
     * Back walks the WebView history first and only leaves the activity from the first page.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the download receiver lives for the whole activity lifetime; the network callback is
     * already removed in onStop. unregisterReceiver throws if the receiver is not registered, and
     * that error is ignored here.
     */
    override fun onDestroy() {
        super.onDestroy()
        downloadReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
    }

    // JS bridge for downloads
    private inner class DownloadBridge(private val ctx: Context) {
        /**
         * Called from page script on the WebView's bridge thread. The injected download script
         * calls it in two cases: the page's own downloadFile function, with its data wrapped in a
         * Blob, and any URL.createObjectURL call on a blob whose type mentions excel, spreadsheet,
         * pdf, word, document, image, apk or android.package. The script reads the blob as a data
         * URL and passes only the base64 part after the comma. It names blobs by type, so
         * application/pdf gives download.pdf and application/vnd.ms-excel keeps download.xlsx, and
         * it waits 2000 ms between blob saves.
         */
        @JavascriptInterface
        fun saveFile(base64Data: String, fileName: String, mimeType: String) {
            try {
                val now = System.currentTimeMillis()
                // A second layer of duplicate suppression on this side: a call within 3000 ms of
                // the last accepted one is dropped silently. For example, calls at 0 ms and 2500
                // ms keep only the first, and a call at 3100 ms is accepted. The time is recorded
                // before validation, so a call later rejected for bad data also starts a new
                // window.
                if (now - lastDownloadTime < 3000) { // 3 second cooldown
                    return
                }
                lastDownloadTime = now
                
                // Validate input parameters
                if (base64Data.isBlank()) {
                    Toast.makeText(ctx, "Download failed: Empty file data", Toast.LENGTH_LONG).show()
                    return
                }
                
                // Check if base64 data is valid
                try {
                    // Decoded here only to reject malformed base64 with a clear message.
                    // saveBase64ToDownloads decodes it again for writing.
                    Base64.decode(base64Data, Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    Toast.makeText(ctx, "Download failed: Invalid file data format", Toast.LENGTH_LONG).show()
                    return
                }
                
                var safeName = fileName
                // A blank or generic octet-stream type is replaced by a type guessed from the
                // name, so 'report.pdf' sent as octet-stream becomes application/pdf. A name with
                // no known extension keeps octet-stream.
                val resolvedMime = if (mimeType.isBlank() || mimeType == "application/octet-stream") {
                    mimeTypeFromName(safeName) ?: "application/octet-stream"
                } else mimeType
                
                // Add extension if missing
                if (!safeName.contains('.')) {
                    // Names without a dot get an extension derived from the type, so 'invoice'
                    // with application/pdf is saved as 'invoice.pdf'. A type that matches none of
                    // the tests gets '.xlsx'.
                    safeName += when {
                        resolvedMime.contains("word") || resolvedMime.contains("document") -> ".docx"
                        resolvedMime.contains("pdf") -> ".pdf"
                        resolvedMime.contains("jpeg") || resolvedMime == "image/jpeg" -> ".jpg"
                        resolvedMime.contains("png") -> ".png"
                        resolvedMime.contains("android.package") -> ".apk"
                        else -> ".xlsx" // default for excel
                    }
                }
                
                saveBase64ToDownloads(base64Data, safeName, resolvedMime)
                showDownloadSuccessSnackbar()
                
            } catch (e: Exception) {
                Log.e("DownloadBridge", "Download failed", e)
                Toast.makeText(ctx, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
        
        @JavascriptInterface
        fun onError(errorMessage: String) {
            // Lets page script surface its own download errors as a toast.
            Toast.makeText(ctx, "Download error: $errorMessage", Toast.LENGTH_LONG).show()
        }
    }

    // JS bridge for native call integration
    private inner class CallBridge(private val ctx: Context) {
        /**
         * Goes through makePhoneCall, which opens the tel: URI with ACTION_VIEW and shows a toast
         * on failure.
         */
        @JavascriptInterface
        fun makeCall(phoneNumber: String) {
            makePhoneCall(phoneNumber)
        }

        /**
         * ACTION_DIAL puts the number in the dialer without placing the call.
         */
        @JavascriptInterface
        fun openDialer(phoneNumber: String) {
            try {
                val dial = Intent(Intent.ACTION_DIAL).apply {
                    data = "tel:$phoneNumber".toUri()
                }
                startActivity(dial)
            } catch (e: Exception) {
                Toast.makeText(ctx, "خطا در باز کردن شماره‌گیر: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // JS bridge for app meta
    private inner class AppInfoBridge(private val ctx: Context) {
        // Read here on the UI thread: the page calls the bridge on another thread, where WebView calls throw
        private val userAgent = webView.settings.userAgentString

        /**
         * Returns the copy taken when the bridge was built in onCreate, including the
         * APP=ANDROID-WV suffix.
         */
        @JavascriptInterface
        fun getUserAgent(): String {
            return userAgent
        }

        @JavascriptInterface
        fun getPlatform(): String {
            // Matches the suffix appended to the user agent, so page code can identify the app
            // either way.
            return "ANDROID-WV"
        }

        @JavascriptInterface
        fun getAppVersion(): String {
            // Falls back to '1.0.0' when the version name is null or the package lookup fails.
            return try {
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "1.0.0"
            } catch (_: Exception) {
                "1.0.0"
            }
        }
    }

    // JS bridge for file chooser intent extraction
    private inner class FileChooserInterface(
        private val context: Context,
        private val callback: (String) -> Unit
    ) {
        /**
         * Lets the page set the chooser value directly through the lambda given in onCreate.
         * onShowFileChooser overwrites that value with whatever it reads from the page when a file
         * input opens.
         */
        @JavascriptInterface
        fun receiveIntentChooser(value: String) {
            callback(value)
        }
    }

    /**
     * JavaScript interface for safe area insets detection
     */
    inner class SafeAreaInterface {
        /**
         * Reads the current system bar insets from the content root and returns them as a JSON
         * object string. mapOf keeps insertion order, so the keys come out as top, right, bottom,
         * left, hasNotch, hasDisplayCutout, for example {"top": 80, "right": 0, "bottom": 48,
         * "left": 0, "hasNotch": true, "hasDisplayCutout": true}. hasNotch only means the top
         * inset is above zero, and hasDisplayCutout only reflects Android 9 or later. Any
         * exception returns an error object instead.
         */
        @JavascriptInterface
        fun getSafeAreaInsets(): String {
            return try {
                val insets = WindowInsetsCompat.toWindowInsetsCompat(
                    this@MainActivity.findViewById<View>(android.R.id.content).rootWindowInsets
                ).getInsets(WindowInsetsCompat.Type.systemBars())
                
                val safeAreaInfo = mapOf(
                    "top" to insets.top,
                    "right" to insets.right,
                    "bottom" to insets.bottom,
                    "left" to insets.left,
                    "hasNotch" to (insets.top > 0),
                    "hasDisplayCutout" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                )
                
                // Convert to JSON string manually
                val jsonBuilder = StringBuilder("{")
                safeAreaInfo.entries.forEachIndexed { index, entry ->
                    if (index > 0) jsonBuilder.append(", ")
                    when (entry.value) {
                        is String -> jsonBuilder.append("\"${entry.key}\": \"${entry.value}\"")
                        is Boolean -> jsonBuilder.append("\"${entry.key}\": ${entry.value}")
                        is Int -> jsonBuilder.append("\"${entry.key}\": ${entry.value}")
                        is Float -> jsonBuilder.append("\"${entry.key}\": ${entry.value}")
                        is Double -> jsonBuilder.append("\"${entry.key}\": ${entry.value}")
                        else -> jsonBuilder.append("\"${entry.key}\": \"${entry.value}\"")
                    }
                }
                jsonBuilder.append("}")
                jsonBuilder.toString()
            } catch (e: Exception) {
                Log.e("SafeAreaInterface", "Error getting safe area insets", e)
                "{\"error\":\"Failed to get safe area insets\"}"
            }
        }
        
        /**
         * Uses the same top-inset test as getSafeAreaInsets and returns false on any exception.
         */
        @JavascriptInterface
        fun hasNotch(): Boolean {
            return try {
                val insets = WindowInsetsCompat.toWindowInsetsCompat(
                    this@MainActivity.findViewById<View>(android.R.id.content).rootWindowInsets
                ).getInsets(WindowInsetsCompat.Type.systemBars())
                insets.top > 0
            } catch (_: Exception) {
                false
            }
        }
    }

    // JS bridge for WebApp communication
    inner class WebAppInterface {
        /**
         * Every value, including sdk, is written as a quoted string, for example "sdk": "34", with
         * keys in the order given. The app version falls back to '1.0.0' as in AppInfoBridge, and
         * any failure returns an error object.
         */
        @JavascriptInterface
        fun getDeviceInfo(): String {
            return try {
                val deviceInfo = mapOf(
                    "platform" to "Android",
                    "version" to Build.VERSION.RELEASE,
                    "model" to Build.MODEL,
                    "manufacturer" to Build.MANUFACTURER,
                    "brand" to Build.BRAND,
                    "device" to Build.DEVICE,
                    "product" to Build.PRODUCT,
                    "sdk" to Build.VERSION.SDK_INT.toString(),
                    "appVersion" to try {
                        this@MainActivity.packageManager.getPackageInfo(this@MainActivity.packageName, 0).versionName ?: "1.0.0"
                    } catch (_: Exception) { "1.0.0" }
                )
                
                // Convert to JSON string manually
                val jsonBuilder = StringBuilder("{")
                deviceInfo.entries.forEachIndexed { index, entry ->
                    if (index > 0) jsonBuilder.append(", ")
                    jsonBuilder.append("\"${entry.key}\": \"${entry.value}\"")
                }
                jsonBuilder.append("}")
                jsonBuilder.toString()
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error getting device info", e)
                "{\"error\":\"Failed to get device info\"}"
            }
        }
        
        @JavascriptInterface
        fun showToastMessage(message: String?) {
            // A null or blank message still shows a toast, with fixed placeholder text.
            if (message.isNullOrBlank()) {
                Toast.makeText(this@MainActivity, "Empty message", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * The callback name must be non-blank. It is passed to fetchFcmToken in a coroutine on the
         * main dispatcher, so this bridge call returns before that work runs. A blank name only
         * shows a toast.
         */
        @JavascriptInterface
        fun getFCMToken(callback: String?) {
            if (callback.isNullOrBlank().not()) {
                // Get current FCM token and return it
                CoroutineScope(Dispatchers.Main).launch {
                    fetchFcmToken(callback!!)
                }
            } else {
                Toast.makeText(this@MainActivity, "Invalid callback", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Posts a local notification on the webapp_notifications channel, using default text for a
         * blank title or description. Tapping it starts MainActivity in a cleared new task. The
         * Intent carries no data or extras, so handleDeepLink loads the base URL.
         */
        @JavascriptInterface
        fun showNotification(title: String?, description: String?, imageUrl: String? = null) {
            try {
                val notificationTitle = title.takeIf { it.isNullOrBlank().not() } ?: "Notification"
                val notificationDescription = description.takeIf { it.isNullOrBlank().not() } ?: "You have a new message"

                // Create intent to open the app when notification is clicked
                val intent = Intent(this@MainActivity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }

                // The request code comes from the current time in milliseconds truncated to Int,
                // so separate notifications get separate PendingIntents. FLAG_IMMUTABLE is
                // required for PendingIntents from Android 12.
                val pendingIntent = PendingIntent.getActivity(
                    this@MainActivity,
                    System.currentTimeMillis().toInt(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val builder = NotificationCompat.Builder(this@MainActivity, "webapp_notifications")
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationDescription)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)

                // Load image if imageUrl is provided
                if (imageUrl.isNullOrBlank().not()) {
                    // Glide's submit().get() blocks until the bitmap arrives or the 5000 ms
                    // timeout passes, which works here because bridge methods run off the main
                    // thread. A failure is logged and the notification is posted without a
                    // picture.
                    try {
                        // Load image in background thread
                        val bitmap = Glide.with(this@MainActivity)
                            .asBitmap()
                            .load(imageUrl)
                            .timeout(5000) // 5 second timeout
                            .submit()
                            .get()

                        builder.setLargeIcon(bitmap)
                        builder.setStyle(
                            NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null as Bitmap?) // Hide large icon when showing big picture
                                .setSummaryText(notificationDescription)
                        )

                        Log.d("WebAppInterface", "Image loaded for local notification: $imageUrl")
                    } catch (e: Exception) {
                        Log.e("WebAppInterface", "Failed to load image for notification: $imageUrl", e)
                        // Continue without image - don't fail the entire notification
                    }
                }

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                // Create notification channel for Android 8.0+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists does not reset settings the user
                    // changed, so this can run on every call. The id must match the one passed to
                    // the builder above.
                    val channel = NotificationChannel(
                        "webapp_notifications",
                        "WebApp Notifications",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    notificationManager.createNotificationChannel(channel)
                }

                // Ids taken from the millisecond clock differ per call, so notifications stack
                // rather than replace each other.
                val notificationId = System.currentTimeMillis().toInt()
                notificationManager.notify(notificationId, builder.build())
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Error showing notification", e)
                Toast.makeText(this@MainActivity, "Error showing notification: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
