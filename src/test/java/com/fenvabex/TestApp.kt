/*
 * Robolectric harness that writes meta-data into the shadow package manager's application info,
 * reruns the application's onCreate if anything changed, and launches an activity through
 * EngineConsole. Tests then push engine messages into ModuleProvider, read the module's direct
 * answers, and inspect lines logged under WJUtils.TAG or another tag. Purchases and generated
 * asset packages feed the billing code. PlistActivity reads whatever assets holds, so a test must
 * set it before starting that activity.
 */
package com.fenvabex

import android.app.Activity
import android.content.res.AssetManager
import com.android.billingclient.api.Purchase
import com.fenvabex.modules.ModuleActivity
import com.fenvabex.modules.ModuleProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import wj.utils.EngineConsole
import wj.utils.WJUtils

/**
 * Starts the app as the engine console does, sends it engine messages, and reads what it sent to
 * the engine and logged.
 */
object TestApp {
    const val MODULES = "FENVABEX_MODULES"
    const val NEW_SERIES = "FENVABEX_PROJECT_NEW_SERIES"
    const val MAX = "com.fenvabex.googlemax.GoogleMaxModule"
    const val COINS = "com.fenvabex.coins"
    const val NOADS = "com.fenvabex.noads"
    const val VIP = "com.fenvabex.vip.monthly"

    /** What PlistActivity reads as its bundled assets. */
    var assets: AssetManager? = null

    /**
     * Changes the application meta-data that the program reads, restarts the application if any
     * was given, then starts the activity.
     */
    fun start(vararg metaData: Pair<String, Any>) = start(ModuleActivity::class.java, *metaData)

    fun <T : Activity> start(activityClass: Class<T>, vararg metaData: Pair<String, Any>): ActivityController<T> {
        val app = RuntimeEnvironment.getApplication()
        val bundle = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        for ((key, value) in metaData) {
            // Every non-Boolean value is stored as text, so a number arrives as a string, and only
            // Boolean pairs satisfy MetaDataUtils.getBooleanValue.
            if (value is Boolean) bundle.putBoolean(key, value) else bundle.putString(key, value.toString())
        }
        // onCreate reruns only when meta-data was given, so start-up code reads the new values.
        if (metaData.isNotEmpty()) app.onCreate()
        return EngineConsole.start(activityClass)
    }

    fun send(id: Int, params: String = "") {
        ModuleProvider.get().onReceiveCppMessage(id, params)
        // Settling after every message lets the test assert right after send.
        settle()
    }

    fun reply(id: Int): String? = ModuleProvider.get().onReceiveCppMessageAndReturn(id, "")

    fun settle() = EngineConsole.settle()

    /**
     * The whole log is read on each call, so it includes start-up lines and the earlier messages
     * of the same test.
     */
    fun engine(): List<String> = ShadowLog.getLogsForTag(WJUtils.TAG).map { it.msg }

    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * Settles until the engine got the message; the validation server's failure may take a while.
     */
    fun awaitEngine(message: String) {
        val end = System.currentTimeMillis() + 30000
        // The loop gives up after 30 seconds without failing, so callers still assert on the
        // message.
        while (message !in engine() && System.currentTimeMillis() < end) settle()
    }

    /** What the background threads threw while block ran. */
    fun uncaught(block: () -> Unit): List<Throwable> {
        val thrown = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler is process-wide, so a throw from any thread that dies while block
        // runs is recorded.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown.add(e) }
        try {
            block()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        return thrown
    }

    /** A purchase as the store gives it, with a signature that no key verifies. */
    fun purchase(product: String, token: String, time: Long = 1700000000000L) = Purchase(
        """{"orderId":"GPA.$token","packageName":"com.fenvabex.googleiap","productId":"$product",""" +
            """"purchaseTime":$time,"purchaseState":0,"purchaseToken":"$token"}""", "c2lnbmF0dXJl"
    )

    /**
     * Assets holding only store/productInfo.plist with these products (a null type leaves
     * productType out), or no file at all.
     */
    fun plistAssets(products: List<Pair<String, Int?>>?): AssetManager {
        // The no-arg constructor is called reflectively, and with null products no path is added,
        // so the manager has nothing to open.
        val assetManager = AssetManager::class.java.getDeclaredConstructor().newInstance()
        if (products != null) {
            // For listOf("a" to 1, "b" to null), the first dict holds productID a and productType
            // 1, and the second holds only productID b.
            val dicts = products.joinToString("") { (id, type) ->
                "<dict><key>productID</key><string>$id</string>" +
                    (if (type == null) "" else "<key>productType</key><string>$type</string>") + "</dict>"
            }
            val apk = File.createTempFile("assets", ".apk")
            ZipOutputStream(apk.outputStream()).use {
                // AssetManager drops the assets/ prefix, so billing code opens the file as
                // store/productInfo.plist.
                it.putNextEntry(ZipEntry("assets/store/productInfo.plist"))
                it.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>$dicts</array></plist>".toByteArray())
            }
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assetManager, apk.path)
        }
        return assetManager
    }
}

/** The app's activity, reading its bundled assets from TestApp.assets. */
class PlistActivity : ModuleActivity() {
    /**
     * The !! throws at the first asset read if no test set TestApp.assets.
     */
    override fun getAssets(): AssetManager = TestApp.assets!!
}
