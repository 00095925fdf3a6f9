/*
 * Checks how MainActivity answers a page's file inputs and its media permission requests. choose
 * calls the chrome client's onShowFileChooser with a callback that records each answer in results,
 * then feeds the page's reply to the JavaScript the app evaluated, and returns the intent the app
 * started for result. That reply is a chooser value such as camera, gallery or a list of
 * extensions. pick delivers the result of the started activity, and Page.answer delivers
 * permission answers, so a test runs choose, then an optional answer, then pick. Permissions in
 * answered are granted at start so that no startup request takes the place of the camera or
 * microphone request.
 */
package ir.lorlalin.erp

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest

import androidx.core.content.FileProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {

    /** Permissions answered before, so that no request of the start is pending. */
    private val answered = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)

    /**
     * One entry per file-chooser answer: the picked URIs, or null when the upload was cancelled.
     * Tests compare the whole list, so an extra or a missing answer also fails.
     */
    private val results = mutableListOf<List<Uri>?>()

    /** FileProvider keeps its roots in a static cache, which would outlive each test's storage. */
    @Before
    fun forgetEarlierTestsStorage() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The page opens a file input whose intent-chooser attribute is value. */
    private fun choose(activity: MainActivity, value: String): Intent? {
        val webView = Host.webView(activity)
        // The callback turns the URI array into a list and keeps null as null, so a cancel stays
        // distinct from an empty pick.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { results.add(it?.toList()) }, null)
        // The app is expected to ask the page for the input's chooser attribute through
        // evaluateJavascript. WebView hands string results back JSON-quoted, so the value is
        // wrapped in quotes here.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"$value\"")
        // Null when the app started nothing for result, as happens while it waits for a permission
        // answer.
        return shadowOf(activity).nextStartedActivityForResult?.intent
    }

    private fun pick(activity: MainActivity, resultCode: Int, data: Intent?) =
        shadowOf(activity).callOnActivityResult(1003, resultCode, data)

    @Test
    fun cameraAsksForThePermissionThenReturnsTheCapturedFile() {
        val activity = Host.start(granted = answered)
        choose(activity, "camera")
        // Without the camera permission, choosing camera is expected to request only that
        // permission before it starts anything.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        Page.answer(activity, grant = true)
        assertEquals("Camera permission granted", ShadowToast.getTextOfLatestToast())
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture intent must carry an output URI under the app's FileProvider authority.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("ir.lorlalin.erp.fileprovider", output.authority)
        // A RESULT_OK with no data still returns the output URI, since the photo is written there
        // rather than into the result.
        pick(activity, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(output)), results)

        // A camera app that answers with an empty intent
        val again = choose(activity, "camera")!!.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The new capture's own output URI must come back even when the camera answers with an
        // empty intent.
        pick(activity, Activity.RESULT_OK, Intent())
        assertEquals(listOf(again), results.last())
    }

    @Test
    fun deniedCameraCancelsTheUpload() {
        val activity = Host.start(granted = answered)
        choose(activity, "camera, gallery")
        // A denied camera ends the chooser with a null answer, even though gallery was also
        // offered.
        Page.answer(activity, grant = false)
        assertEquals(listOf(null), results)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission denied"))
    }

    @Test
    fun chooserValueFromThePageIsUsedWhenThePermissionComes() {
        val activity = Host.start(granted = answered)
        choose(activity, "camera")
        // A chooser value that the page sends through the bridge before the permission answer is
        // the one used, so granting opens the gallery pick instead of the camera.
        Page.bridge(activity, "AndroidInterface", "receiveIntentChooser", "gallery")
        Page.answer(activity, grant = true)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun galleryPicksAnImageAndReturnsItsUri() {
        val activity = Host.start()
        val intent = choose(activity, "gallery")!!
        assertEquals(Intent.ACTION_PICK, intent.action)
        assertEquals("image/*", intent.type)
        // A single pick comes back as the data URI of the result intent.
        pick(activity, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/images/5")))
        assertEquals(listOf(listOf(Uri.parse("content://media/images/5"))), results)
    }

    @Test
    fun extensionsBecomeMimeTypes() {
        val activity = Host.start()
        // A single extension becomes the intent's type.
        assertEquals("application/pdf", choose(activity, ".pdf")!!.type)
        val several = choose(activity, ".xlsx, .png, .odt")!!
        assertEquals("*/*", several.type)
        assertArrayEquals(
            arrayOf("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "image/png"),
            several.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)
        )
        // The later choose calls come before any answer, and the earlier callback is expected to
        // get null, so results holds exactly one cancel.
        assertEquals("a new chooser cancels the previous one", null, results.single())
    }

    @Test
    fun severalSourcesGetAChooserAndNoneAnyFile() {
        // With the camera granted up front, several sources give a chooser whose main intent is
        // the capture, with two more intents offered beside it.
        val activity = Host.start(granted = answered + Manifest.permission.CAMERA)
        val chooser = choose(activity, "camera,gallery,.pdf")!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        // An empty value is expected to fall back to GET_CONTENT for any type.
        val any = choose(activity, "")!!
        assertEquals(Intent.ACTION_GET_CONTENT, any.action)
        assertEquals("*/*", any.type)
    }

    @Test
    fun severalPickedFilesAndACancelReachThePage() {
        val activity = Host.start()
        choose(activity, ".pdf")
        // Several files come back through clipData and must reach the page in item order.
        val clip = ClipData.newRawUri("", Uri.parse("content://d/1")).apply { addItem(ClipData.Item(Uri.parse("content://d/2"))) }
        pick(activity, Activity.RESULT_OK, Intent().apply { clipData = clip })
        choose(activity, ".pdf")
        // A cancelled result gives null, which is recorded after the two URIs.
        pick(activity, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(Uri.parse("content://d/1"), Uri.parse("content://d/2")), null), results)
    }

    /**
     * A PermissionRequest for one resource from origin that stores the app's reply in answer.
     * answer stays null until grant or deny is called.
     */
    private class PageRequest(private val resource: String, private val origin: String = "http://localhost/") : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(resource)
        override fun grant(resources: Array<out String>?) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    @Test
    fun microphoneForThePageFollowsThePermission() {
        val activity = Host.start(granted = answered)
        val chrome = shadowOf(Host.webView(activity)).webChromeClient
        // With RECORD_AUDIO granted, audio and video requests from the base URL's origin are
        // granted at once, the video one even though CAMERA was never granted in this test.
        val held = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals("granted", held.answer)
        val video = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertEquals("granted", video.answer)
        // The same resource requested from another origin is denied.
        val foreign = PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, "https://other.example/").also { chrome.onPermissionRequest(it) }
        assertEquals("denied", foreign.answer)

        // Once RECORD_AUDIO is withdrawn, the app is expected to hold the page's request
        // unanswered while it asks Android, and then to answer the request from the user's reply.
        shadowOf(Host.context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val asked = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertNull(asked.answer)
        Page.answer(activity, grant = true)
        assertEquals("granted", asked.answer)
        // RECORD_AUDIO is withdrawn again because the grant in Page.answer put it back. The
        // refused reply is expected to reach the page as deny.
        shadowOf(Host.context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val refused = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE).also { chrome.onPermissionRequest(it) }
        Page.answer(activity, grant = false)
        assertEquals("denied", refused.answer)
    }
}
