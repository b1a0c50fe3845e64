/*
 * Wraps the Google Play Billing client for one activity. It reads product IDs from a bundled plist
 * and fetches their SKU details in two phases, first in-app and then subscription. It caches those
 * details to a plist in external storage, then queries owned purchases to consume, acknowledge or
 * record them. Outcomes go out through WJUtils.sendMessageToCpp, or, when the fenvabexNewSeries
 * meta-data flag is set, through a registered IabJniCallbackInterface after a server check of each
 * purchase. Nearly all state lives in the companion object, so it is shared by every instance for
 * the life of the process. The start-up order is: connect, SKU details, cache file, purchase
 * query, then one sync report. Purchases can only launch once both SKU phases have finished.
 */
package com.fenvabex.googleiap.billing

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener
import com.appsflyer.AppsFlyerLib
import com.fenvabex.dialog.XDialog
import com.fenvabex.googleiap.R
import com.fenvabex.network.callback.StringCallback
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.utils.MetaDataUtils
import com.fenvabex.utils.SPUtils
import com.longevitysoft.android.xml.plist.PListXMLHandler
import com.longevitysoft.android.xml.plist.PListXMLParser
import com.longevitysoft.android.xml.plist.domain.Array
import com.longevitysoft.android.xml.plist.domain.Dict
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import wj.utils.WJUtils

/**
 * Registers itself as both the purchase-update and the SKU-details listener. Results of
 * launchBillingFlow therefore arrive in onPurchasesUpdated, and both SKU detail phases arrive in
 * onSkuDetailsResponse. Because mBillingClient sits in the companion object, each new instance
 * replaces the client used by all of them.
 */
open class BillingManagerOld(private val mActivity: Activity) : PurchasesUpdatedListener, SkuDetailsResponseListener {

