/*
 * Tests the FileUtil, Utils and PermissionUtils helpers on Robolectric's fake external storage,
 * package manager and content resolver. It covers file-type rules, recursive delete, turning
 * content, file and document URIs into paths, choosing a MIME type when opening a file, and asking
 * only for permissions not yet granted. Document providers are made known per test by faking a
 * resolve entry for DocumentsContract.PROVIDER_INTERFACE.
 */
package cn.weldabex.gyoa.utils

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import cn.weldabex.gyoa.DataProvider
import cn.weldabex.gyoa.forgetFileProviderRoots
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = Environment.getExternalStorageDirectory()

    @Before
    fun setUp() = forgetFileProviderRoots()

    @Test
    fun fileTypeRulesAndRecursiveDelete() {
        val valid = listOf("a.xls", "a.xlsx", "b.docx", "c.pptx", "d.jpeg", "e.gif", "f.wmv", "g.txt", "h.rar")
        // Every lower-case extension in this list is accepted.
        assertTrue(valid.all { FileUtil.isValidFile(File(it)) })
        // The rules are case-sensitive (a.JPG fails) and need a name before the dot (.txt fails).
        // They judge only the last extension (a.txt.bak fails), and mp3 and pdf are not valid
        // files.
        assertFalse(listOf("a.JPG", ".txt", "a.mp3", "a.pdf", "a.txt.bak").any { FileUtil.isValidFile(File(it)) })
        assertTrue(FileUtil.isAudio(File("a.mp3")) && Utils.isAudio("a.ogg"))
        // This directory is named like a text file. It must fail both checks, so they depend on it
        // being a regular file and not only on the name.
        val folder = File(root, "gyoa/x.txt").apply { mkdirs() }
        assertFalse(FileUtil.isValidFile(folder) || FileUtil.isText(folder))

        File(root, "gyoa/media/a/b.txt").apply { parentFile.mkdirs() }.writeText("b")
        // homeDirectory is expected to be the gyoa folder under external storage. deleteFile must
        // remove nested folders and that folder itself.
        FileUtil.deleteFile(FileUtil.homeDirectory)
        assertFalse(File(root, "gyoa").exists())
    }

    private fun documentsProvider(authority: String) {
        // DocumentsContract.isDocumentUri asks the package manager whether the authority is a
        // documents provider. Without this entry, the document URIs below would be treated as
        // plain content URIs.
        val info = ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority; packageName = "android"; name = authority } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE), info)
    }

    @Test
    fun contentUrisResolveToPaths() {
        // DataProvider is registered for MediaStore with one path. Every media lookup below
        // expects that same path, even for id 6.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DataProvider("/sdcard/DCIM/5.jpg"))
        assertEquals("/sdcard/DCIM/5.jpg", Utils.getContentPath(activity, Uri.parse("content://media/external/images/media/5")))
        // A file URI gives its own path.
        assertEquals("/sdcard/a.txt", Utils.getContentPath(activity, Uri.parse("file:///sdcard/a.txt")))

        documentsProvider("com.android.externalstorage.documents")
        documentsProvider("com.android.providers.media.documents")
        val storage = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:docs/a.txt")
        // A primary: id maps onto the external storage root. Another volume id such as 1A2B gives
        // null.
        assertEquals("$root/docs/a.txt", Utils.getContentPath(activity, storage))
        assertNull(Utils.getContentPath(activity, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "1A2B:a.txt")))
        val image = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:5")
        // Both image: and document: ids from the media documents provider resolve through
        // MediaStore.
        assertEquals("/sdcard/DCIM/5.jpg", Utils.getContentPath(activity, image))
        assertEquals("/sdcard/DCIM/5.jpg", Utils.getContentPath(activity, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:6")))

        documentsProvider("com.android.providers.downloads.documents")
        val download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:$root/Download/a.pdf")
        // A raw: download id carries the path itself. An msf: id gives null.
        assertEquals("$root/Download/a.pdf", Utils.getContentPath(activity, download))
        assertNull(Utils.getContentPath(activity, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")))
    }

    /**
     * Writes the file so it exists, then opens it. Returns the MIME type of the started intent, or
     * null if nothing was started.
     */
    private fun opened(name: String, extension: String? = null): String? {
        Utils.openFile(activity, File(root, name).apply { writeText(name) }, extension)
        return shadowOf(activity).nextStartedActivity?.type
    }

    @Test
    fun openFileChoosesTheMimeType() {
        // The type follows the extension. Office formats get their specific types, images and
        // videos get wildcards, and csv gets text/plain.
        assertEquals(listOf("application/vnd.ms-excel", "image/*", "application/msword", "application/vnd.ms-powerpoint", "video/*",
                "application/zip", "application/pdf", "text/plain"),
                listOf("a.xls", "b.png", "c.doc", "d.ppt", "e.mp4", "f.zip", "g.pdf", "h.csv").map { opened(it) })
        // A type passed in explicitly overrides the one taken from the extension.
        assertEquals("application/x-custom", opened("i.doc", "application/x-custom"))
        // A file that does not exist starts nothing.
        Utils.openFile(activity, File(root, "missing.doc"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun deniedPermissionsAreAskedAgainTogether() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val asked = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.SEND_SMS)
        // Only CAMERA is granted, so the denied list keeps the other two in the order they were
        // asked.
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS), PermissionUtils.getDenyPermissions(activity, *asked))
        PermissionUtils.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 7)
        // When nothing is denied, no request is made at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
        PermissionUtils.requestPermissions(activity, asked, 7)
        // Once any permission is denied, the whole array is requested again, including the granted
        // CAMERA.
        assertArrayEquals(asked, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
