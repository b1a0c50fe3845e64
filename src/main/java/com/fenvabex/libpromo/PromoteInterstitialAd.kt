/*
 * loadAd reads the JSON array of games from the assets, picks one at random and decodes its image
 * asset. It sets packageName, image and isLoaded only when every step succeeds. show uses up that
 * load: it builds a full-screen Dialog, wires the image click and the close button, and reports to
 * the listener. Another show needs another loadAd.
 */
package com.fenvabex.libpromo

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Button
import android.widget.ImageView
import com.fenvabex.googleiap.R
import com.fenvabex.utils.LogUtils
import java.util.Random
import org.json.JSONArray

/**
 * A full-screen promotion of another game, picked at random from the bundled asset
 * promo/promote.json. A click on the image opens the game's store page; the close button or
 * dismissing the dialog closes it.
 */
class PromoteInterstitialAd(private val activity: Activity) {
    private var listener: IPromoteAdListener? = null
    private var packageName: String? = null
    private var image: Bitmap? = null
    var isLoaded = false
        private set
    /**
     * When true, a click on the image also dismisses the dialog, so onClose follows onClick.
     */
    var clickClose = false

    fun setPromoteAdListener(listener: IPromoteAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        try {
            val text = activity.assets.open(PROMOTE_FILE).bufferedReader().use { it.readText() }
            val games = JSONArray(text)
            // An empty array leaves the ad unloaded and logs nothing.
            if (games.length() == 0) return
            // nextInt(n) gives 0..n-1, so with 3 games the index is 0, 1 or 2.
            val game = games.getJSONObject(Random().nextInt(games.length()))
            val bitmap = activity.assets.open(game.getString("image")).use { BitmapFactory.decodeStream(it) }
            // decodeStream returns null for data it cannot decode, so such an entry leaves the ad
            // unloaded instead of failing in show.
            if (bitmap == null) {
                LogUtils.W("Promote Image Not Decoded: ${game.getString("image")}")
                return
            }
            packageName = game.getString("packageName")
            image = bitmap
            isLoaded = true
            LogUtils.D("Promote Ad Loaded: ${game.getString("name")}")
        } catch (e: Exception) {
            LogUtils.W("Promote Ad Load Failed: ${e.message}")
        }
    }

    fun show() {
        val gamePackage = packageName
        val bitmap = image
        if (!isLoaded || gamePackage == null || bitmap == null) return
        // Cleared before the dialog is built, so one load shows at most once.
        isLoaded = false
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.promote_interstitial)
        val imageView = dialog.findViewById<ImageView>(R.id.promote_image)!!
        imageView.setImageBitmap(bitmap)
        imageView.setOnClickListener {
            openStore(gamePackage)
            listener?.onClick()
            if (clickClose) dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.promote_close)!!.setOnClickListener { dialog.dismiss() }
        // The dialog reports its dismissal once, whether by the button, a click or the back key.
        dialog.setOnDismissListener { listener?.onClose() }
        dialog.show()
        listener?.onShown()
    }

    private fun openStore(gamePackage: String) {
        // Tries the store app's market scheme first, then the web page. It only logs when no
        // activity handles either.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$gamePackage")))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$gamePackage")))
            } catch (e: ActivityNotFoundException) {
                LogUtils.W("No Store For $gamePackage")
            }
        }
    }

    companion object {
        private const val PROMOTE_FILE = "promo/promote.json"
    }
}