    /**
     * Shared by every consume request. Its only job is to drop the consumed token from
     * mTokensToBeConsumed.
     */
    internal val mConsumeResponseListener: ConsumeResponseListener
    /**
     * Shared by every acknowledge request; the result is only logged.
     */
    internal val mAcknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    init {
        // setListener(this) is what routes launchBillingFlow results back into onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        // Replaces the placeholder key from the companion object. verifyValidSignature throws
        // while the key still contains the placeholder marker, and the same key is sent in success
        // callbacks and AppsFlyer validation.
        BASE_64_ENCODED_PUBLIC_KEY = MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64")
        // This flag picks, throughout the class, between the server-validation and callback path
        // and the direct WJUtils.sendMessageToCpp path.
        fenvabexNewSeries = MetaDataUtils.getBooleanValue("FENVABEX_PROJECT_NEW_SERIES")

        Log.d(LOG_TAG, "Starting BillingManagerOld setup.")
        // Runs only after setup reports OK. On the first run (status NOT_STARTED) it starts the
        // two-phase SKU sync. Otherwise it refreshes purchases without consuming, which also
        // happens while a sync is still between phases.
        startServiceConnection {
            Log.d(LOG_TAG, "Setup successful. ")
            if (mSkuDetailsSyncStatus == SKU_SYNC_NOT_STARTED) {
                // querySkuDetailsOnStart is a suspend function, so it needs a coroutine; here it
                // is started on the IO dispatcher.
                CoroutineScope(Dispatchers.IO).launch { querySkuDetailsOnStart() }
            } else {
                queryPurchases(false)
            }
        }

        mConsumeResponseListener = ConsumeResponseListener { _, purchaseToken ->
            Log.i(LOG_TAG, "Purchase Successfully Consumed : $purchaseToken")
            // The token is removed whatever response code the consume returned.
            mTokensToBeConsumed?.remove(purchaseToken)
        }
        mAcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
            Log.d(LOG_TAG, "Acknowledge Purchase Result : " + it.responseCode)
        }
    }


    /**
     * Starts a connection and stores the result in the shared mIsServiceConnected. The pending
     * runnable runs only on an OK setup; any other result leaves the flag false and drops the
     * runnable. A disconnect clears the flag, so the next executeServiceRequest reconnects before
     * running its request.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    executeOnSuccess?.run()
                }
            }

            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
            }
        })
    }


    /**
     * Loads the plist product lists and then picks the first query phase. Example: 3 consumables,
     * 1 entitlement and 2 subscriptions give an INAPP query for 4 IDs with the status still
     * NOT_STARTED. onSkuDetailsResponse then issues the SUBS query for the 2 subscriptions. With
     * no IDs at all, the sync finishes at once.
     */
    suspend fun querySkuDetailsOnStart() {
        readLocalIabInfo()

        val skuList = ArrayList<String>()
        skuList.addAll(mOriginalConsumableSkuList)
        skuList.addAll(mOriginalEntitlementSkuList)

        when {
            // Consumables and entitlements are both INAPP products. The status stays NOT_STARTED,
            // so onSkuDetailsResponse files the answer into mInAppSkuDetailsMap.
            skuList.size > 0 -> {
                Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + skuList.size)
                querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this@BillingManagerOld)
            }

            mOriginalSubsSkuList.size > 0 -> {
                // The status must advance before the query. Otherwise the subscription details
                // would be filed by the NOT_STARTED branch as in-app details.
                mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED
                Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsSkuList.size)
                querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this@BillingManagerOld)
            }

            else -> {
                Log.w(LOG_TAG, "No IAB Item in $IAP_FILE_NAME. Please Check the File")
                // Marks the sync complete so getSkuDetails stops returning null early. The cache
                // file then contains an array with no dict entries when both maps are empty.
                mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
                writeCacheIabFile()
                queryPurchases(false)
            }
        }
    }

    /**
     * Parses assets/store/productInfo.plist, whose root must be an array of dicts. productType "1"
     * marks a consumable, and "2" or a missing productType marks an entitlement. Any other number
     * marks a subscription. Only IOException and IllegalStateException are caught. IDs added
     * before a failure stay in the lists.
     */
    private fun readLocalIabInfo() {
        try {
            val am = mActivity.assets
            val fi = am.open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME)
            val parser = PListXMLParser()

            parser.handler = PListXMLHandler()
            parser.parse(fi)

            val handler = parser.handler as PListXMLHandler
            val rootElement = handler.plist.rootElement
            // A root element that is not an Array throws ClassCastException, which is not caught
            // here.
            val productArray : Array = rootElement as Array
            val defaultKey = com.longevitysoft.android.xml.plist.domain.String()
            // Default used when an entry has no productType, so such products count as
            // entitlements.
            defaultKey.value = "2"
            for (p in productArray) {
                val productDict = p as Dict
                val iabId = productDict.getConfiguration("productID").value
                val iabTypeString = productDict.getConfigurationWithDefault("productType", defaultKey).value
                // A non-numeric productType throws NumberFormatException, which neither catch
                // clause handles.
                val iabType = iabTypeString.toInt()
                when (iabType) {
                    1 -> mOriginalConsumableSkuList.add(iabId)
                    2 -> mOriginalEntitlementSkuList.add(iabId)
                    else -> mOriginalSubsSkuList.add(iabId)
                }
                Log.d(LOG_TAG, "Read Local Iab Info - Iab ID : $iabId, Iab Type - $iabType")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.")
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.")
        }
    }

    /**
     * The query is wrapped in a Runnable so executeServiceRequest can run it now or defer it until
     * a reconnect succeeds. The SKU details come back later through the listener, not from this
     * function.
     */
    private suspend fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
        withContext(Dispatchers.IO) {
            val queryRequest = Runnable {
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(itemType)
                mBillingClient?.querySkuDetailsAsync(params.build(), listener)
            }
            executeServiceRequest(queryRequest)
        }
    }

    /**
     * When connected, the request runs synchronously on the caller's thread. Otherwise it becomes
     * the success action of a new connection attempt, and it is lost if that setup fails.
     */
    internal fun executeServiceRequest(runnable: Runnable) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            startServiceConnection(runnable)
        }
    }


    /**
     * 1. Clears the Cache IAB Info File.
     * 2. Create a folder named [IAP_FOLDER_PATH] and a file named [IAP_FILE_NAME] in the external file directory of the app.
     * 3. Write the IAB info acquired from Google to the cache file.
     */
    private fun writeCacheIabFile() {
        // Mirrors the asset path under the app's external files directory, for example
        // <externalFilesDir>/store/productInfo.plist.
        val filePath = mActivity.getExternalFilesDir(null).toString() + "/" + IAP_FOLDER_PATH + "/" + IAP_FILE_NAME
        Log.d(LOG_TAG, "Write IAB Cache File to $filePath")
        try {
            // Cutting at the last slash leaves the store folder, which is created if it is
            // missing.
            val folderPath = filePath.substring(0, filePath.lastIndexOf('/'))
            if (!File(folderPath).exists()) {
                File(folderPath).mkdirs()
            }
            // append is false, so every sync overwrites the previous cache completely.
            val bw = BufferedWriter(FileWriter(filePath, false))
            bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            bw.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
            bw.write("<plist version=\"1.0\">\n")
            bw.write("<array>\n")
            // All in-app entries are written before all subscription entries. Within each group
            // the order follows HashMap iteration.
            for (iabId in mInAppSkuDetailsMap.keys) {
                val skuDetails = mInAppSkuDetailsMap.get(iabId)
                bw.write(buildSkuInfoString(skuDetails!!))
            }
            for (iabId in mSubsSkuDetailsMap.keys) {
                val skuDetails = mSubsSkuDetailsMap.get(iabId)
                bw.write(buildSkuInfoString(skuDetails!!))
            }
            bw.write("</array>\n")
            bw.write("</plist>")
            bw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds one plist dict per SKU, using the SKU ID for name, ID and description alike.
     * productPriceNumber is the micros amount divided by one million as a float, so 990000 micros
     * becomes 0.99. productPrice is the store's formatted price string.
     */
    private fun buildSkuInfoString(skuDetails: SkuDetails): String {
        return "\t<dict>\n" +
                "\t\t<key>productName</key>\n" +
                "\t\t<string>" + skuDetails.sku + "</string>\n" +
                "\t\t<key>productID</key>\n" +
                "\t\t<string>" + skuDetails.sku + "</string>\n" +
                "\t\t<key>productDescription</key>\n" +
                "\t\t<string>" + skuDetails.sku + "</string>\n" +
                "\t\t<key>productPriceNumber</key>\n" +
                "\t\t<string>" + (skuDetails.priceAmountMicros / 1000000f) + "</string>\n" +
                "\t\t<key>productPrice</key>\n" +
                "\t\t<string>" + skuDetails.price + "</string>\n" +
                "\t\t<key>productCurrencyCode</key>\n" +
                "\t\t<string>" + skuDetails.priceCurrencyCode + "</string>\n" +
                "\t</dict>\n"
    }

    /**
     * [consumeWhenQueryFinished] : App Start or Query Purchase On Purchase Finished
     */
    private fun queryPurchases(consumeWhenQueryFinished: Boolean) {
        // Stored in the shared companion state so onQueryPurchasesFinished knows whether this
        // query should consume the current consumable. Each call overwrites the flag.
        mConsumeWhenQueryFinished = consumeWhenQueryFinished
        // Queries INAPP purchases first. If subscriptions are supported, SUBS purchases are
        // appended to the same list and a single combined result is reported. The INAPP response
        // code is the one passed on, so a failed SUBS query only loses the subscriptions, while a
        // failed INAPP query makes the whole result count as a failure.
        val queryToExecute = Runnable {
            val time = System.currentTimeMillis()
            mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { responseCode, purList ->
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms")
                // If there are subscriptions supported, we add subscription purchases to the result
                if (areSubscriptionsSupported()) {
                    mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subResponseCode, subList ->
                        Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms")
                        Log.i(LOG_TAG, "Querying subscriptions result code: " + subResponseCode.responseCode)

                        if (subResponseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The subscription purchases are appended in place to the in-app list
                            // the library handed over.
                            purList.addAll(subList)
                        } else {
                            Log.e(LOG_TAG, "Got an error response trying to query subscription purchases")
                        }
                        onQueryPurchasesFinished(responseCode, purList)
                    }
                    // Leaves the outer callback so onQueryPurchasesFinished is not called a second
                    // time; the inner callback already calls it.
                    return@queryPurchasesAsync
                } else if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported")
                } else {
                    Log.w(LOG_TAG, "queryPurchases() got an error response code: " + responseCode.responseCode)
                }
                onQueryPurchasesFinished(responseCode, purList)
            }
        }
        executeServiceRequest(queryToExecute)
    }

    /**
     * Checks if subscriptions are supported for current client
     *
     *
     * Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     *
     */
    private fun areSubscriptionsSupported(): Boolean {
        // The result is null once destroy has cleared the client, and that case counts as
        // unsupported.
        val billingResult = mBillingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult?.responseCode)
        }
        return billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Handles every owned purchase in PURCHASED state; pending or other states are skipped.
     * Consumables are consumed only on a finishing query and only for the SKU last sent to the
     * purchase flow. Entitlements are acknowledged and recorded, consumed in debuggable builds, or
     * re-validated with the server in the new series. Subscriptions are acknowledged and their
     * expiry recomputed.
     */
    private fun onQueryPurchasesFinished(result: BillingResult, purList: MutableList<Purchase>?) {
        if (mBillingClient == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + result.responseCode + ") was bad - quitting")
            // Nothing is reset on failure, so the stored subscription times and the start-up sync
            // state stay as they were.
            return
        }
        Log.d(LOG_TAG, "Query inventory was successful.")


        var hasValidEntitlementPurchase = false

        purList?.let {
            for (purchase: Purchase in it) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.purchaseState)
                    continue
                }

                // Checks the purchase's order ID against the cache of purchases that failed
                // validation. For a consumable, the lookup also queues the purchase in
                // mValidatorPurchase.
                val validated = CoroutineScope(Dispatchers.IO).launch {
                    getUnValidatorPurchase(purchase)
                }

                // A purchase can carry several SKUs, and each SKU is classified on its own against
                // the plist lists.
                for (sku: String in purchase.skus) {
                    if (mOriginalConsumableSkuList.contains(sku) && mConsumeWhenQueryFinished) {
                        // Consume the consumable that was just purchased once the transaction is finished.
                        if (mCurrentPurchaseSkuId != null && mCurrentPurchaseSkuId == sku) {
                            CoroutineScope(Dispatchers.IO).launch {
                                consumeAsync(purchase)
                            }
                        }
                    } else if (mOriginalEntitlementSkuList.contains(sku)) {
                        if (!fenvabexNewSeries) {
                            // In a debuggable build the entitlement is consumed instead of being
                            // recorded as owned, which makes it purchasable again.
                            if (isApkDebug()) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    consumeAsync(purchase)
                                }
                            } else {
                                if (!purchase.isAcknowledged) {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        acknowledgeAsync(purchase)
                                    }
                                }
                                // Collected for syncIabInfo, which persists and reports the owned
                                // set.
                                ownedEntitlement.add(sku)
                            }
                        } else {
                            if (validated.isCompleted) {
                                // Validate the entitlement with the server again
                                isOriginalEntitlement = true
                                mValidatorOnOriginal.add(purchase)
                                fenvabexGoogleServices(purchase.packageName, sku, purchase.purchaseToken)
                            } else {
                                if (isApkDebug()) {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        consumeAsync(purchase)
                                    }
                                } else {
                                    if (!purchase.isAcknowledged) {
                                        CoroutineScope(Dispatchers.IO).launch {
                                            acknowledgeAsync(purchase)
                                        }
                                    }
                                    ownedEntitlement.add(sku)
                                }
                            }
                        }
                    } else if (mOriginalSubsSkuList.contains(sku)) {
                        if (!purchase.isAcknowledged) {
                            CoroutineScope(Dispatchers.IO).launch {
                                acknowledgeAsync(purchase)
                            }
                        }
                        // Each subscription rewrites the same two preference keys, so the last one
                        // handled determines the stored expiry.
                        calcSubscriptionExpiryTime(purchase, sku)
                        // Despite its name, this flag is set only by subscriptions. It controls
                        // whether the stored subscription times are reset below.
                        hasValidEntitlementPurchase = true
                    }
                }
            }
        }
        if (!hasValidEntitlementPurchase) {
            // With no active subscription, the stored purchase time goes back to "0" and the
            // expiry to "-1". The next subscription therefore starts fresh in
            // calcSubscriptionExpiryTime, and checkSubscriptionStatus reports "-1".
            writeSPValue(SUBS_PURCHASE_TIME_KEY, "0")
            writeSPValue(SUBS_EXPIRY_TIME_KEY, "-1")
        }
        // Only a non-consuming query can trigger the sync, and the companion flag limits it to the
        // first such query in the process.
        if (!mConsumeWhenQueryFinished) {
            if (!mQueryOnStartUpFinished) {
                mQueryOnStartUpFinished = true
                syncIabInfo()
            }
        }
    }

    /**
     * Joins the owned entitlements with "|||"; for example, {"a","b"} gives "a|||b" in HashSet
     * order. The string is saved under OwnedEntitlement. With no entitlements, "NoEntitlement" is
     * reported but not saved, so an earlier saved value remains. Only the new series sends this to
     * the callback.
     */
    private fun syncIabInfo() {
        if (!mQueryOnStartUpFinished) {
            return
        }

        val ownedSkuId: String
        if (ownedEntitlement.size > 0) {
            val ownedSkuBuffer = StringBuffer()
            for (item: String in ownedEntitlement) {
                ownedSkuBuffer.append(item)
                ownedSkuBuffer.append("|||")
            }
            // Drops the trailing three-character separator added after the last item.
            ownedSkuId = ownedSkuBuffer.substring(0, ownedSkuBuffer.length - 3)
            writeSPValue(OWNED_ENTITLEMENT_KEY, ownedSkuId)
        } else {
            ownedSkuId = "NoEntitlement"
        }
        if (fenvabexNewSeries) {
            mIabJniCallback?.run {
                // Message format: the SyncFinished action value, the separator, then the owned IDs
                // or "NoEntitlement".
                val callMsg = StringBuilder().append(IabCallbackAction.SyncFinished.value)
                        .append(IabJniParamSeparator).append(ownedSkuId)
                callIabCSharpFunc(callMsg.toString())
                Log.d(LOG_TAG, "Owned Entitlements : $callMsg")
            }
        }
    }


    /**
     * The token is recorded as pending before the request is issued. mConsumeResponseListener
     * removes it when the library answers.
     */
    private suspend fun consumeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val purchaseToken = purchase.purchaseToken
            if (mTokensToBeConsumed == null) {
                // The set is created lazily on the first consume and kept in the companion object.
                mTokensToBeConsumed = HashSet()
            }
            mTokensToBeConsumed?.add(purchaseToken)
            val consumeRequest = Runnable {
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                mBillingClient?.consumeAsync(consumeParams, mConsumeResponseListener)
            }
            executeServiceRequest(consumeRequest)
        }
    }


    private suspend fun acknowledgeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val acknowledgeRequest = Runnable {
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                mBillingClient?.acknowledgePurchase(acknowledgeParams, mAcknowledgePurchaseResponseListener)
            }
            executeServiceRequest(acknowledgeRequest)
        }
    }


    /**
     * Converts the purchase time from milliseconds to seconds and adds the subscription period in
     * seconds. Example: a purchase time of 1,000,000 s with P1M stores 1,000,000 + 2,678,400 =
     * 3,678,400. The details must already be in mSubsSkuDetailsMap, or the !! throws. A stored
     * purchase time of "0" marks the first subscription seen since the last reset.
     */
    private fun calcSubscriptionExpiryTime(purchase: Purchase, purchaseItemId: String) {
        val purchaseTime = purchase.purchaseTime / 1000
        val subsPeriod = parseISO8601TimePeriod(mSubsSkuDetailsMap[purchaseItemId]?.subscriptionPeriod!!)
        val introSubsPeriod = parseISO8601TimePeriod(mSubsSkuDetailsMap[purchaseItemId]?.subscriptionPeriod!!)
        val subsPurchaseTimeVal = getSPValue(SUBS_PURCHASE_TIME_KEY, "0")
        // Throws NumberFormatException if the stored value is not a whole number.
        val subsPurchaseTime = subsPurchaseTimeVal!!.toLong()
        var subsExpiryTime: Long
        if (subsPurchaseTime == 0L) {
            writeSPValue(SUBS_PURCHASE_TIME_KEY, "$purchaseTime")
            subsExpiryTime = if (introSubsPeriod > 0) {
                purchaseTime + introSubsPeriod
            } else {
                purchaseTime + subsPeriod
            }
        } else {
            if (purchaseTime == subsPurchaseTime && introSubsPeriod > 0) {
                subsExpiryTime = purchaseTime + introSubsPeriod
            } else {
                subsExpiryTime = purchaseTime + subsPeriod
            }
        }
        writeSPValue(SUBS_EXPIRY_TIME_KEY, "$subsExpiryTime")
        Log.d(LOG_TAG, "Set Subscription Expiry Time : $subsExpiryTime")
    }

    /**
     * Maps a small fixed set of ISO 8601 periods, compared case-insensitively, to seconds. Months
     * count as 31 days, P3M as 92, P6M as 183 and P1Y as 366. For example, "p1w" gives 604800. Any
     * other period gives 0, so the expiry equals the purchase time.
     */
    private fun parseISO8601TimePeriod(timePeriodStr: String): Long {
        return when {
            timePeriodStr.equals("P3D", true) -> 259200L
            timePeriodStr.equals("P7D", true) || timePeriodStr.equals("P1W", true) -> 604800L
            timePeriodStr.equals("P1M", true) -> 2678400L
            timePeriodStr.equals("P3M", true) -> 7948800L
            timePeriodStr.equals("P6M", true) -> 15811200L
            timePeriodStr.equals("P1Y", true) -> 31622400L
            else -> {
                Log.w(LOG_TAG, "The Time Period $timePeriodStr Is Not In the Known List.")
                return 0L
            }
        }
    }

    private fun getSPValue(key: String, defaultVal: String): String? {
        // Both helpers use the private preference file "userdatas", which holds the subscription
        // times and the owned entitlements.
        val pref = mActivity.getSharedPreferences(SP_SAVE_USER_DATAS, Context.MODE_PRIVATE)
        return pref.getString(key, defaultVal)
    }

    private fun writeSPValue(key: String, value: String?) {
        val pref = mActivity.getSharedPreferences(SP_SAVE_USER_DATAS, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(key, value)
        // apply writes asynchronously, so a reader right after this call still sees the in-memory
        // value.
        editor.apply()
    }

    /**
     * A purchase whose signature does not verify is dropped without any report. For each SKU in
     * PURCHASED state, the old series dispatches by list membership, and any SKU that is neither
     * consumable nor entitlement is treated as a subscription. The new series instead queues the
     * purchase and asks the server to validate it.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        val purchaseData = purchase.originalJson
        val signature = purchase.signature
        if (!verifyValidSignature(purchaseData, signature)) {
            Log.i(LOG_TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }
        Log.d(LOG_TAG, "Got a verified purchase: $purchase")

        for (purchaseItemId: String in purchase.skus) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!fenvabexNewSeries) {
                    if (mOriginalConsumableSkuList.contains(purchaseItemId)) {
                        handleConsumablePurchase(purchase, purchaseItemId, null)
                    } else if (mOriginalEntitlementSkuList.contains(purchaseItemId)) {
                        handleEntitlementPurchase(purchase, purchaseItemId, null)
                    } else {
                        handleSubscriptionPurchase(purchase, purchaseItemId, null)
                    }
                } else {
                    // Validate the purchase with the server first
                    mValidatorPurchase.add(purchase)
                    // Makes handleValidate take its answer from the top of mValidatorPurchase.
                    isOriginalEntitlement = false
                    fenvabexGoogleServices(purchase.packageName, purchaseItemId, purchase.purchaseToken)
                }
            }
        }
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Fails loudly while the key is still the companion placeholder, before any verification
        // is tried.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: BASE_64_ENCODED_PUBLIC_KEY")
        }

        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: $e")
            false
        }

    }

    /**
     * Receives every result of launchBillingFlow. An OK result handles each purchase on the IO
     * dispatcher, and purchases must be non-null then or the !! throws. Every other code shows a
     * failure dialog, except an already-owned consumable. Every branch reports an outcome through
     * the active series' channel, apart from OK in either series and USER_CANCELED or other errors
     * in the old one.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(LOG_TAG, "Purchase Result - Code : " + result + ".getResponseCode() | Message:" + result + ".getDebugMessage()")
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> for (purchase in purchases!!) {
                CoroutineScope(Dispatchers.IO).launch {
                    handlePurchase(purchase)
                }
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if (!mOriginalConsumableSkuList.contains(mCurrentPurchaseSkuId)) {
                    val title = mActivity.getString(R.string.purchase_fail_title)
                    val msg = mActivity.getString(R.string.purchase_owned_msg)
                    alert(title, msg)
                    if (fenvabexNewSeries) {
                        sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase)
                    } else
                        onSuccessfulPurchase(mCurrentPurchaseSkuId!!, "")
                } else {
                    if (fenvabexNewSeries) {
                        sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase)
                    } else
                        onSuccessfulPurchase(mCurrentPurchaseSkuId!!, "")
                    // A consuming query consumes the owned copy of the current consumable, so it
                    // can be bought again.
                    queryPurchases(true)
                }
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val title = mActivity.getString(R.string.purchase_fail_title)
                val msg = mActivity.getString(R.string.purchase_fail_msg)
                alert(title, msg)
                if (fenvabexNewSeries) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.UserCancelled)
                } else
                    WJUtils.sendMessageToCpp(129, 0, "1")
            }

            else -> {
                val title = mActivity.getString(R.string.purchase_fail_title)
                val msg = mActivity.getString(R.string.purchase_fail_msg)
                alert(title, msg)
                if (fenvabexNewSeries) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.Other)
                } else
                    WJUtils.sendMessageToCpp(129, 0, "2")
            }
        }
    }

    /**
     * The old series reports success and consumes immediately. The new series only forwards the
     * validation result. The consumable is then consumed later, when finishTransaction triggers a
     * consuming purchase query. state must be non-null in the new series; only handleValidate
     * passes it.
     */
    private suspend fun handleConsumablePurchase(purchase: Purchase, purchaseItemKey: String, state: IabResult?) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!fenvabexNewSeries) {
                onSuccessfulPurchase(purchaseItemKey, purchase.purchaseToken)
                consumeAsync(purchase)
            } else
                sendPurchaseResultWithSDKValidation(purchase, state!!)
        }
    }

    /**
     * The new series only forwards the validation result. The old series reports the entitlement
     * and acknowledges it if needed.
     */
    private suspend fun handleEntitlementPurchase(purchase: Purchase, purchaseItemKey: String, state: IabResult?) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (fenvabexNewSeries) {
                sendPurchaseResultWithSDKValidation(purchase, state!!)
            } else {
                onSuccessfulPurchase(purchaseItemKey, purchase.purchaseToken)
                if (!purchase.isAcknowledged) {
                    acknowledgeAsync(purchase)
                }
            }
        }

    }

    /**
     * The expiry is recomputed and the purchase acknowledged whatever state value came from
     * handleValidate; only the report differs by series.
     */
    private suspend fun handleSubscriptionPurchase(purchase: Purchase, purchaseItemId: String, state: IabResult?) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            calcSubscriptionExpiryTime(purchase, purchaseItemId)
            if (fenvabexNewSeries) {
                sendPurchaseResultWithSDKValidation(purchase, state!!)
            } else
                onSuccessfulPurchase(purchaseItemId, purchase.purchaseToken)

            if (!purchase.isAcknowledged) {
                acknowledgeAsync(purchase)
            }
        }
    }


    /**
     * Sends "sku|||token", for example "gold|||abc". An empty SKU is sent as the empty string with
     * no separator.
     */
    private fun onSuccessfulPurchase(sku: String, token: String) {
        val result = if (sku.isNotEmpty()) {
            "$sku|||$token"
        } else {
            sku
        }
        WJUtils.sendMessageToCpp(11, result)
    }

    private fun alert(title: String, message: String?) {
        // Shows a one-button dialog whose button does nothing beyond closing it.
        XDialog.Builder(mActivity).setTitle(title).setMessage(message).setPositiveButton(R.string.ok_button_text, null).show()
    }

    /**
     * A non-OK response returns without changing the phase, so getSkuDetails keeps returning null
     * after a failed phase. A reply to the in-app phase fills the in-app map and moves on to
     * subscriptions or finishes. A reply to the subscription phase fills its map and finishes.
     * Finishing writes the cache file and runs the start-up purchase query.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK ) {
            return
        }

        when (mSkuDetailsSyncStatus) {
            SKU_SYNC_NOT_STARTED -> {
                // With an OK result the list must be non-null, or the !! throws.
                skuDetailsList!!.forEach {
                    Log.d(LOG_TAG, "InApp Sku Detail : $it")
                    mInAppSkuDetailsMap[it.sku] = it
                }

                if (mOriginalSubsSkuList.size > 0) {
                    mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED
                    CoroutineScope(Dispatchers.IO).launch {
                        querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this@BillingManagerOld)
                    }
                } else {
                    mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
                    writeCacheIabFile()
                    queryPurchases(false)
                }
            }

            SKU_SYNC_INAPP_FINISHED -> {
                skuDetailsList!!.forEach {
                    Log.d(LOG_TAG, "Subscription Sku Detail : $it")
                    mSubsSkuDetailsMap[it.sku] = it
                }

                mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
                writeCacheIabFile()
                queryPurchases(false)
            }
            else -> {
                // Reached only when an OK response arrives after both phases have finished. Both
                // maps are cleared and the phase goes back to NOT_STARTED, so every purchase
                // attempt fails in getSkuDetails until a sync runs again.
                Log.d(LOG_TAG, "QUERY SKU Detail Failed. Status Code : ${billingResult.responseCode}. Message : ${billingResult.debugMessage}. Phase : $mSkuDetailsSyncStatus")
                mInAppSkuDetailsMap.clear()
                mSubsSkuDetailsMap.clear()
                mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED
                return
            }
        }
    }

    //===============================================================================

    fun purchaseItem(skuId: String) {
        // Public entry for starting a purchase; the SKU type is derived from the plist lists.
        initiatePurchaseFlow(skuId)
    }

    open fun finishTransaction(productId: String) {
        // Consumption is keyed on mCurrentPurchaseSkuId, not on this parameter. The consuming
        // query consumes that SKU if it is an owned consumable.
        Log.d(LOG_TAG, "Use finishTransaction to unity")
        queryPurchases(true)
    }

    private fun initiatePurchaseFlow(sku: String) {
        // Any SKU not listed as a subscription, including unknown ones, is requested as INAPP.
        val billingType = if (mOriginalSubsSkuList.contains(sku)) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        initiatePurchaseFlow(sku, billingType)
    }

    private fun initiatePurchaseFlow(sku: String, billingType: String?) {
        initiatePurchaseFlow(sku, null, billingType)
    }

    /**
     *
     * @param oldSkuId          If Not Null, Can Upgrade or Downgrade Subscription Purchase.
     * @param billingType       Contains [BillingClient.SkuType.SUBS] and [BillingClient.SkuType.INAPP].
     */
    private fun initiatePurchaseFlow(sku: String, oldSkuId: String?, billingType: String?) {
        // In the new series, a SKU whose earlier purchase is still queued for validation cannot be
        // bought again. Such a request is answered with ValidationFailed. Only the first product
        // of each queued purchase is compared.
        if (fenvabexNewSeries) {
            //if the product has been purchased,but validate fail. do not purchase
            if (mValidatorPurchase.isNotEmpty()) {
                for (purchase in mValidatorPurchase) {
                    if (purchase.products[0] == sku) {
                        sendPurchaseResultWithSDKValidation(null, IabResult.ValidationFailed)
                        return
                    }
                }
            }
        }

        // Null until both SKU phases have finished, or for a SKU missing from the matching map.
        // The old series then returns with only a log line.
        targetSkuDetails = getSkuDetails(sku, billingType)
        if (targetSkuDetails == null) {
            Log.e(LOG_TAG, "Unknown SKU $sku For Purchase.")
            if (fenvabexNewSeries) {
                sendPurchaseResultWithSDKValidation(null, IabResult.Other)
            }
            return
        }

        // Set before the flow launches. onPurchasesUpdated and the finishing purchase query both
        // rely on it to know which SKU the result concerns.
        mCurrentPurchaseSkuId = sku
        val purchaseFlowRequest = Runnable {
            Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkuId != null))
            val purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(targetSkuDetails!!).build()
            mBillingClient?.launchBillingFlow(mActivity, purchaseParams)
        }
        executeServiceRequest(purchaseFlowRequest)
    }

    /**
     * Looks up the details only after the full sync. The billing type must be exactly INAPP or
     * SUBS, and a null type always yields null.
     */
    private fun getSkuDetails(sku: String, billingType: String?): SkuDetails? {
        if (mSkuDetailsSyncStatus != SKU_SYNC_SUBS_FINISHED) {
            return null
        }
        if (billingType == BillingClient.SkuType.INAPP && mInAppSkuDetailsMap.containsKey(sku)) {
            return mInAppSkuDetailsMap[sku]
        } else if (billingType == BillingClient.SkuType.SUBS) {
            if (mSubsSkuDetailsMap.containsKey(sku)) {
                return mSubsSkuDetailsMap[sku]
            }
        }
        return null
    }

    fun checkSubscriptionStatus() {
        if (fenvabexNewSeries) {
            // The expiry in seconds is read as a string: "-1" after a query found no subscription,
            // and "0" if nothing was ever stored.
            val callMsg = "12200" + IabJniParamSeparator + getSPValue(SUBS_EXPIRY_TIME_KEY, "0")
            mIabJniCallback?.callIabCSharpFunc(callMsg)
        } else {
            WJUtils.sendMessageToCpp(127, 0, getSPValue(SUBS_EXPIRY_TIME_KEY, "0"))
        }
    }

    fun getOwnedEntitlements(): String? {
        // Returns the last saved "|||"-joined list, or "" if none was ever saved.
        return getSPValue(OWNED_ENTITLEMENT_KEY, "")
    }

    fun destroy() {
        Log.d(LOG_TAG, "Destroying the manager.")
        // The connection is ended only if the client is ready. Once the shared client is null,
        // every later billing call through mBillingClient?. does nothing.
        if (mBillingClient != null && mBillingClient!!.isReady) {
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    fun setIabJniCallback(callback: IabJniCallbackInterface) {
        mIabJniCallback = callback
    }

    //===============================================================================
    companion object {
        /**
         * Shared by every instance and kept for the life of the process.
         */
        private const val LOG_TAG = "BillingManagerOld"
        private var BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE"
        var isOriginalEntitlement = false


        /**
         * The phases advance from 0 to 1 to 2. An unexpected response after phase 2 sends them
         * back to 0.
         */
        private const val SKU_SYNC_NOT_STARTED = 0
        private const val SKU_SYNC_INAPP_FINISHED = 1
        private const val SKU_SYNC_SUBS_FINISHED = 2

        private const val SP_SAVE_USER_DATAS = "userdatas"
        private const val OWNED_ENTITLEMENT_KEY = "OwnedEntitlement"
        private const val SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime"
        private const val SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime"

        /**
         * mIsServiceConnected follows the connection callbacks; it does not reflect whether this
         * client is non-null.
         */
        internal var mBillingClient: BillingClient? = null
        internal var mIsServiceConnected = false
        private var mCurrentPurchaseSkuId: String? = null
        private var mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED
        private var targetSkuDetails: SkuDetails? = null

        // Product IDs read from the local product info file, grouped by product type.
        private const val IAP_FILE_NAME = "productInfo.plist"
        private const val IAP_FOLDER_PATH = "store"

        /**
         * Filled by readLocalIabInfo. Nothing in this class clears them, so each read appends.
         */
        private val mOriginalConsumableSkuList: MutableList<String> = ArrayList()
        private val mOriginalEntitlementSkuList: MutableList<String> = ArrayList()
        private val mOriginalSubsSkuList: MutableList<String> = ArrayList()

        /**
         * SKU details keyed by SKU ID. The in-app map also supplies prices for server validation
         * and AppsFlyer events.
         */
        private val mInAppSkuDetailsMap: MutableMap<String, SkuDetails> = HashMap()
        private val mSubsSkuDetailsMap: MutableMap<String, SkuDetails> = HashMap()

        private var mQueryOnStartUpFinished = false
        /**
         * Set by each queryPurchases call and read in onQueryPurchasesFinished.
         */
        private var mConsumeWhenQueryFinished = false

        private val ownedEntitlement: MutableSet<String> = HashSet()

        /**
         * Message type sent through WJUtils.sendMessageToCpp after a successful server validation.
         */
        private const val _ACTION_APPSFLYER_PURCHASE_VALIDATOR = 7115

        internal var mTokensToBeConsumed: HashSet<String>? = null

        // Google server validation
        private var fenvabexNewSeries = false
        private var mIabJniCallback: IabJniCallbackInterface? = null
        /**
         * New purchases awaiting server validation are taken from the end of this list, last in
         * first out. Owned entitlements being re-validated are taken from the front of
         * mValidatorOnOriginal, first in first out.
         */
        private val mValidatorPurchase: MutableList<Purchase> = ArrayList<Purchase>()
        private val mValidatorOnOriginal: MutableList<Purchase> = ArrayList<Purchase>()

        private const val IabJniParamSeparator = "##@##"
        /**
         * Overwritten by each successful server response and appended to later callback messages.
         */
        private var usdAmount: String = ""
    }

    /**
     * A single-string channel whose message fields are joined with IabJniParamSeparator.
     */
    interface IabJniCallbackInterface {
        fun callIabCSharpFunc(param: String)
    }

    /**
     * A success message is sent per SKU with eight fields: action, result, SKU, public key,
     * original JSON, signature, token and usdAmount. Any other result sends three fields: action,
     * result and mCurrentPurchaseSkuId. A success without a purchase, or a missing callback, is
     * dropped with a warning.
     */
    private fun sendPurchaseResultWithSDKValidation(purchase: Purchase?, value: IabResult) {
        if (value == IabResult.Success && purchase == null) {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null")
            return
        }
        if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.")
            return
        }
        if (value == IabResult.Success) {
            for (skuId: String in purchase!!.skus) {
                Log.d(LOG_TAG, "CallBack skuId is:$skuId")
                val callMsg = IabCallbackAction.PurchaseFinished.value.toString() + IabJniParamSeparator +
                        value.value + IabJniParamSeparator +
                        skuId + IabJniParamSeparator +
                        BASE_64_ENCODED_PUBLIC_KEY + IabJniParamSeparator +
                        purchase.originalJson + IabJniParamSeparator +
                        purchase.signature + IabJniParamSeparator +
                        purchase.purchaseToken + IabJniParamSeparator + usdAmount
                mIabJniCallback!!.callIabCSharpFunc(callMsg)
            }
        } else {
            val callMsg = IabCallbackAction.PurchaseFinished.value.toString() + IabJniParamSeparator +
                    value.value + IabJniParamSeparator +
                    mCurrentPurchaseSkuId
            mIabJniCallback!!.callIabCSharpFunc(callMsg)
        }
    }

    private fun isApkDebug(): Boolean {
        return try {
            val appInfo = mActivity.applicationInfo
            // Reads the debuggable flag from the app's own ApplicationInfo; any exception counts
            // as a release build.
            appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Posts the purchase as JSON for server verification. The price is looked up only in the
     * in-app map, so a subscription sends no currency and an amount of "null". JSONObject.put with
     * a null value leaves the key out. purchaseStatus 0 or 10 maps to Success, -1 to
     * InvalidReceipt, and anything else to ValidationFailed.
     */
    private fun fenvabexGoogleServices(packageName: String, skuId: String, purchaseToken: String) {
        val priceCode = mInAppSkuDetailsMap.get(skuId)?.priceCurrencyCode
        val price = mInAppSkuDetailsMap.get(skuId)?.let { it.priceAmountMicros / 1000000f }

        try {
            val params = JSONObject().apply {
                put("packageName", packageName)
                put("productId", skuId)
                put("purchaseToken", purchaseToken)
                put("storageFlag", 1)
                put("originalCurrency", priceCode)
                put("originalAmount", "$price")
            }
            val request = HttpRequest.ClientBuilder().addBodyParams(params.toString()).build()
            HttpUtils.getInstance().post("", "https://iapreport.example/google/purchases/verify", request, object : StringCallback() {
                override fun onFailure(t: Throwable) {
                    Log.e(LOG_TAG, "Google pay verify failure:" + t.message)
                    handleValidate(IabResult.ValidationFailed, -1)
                }

                override fun onSuccess(response: String?) {
                    Log.d(LOG_TAG, "Google pay verify success:$response")
                    val jsonResult = response?.run { JSONObject(this).getJSONObject("data") }
                    jsonResult?.run {
                        val statusCode = getInt("purchaseStatus")
                        usdAmount = getString("usdAmount")
                        when (statusCode) {
                            0, 10 -> handleValidate(IabResult.Success, statusCode)
                            -1 -> handleValidate(IabResult.InvalidReceipt, -1)
                            else -> handleValidate(IabResult.ValidationFailed, -1)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Google pay submit exception:" + e.message)
            // A failure while building or posting the request is reported just like a failed
            // validation.
            handleValidate(IabResult.ValidationFailed, -1)
        }
    }


    /**
     * Results are matched to queued purchases by position, not by token, so each answer applies to
     * the queue that isOriginalEntitlement currently selects. A re-validated entitlement leaves
     * the front of its queue in every case. A new purchase is removed from the top of its queue on
     * success or an invalid receipt. On a failed validation, only an entitlement is removed; a
     * consumable stays for validateUnfinishedTransaction.
     */
    private fun handleValidate(value: IabResult, testCode: Int) {
        if (isOriginalEntitlement) {// Result for an entitlement validated again on query
            if (mValidatorOnOriginal.size == 0) return
            val purchase = mValidatorOnOriginal[0]
            val skuId = purchase.products[0]

            if (value == IabResult.Success || value == IabResult.InvalidReceipt) {
                // Only a definite answer clears the cached order ID; a failed validation keeps it
                // for later checks.
                removeUnValidatePurchaseID(purchase.orderId!!)
            }
            if (value == IabResult.Success && mIabJniCallback != null) {
                ownedEntitlement.add(skuId)
                val callMsg = StringBuilder().append(IabCallbackAction.SyncFinished.value)
                        .append(IabJniParamSeparator).append(skuId).append(IabJniParamSeparator).append(usdAmount)

                mIabJniCallback?.callIabCSharpFunc(callMsg.toString())
                Log.d(LOG_TAG, "Owned Entitlements : $callMsg")
            }
            if (value == IabResult.InvalidReceipt) {
                CoroutineScope(Dispatchers.IO).launch {
                    consumeAsync(purchase)
                }
            }
            mValidatorOnOriginal.removeAt(0) //顺序移出
        } else {
            if (mValidatorPurchase.size == 0) {
                Log.d(LOG_TAG, "Validator Purchase List is null..")
                return
            }
            val validatorListTop = mValidatorPurchase.size - 1
            val purchase = mValidatorPurchase[validatorListTop]
            val skuId = purchase.products[0]
            Log.d(LOG_TAG, "Validation Over Purchase Id is:" + purchase.orderId)
            if (value == IabResult.ValidationFailed) { //验证失败缓存
                // Keeps the order ID so later purchase queries recognise the purchase as
                // unvalidated.
                cacheUnValidatePurchaseID(purchase.orderId!!)
                if (mOriginalEntitlementSkuList.contains(purchase.products[0])) {
                    Log.d(LOG_TAG, "del purchase in no ads..")
                    mValidatorPurchase.removeAt(validatorListTop)
                }
            } else if (value == IabResult.Success) { //验证成功再消耗
                // Status 10 still counts as success but skips the AppsFlyer event.
                if (testCode != 10) {
                    sendAfAction(skuId, purchase)
                }
                mValidatorPurchase.removeAt(validatorListTop) //顺序移出
                WJUtils.sendMessageToCpp(_ACTION_APPSFLYER_PURCHASE_VALIDATOR, 0, skuId)
                removeUnValidatePurchaseID(purchase.orderId!!)
            } else {
                // Invalid receipt: drop it and consume
                mValidatorPurchase.removeAt(validatorListTop) //顺序移出
                CoroutineScope(Dispatchers.IO).launch {
                    consumeAsync(purchase)
                }
            }

            when {
                mOriginalConsumableSkuList.contains(skuId) -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        handleConsumablePurchase(purchase, skuId, value)
                    }
                }
                mOriginalEntitlementSkuList.contains(skuId) -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        handleEntitlementPurchase(purchase, skuId, value)
                    }
                }
                else -> {
                    CoroutineScope(Dispatchers.IO).launch {
                        handleSubscriptionPurchase(purchase, skuId, value)
                    }
                }
            }
        }
    }

    /**
     * AppsFlyer validator callback.
     */
    fun afValidatorCallback() {
        // Registers a listener that only logs the result of validateAndLogInAppPurchase calls.
        AppsFlyerLib.getInstance().registerValidatorListener(mActivity.applicationContext, object : AppsFlyerInAppPurchaseValidatorListener {
            override fun onValidateInApp() {
                Log.d(LOG_TAG, "AppsFlyer purchase validated.")
            }

            override fun onValidateInAppFailure(error: String?) {
                Log.d(LOG_TAG, "AppsFlyer purchase validation failed: $error")
            }
        })
    }

    /**
     * Skipped in debuggable builds. Subscription SKUs are not in the in-app map, so
     * afPurchaseEvent returns early for them.
     */
    private fun sendAfAction(skuId: String, purchase: Purchase) {
        try {
            if (!isApkDebug()) {
                val skuDetails = mInAppSkuDetailsMap.get(skuId)
                afPurchaseEvent(skuDetails, purchase)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the price as micros divided by one million, so 4990000 micros becomes "4.99". The same
     * value goes into the event map and the validation call.
     */
    private fun afPurchaseEvent(skuDetails: SkuDetails?, purchase: Purchase) {
        skuDetails ?: return
        Log.d(LOG_TAG, "SKU details---skuId:" + skuDetails.sku + ";type:" + skuDetails.type + ";price:" + skuDetails.priceAmountMicros / 1000000f + ";priceCode:" + skuDetails.priceCurrencyCode)

        val eventValues = HashMap<String, String>()
        eventValues["af_content_id"] = skuDetails.sku
        eventValues["af_currency"] = skuDetails.priceCurrencyCode //String. 3 letter currency code of the in-app purchase event. Example: “USD”.
        eventValues["af_content_type"] = skuDetails.type //Events type
        eventValues["af_revenue"] = (skuDetails.priceAmountMicros / 1000000f).toString()
        eventValues["af_validated"] = "true"

        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
                mActivity.applicationContext,
                BASE_64_ENCODED_PUBLIC_KEY,
                purchase.signature,  //	String. Purchase signature that you get from Google.
                purchase.originalJson, //	String. Purchase data that you get from Google.
                (skuDetails.priceAmountMicros / 1000000f).toString(),  //	String. Price.
                skuDetails.priceCurrencyCode,  //			String. 3 letter currency code of the in-app purchase event. Example: “USD”.
                eventValues
        )
    }

    /**
     * Stores each order ID as a JSON string {"id":orderId} in a string set under
     * pay_validate_un_finish. A repeated order ID produces the same string, so the set keeps it
     * only once. The set is rebuilt from a fresh HashSet rather than changed in place.
     */
    private fun cacheUnValidatePurchaseID(orderId: String) { //缓存起来
        try {
            val jsonObject = JSONObject().apply { put("id", orderId) }
            val cache = SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            val cacheSet = HashSet<String>().apply { add(jsonObject.toString()) }

            cacheSet.addAll(cache)
            SPUtils.getInstance("validate").put("pay_validate_un_finish", cacheSet)
            Log.d(LOG_TAG, "cache Un Validate ID success.($jsonObject)")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Rewrites the set without entries whose id equals the order ID; an empty order ID removes
     * nothing. A malformed entry throws JSONException, which skips the rewrite entirely.
     */
    private fun removeUnValidatePurchaseID(orderId: String) {
        try {
            //移出一个
            val orders = SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            val newCache = HashSet<String>()
            for (i in orders) {
                val savedOrderId = JSONObject(i).getString("id")
                if (!TextUtils.isEmpty(orderId) && orderId == savedOrderId) {
                    Log.d(LOG_TAG, "remove un Validate ID success. ($savedOrderId)")
                } else {
                    newCache.add(i)
                }
            }
            SPUtils.getInstance("validate").put("pay_validate_un_finish", newCache)
            Log.d(LOG_TAG, "current un Validate size is (" + newCache.size + ")")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the purchase's order ID is among the cached failed validations. A matching
     * consumable is also pushed onto mValidatorPurchase so validateUnfinishedTransaction can retry
     * it.
     */
    private fun getUnValidatorPurchase(purchase: Purchase): Boolean {
        try {
            //获取未完成的订单
            val orders = SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            for (i in orders) {
                Log.d(LOG_TAG, "will be check validate info ($i)")
                val jsonObject = JSONObject(i)
                if (purchase.orderId == jsonObject.getString("id")) {
                    if (mOriginalConsumableSkuList.contains(purchase.products[0])) {
                        mValidatorPurchase.add(purchase)
                    }
                    return true
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Validates the latest unfinished transaction, or reports that there is none.
     */
    fun validateUnfinishedTransaction() {
        // Resets isOriginalEntitlement so the server answer is matched against mValidatorPurchase.
        // Only the most recently queued purchase is sent. mCurrentPurchaseSkuId is updated so
        // failure messages name this SKU.
        isOriginalEntitlement = false
        Log.d(LOG_TAG, "CheckUnfinishedConsumableTransaction() for unity")
        if (mValidatorPurchase.size > 0) {
            val purchase = mValidatorPurchase[mValidatorPurchase.size - 1]
            val skuId = purchase.products[0]
            Log.d(LOG_TAG, purchase.purchaseToken)
            mCurrentPurchaseSkuId = skuId //赋值当前管理的mCurrentPurchaseSkuId
            Log.d(LOG_TAG, "validateUnfinished orderId:" + purchase.orderId)
            fenvabexGoogleServices(purchase.packageName, skuId, purchase.purchaseToken)
        } else {
            // With nothing queued, the message carries the action and the NoUnfinishedTransaction
            // value, followed by a trailing separator.
            val callMsg = IabCallbackAction.PurchaseFinished.value.toString() + IabJniParamSeparator +
                    IabResult.NoUnfinishedTransaction.value + IabJniParamSeparator
            mIabJniCallback!!.callIabCSharpFunc(callMsg)
            Log.d(LOG_TAG, "send NoUnfinishedTransaction..")
        }
    }

}
