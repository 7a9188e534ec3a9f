/*
 * Gives the Robolectric tests shared footing. Some helpers fill in platform parts the tests lean
 * on: a home screen that takes badges, a provider that answers file paths, and a download request
 * that takes any public folder. Others reach into MainActivity's web view or pump the main looper.
 * Most are called before an activity is built or just after it. FileProvider's static root cache
 * outlives a single test, so tests clear it before building anything that makes content URIs.
 */
package cn.weldabex.gyoa

import android.app.DownloadManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import cn.weldabex.gyoa.activity.MainActivity
import com.tencent.smtt.sdk.WebView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

/** FileProvider keeps each authority's roots for the process; each test has its own external storage. */
fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Plays a launcher's part: a home screen that takes badge counts as broadcasts. */
fun installBadgeLauncher() {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val home = ComponentName("com.example.home", "com.example.home.Home")
    packageManager.addActivityIfNotPresent(home)
    // DEFAULT is added alongside HOME because implicit activity resolution only matches filters
    // that carry the default category.
    packageManager.addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
    })
    val badges = ComponentName("com.example.home", "com.example.home.Badges")
    // Registering a receiver for BADGE gives badge broadcasts somewhere to resolve, as on a
    // launcher that supports them.
    packageManager.addReceiverIfNotPresent(badges)
    packageManager.addIntentFilterForReceiver(badges, IntentFilter(BADGE))
}

/**
 * This is the action the badge helpers match on. badges() reads each matching broadcast's
 * badge_count extra, and a -1 in its list marks a broadcast that carried no count.
 */
const val BADGE = "android.intent.action.BADGE_COUNT_UPDATE"

/** The counts the launcher has been sent, in order. */
fun badges() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.filter { it.action == BADGE }.map { it.getIntExtra("badge_count", -1) }

/**
 * The view is looked up on each access, so it reflects whatever view sits under R.id.web at that
 * moment.
 */
val MainActivity.web: WebView get() = findViewById(R.id.web)

/** The system WebView under MainActivity's X5 one, as the page sees it. */
val MainActivity.page get() = shadowOf(web.view as android.webkit.WebView)

/**
 * Runs only the tasks already due on the main looper; it neither advances the clock nor waits for
 * other threads.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, letting background work (RxJava, AsyncTask) finish. */
fun idleUntil(condition: () -> Boolean): Boolean {
    // Polls at most 100 times with 50 ms sleeps, giving up after about five seconds with false.
    // The sleep lets background threads post their results back to the looper; callers wrap the
    // call in assertTrue to fail on timeout.
    for (i in 1..100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(50)
    }
    return false
}

/** Plays a content provider's part: every query answers the given paths in the DATA column. */
class DataProvider(private vararg val paths: String) : ContentProvider() {
    /**
     * Returning true marks the provider ready; the tests register it straight into
     * ShadowContentResolver under MediaStore's authority.
     */
    override fun onCreate() = true
    /**
     * The uri, projection, selection and sort are all ignored: each query gets one row per path,
     * in the given order, and no paths gives an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }
    /**
     * Type lookups and writes do nothing, reporting no type, no inserted row and zero rows
     * changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Plays the platform's part for an app with legacy external storage, as this targetSdk-28 app has:
 * its DownloadManager takes any public folder, where Robolectric's takes only the standard ones.
 */
@Implements(DownloadManager.Request::class)
class LegacyStorageRequest : ShadowDownloadManager.ShadowRequest() {
    @RealObject
    private lateinit var request: DownloadManager.Request

    /**
     * Only this method is replaced; every other Request call keeps ShadowRequest's behaviour.
     */
    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // mkdirs lets a download target a public folder that does not exist yet; subPath is joined
        // under it unchanged.
        val folder = Environment.getExternalStoragePublicDirectory(dirType).apply { mkdirs() }
        return request.setDestinationUri(Uri.fromFile(File(folder, subPath)))
    }
}
