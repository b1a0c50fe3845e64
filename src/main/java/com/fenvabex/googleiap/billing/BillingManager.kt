/*
 * Wraps the Play Billing client for a host app, which it reaches either through WJUtils messages
 * or, when the FENVABEX_PROJECT_NEW_SERIES flag is set, through an IabJniCallbackInterface that
 * receives strings joined with "##@##". Construction connects and then runs a fixed chain: product
 * IDs are read from the bundled store/productInfo.plist, in-app details and then subscription
 * details are queried, a cache plist is written, and owned purchases are queried so they can be
 * acknowledged, consumed or recorded. Purchases started through purchaseItem come back in
 * onPurchasesUpdated and are signature-checked. In the new-series mode they are then posted to a
 * validation server, and handleValidate routes its verdict back to the per-type handlers. All
 * mutable state lives in the companion object, so every instance in the process shares it.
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
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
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
import java.util.HashMap
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import wj.utils.WJUtils

/**
 * Maintains communication with the In-App Billing service, and stores inventory info.
 */
class BillingManager(private val mActivity: Activity) : PurchasesUpdatedListener, ProductDetailsResponseListener {


    /**
     * Everything here is process-wide. A second BillingManager replaces mBillingClient and the
     * callback, but it sees the lists, maps, queues and sync phase left behind by the first.
     */
    companion object {
        private const val LOG_TAG = "BillingManager"
        /**
         * These are the phases of the product-details chain, and only queryProductDetailsOnStart
         * and onProductDetailsResponse change them. NOT_STARTED means the next details reply holds
         * in-app items, INAPP_FINISHED means it holds subscriptions, and SUBS_FINISHED means
         * getProductDetails may serve lookups.
         */
        private const val PRODUCT_SYNC_NOT_STARTED = 0
        private const val PRODUCT_SYNC_INAPP_FINISHED = 1
        private const val PRODUCT_SYNC_SUBS_FINISHED = 2
        private const val IAP_FOLDER_PATH = "store"
        private const val IAP_FILE_NAME = "productInfo.plist"
        /**
         * init replaces this with the GOOGLE_IAB_SIGNATURE_BASE64 value read through
         * MetaDataUtils. verifyValidSignature throws while the key still contains the
         * CONSTRUCT_YOUR marker. The key is also forwarded in success callbacks and to AppsFlyer.
         */
        private var BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE"

        private const val OWNED_ENTITLEMENT_KEY = "OwnedEntitlement"
        private const val SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime"
        private const val SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime"
        /**
         * Field separator for every string sent to mIabJniCallback, for example
         * action##@##result##@##productId.
         */
        private const val IabJniParamSeparator = "##@##"
        /**
         * Product IDs from the bundled plist, split by productType: 1 is consumable, 2 is
         * entitlement, and any other number is subscription. Membership in these lists, not the
         * Play product type, decides how each purchase is handled.
         */
        private val mOriginalConsumableProductList = ArrayList<String>()
        private val mOriginalEntitlementProductList = ArrayList<String>()
        private val mOriginalSubsProductList = ArrayList<String>()
        /**
         * Details returned by Play, keyed by product ID. They are filled during the startup chain
         * and read when launching a purchase, for price fields, and for subscription billing
         * periods.
         */
        private val mInAppProductDetailsMap = HashMap<String, ProductDetails>()
        private val mSubsProductDetailsMap = HashMap<String, ProductDetails>()
        /**
         * Entitlement product IDs seen as owned. syncIabInfo joins them for the host and stores
         * them under OwnedEntitlement. Entries are added here but never removed.
         */
        private val ownedEntitlement = HashSet<String>()
        private var fenvabexNewSeries = false
        /**
         * Chooses which queue handleValidate reads. onQueryPurchasesFinished sets it true before
         * validating an owned entitlement; handlePurchase and validateUnfinishedTransaction set it
         * false.
         */
        var isOriginalEntitlement = false  //标记校验是否为正版商品

        /**
         * Purchases awaiting a server verdict in the host-reporting path. handleValidate takes the
         * last element, and initiatePurchaseFlow refuses a product while a queued purchase for it
         * remains.
         */
        private val mValidatorPurchase = ArrayList<Purchase>()
        /**
         * Owned entitlements sent for validation during a purchase query. handleValidate takes
         * verdicts from index 0, in the order the requests were sent.
         */
        private val mValidatorOnOriginal = ArrayList<Purchase>()
        /**
         * The usdAmount from the most recent validation response that had one. It is appended to
         * success callbacks and keeps its previous value when a response omits it.
         */
        private var usdAmount = ""

        /**
         * Only destroy sets this to null. Every call goes through ?., so after that, requests are
         * dropped silently.
         */
        internal var mBillingClient: BillingClient? = null
        /**
         * Mirrors the last connection callback; executeServiceRequest reconnects while it is
         * false.
         */
        internal var mIsServiceConnected = false
        /**
         * Tokens sent for consumption whose listener has not yet fired. consumeAsync creates the
         * set lazily.
         */
        internal var mTokensToBeConsumed: HashSet<String>? = null
        /**
         * Product of the last launched purchase flow. The ITEM_ALREADY_OWNED and failure callbacks
         * use it, and it limits which consumable a consuming purchase query consumes.
         */
        private var mCurrentPurchaseProductId: String? = null
        private var targetProductDetails: ProductDetails? = null
        private var mProductDetailsSyncStatus = PRODUCT_SYNC_NOT_STARTED
        /**
         * Becomes true after the first successful non-consuming purchase query. syncIabInfo
         * reports nothing before then, and only that first query triggers the sync.
         */
        private var mQueryOnStartUpFinished = false
        /**
         * Copied from the argument of queryPurchases. When true, onQueryPurchasesFinished consumes
         * the current consumable and skips the startup sync.
         */
        private var mConsumeWhenQueryFinished = false
        private var mIabJniCallback: IabJniCallbackInterface? = null

        /**
         * Message code sent to native code after a successful verdict in the mValidatorPurchase
         * branch of handleValidate.
         */
        private const val _ACTION_APPSFLYER_PURCHASE_VALIDATOR = 7115
    }

    init {
        // Pending-purchase support is enabled, and this instance receives onPurchasesUpdated for
        // every purchase flow.
        mBillingClient =
            BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        // Both metadata values are read on every construction and overwrite the shared companion
        // fields.
        BASE_64_ENCODED_PUBLIC_KEY = MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64")
        fenvabexNewSeries = MetaDataUtils.getBooleanValue("FENVABEX_PROJECT_NEW_SERIES")

        /**
         * Below Starting BillingManager setup
         */
        Log.d(LOG_TAG, "Starting BillingManager setup.")

        // Setup runs unless the product-details feature check answers FEATURE_NOT_SUPPORTED. After
        // a successful connection, the first instance starts the details chain on the IO
        // dispatcher. If the phase has already moved on, as for a later instance in the same
        // process, only owned purchases are queried again.
        if (isSupportProductDetails) {
            startServiceConnection(Runnable {
                Log.d(LOG_TAG, "Setup successful.")
                if (mProductDetailsSyncStatus == PRODUCT_SYNC_NOT_STARTED) {
                    CoroutineScope(Dispatchers.IO).launch {
                        queryProductDetailsOnStart()
                    }
                } else {
                    queryPurchases(false)
                }
            })
        }
    }

    /**
     * The token is removed whatever the billing result is, so a failed consume also leaves the
     * set.
     */
    internal val mConsumeResponseListener = ConsumeResponseListener { _, purchaseToken ->
        Log.i(LOG_TAG, "Purchase Successfully Consumed : $purchaseToken")
        mTokensToBeConsumed?.remove(purchaseToken)
    }

    /**
     * The acknowledgement result is only logged; nothing retries a failed acknowledgement.
     */
    internal val mAcknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
        Log.d(LOG_TAG, "Acknowledge Purchase Result : " + billingResult.responseCode)
    }

    /**
     * OK gives true and only FEATURE_NOT_SUPPORTED gives false. Any other code, or a null client
     * that makes the when subject null, falls through to true.
     */
    val isSupportProductDetails:Boolean get() {
        when (mBillingClient?.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                Log.d(LOG_TAG, "Google play service is support product details")
                return true
            }
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Log.d(LOG_TAG, "Google play service is not support product details")
                return false
            }
            else -> {

            }
        }
        return true
    }
    /**
     * executeOnSuccess runs only when setup returns OK. On any other result the action is dropped
     * and nothing retries it. A disconnect clears mIsServiceConnected, so the next
     * executeServiceRequest reconnects first.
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
     * Query Product Details On App OnStart. Query IAB Product info form google play backend.
     * Store Iab Products Info as Cache File locally.
     * Check Owned Product Status by Query Purchase From GooglePlay
     */
    internal suspend fun queryProductDetailsOnStart() {
        // Local IDs are appended to the shared lists before Play is asked about them; the chain
        // only reaches this point while the phase is NOT_STARTED.
        readLocalIabInfo()
        val productIdList = ArrayList<String>()
        productIdList.addAll(mOriginalConsumableProductList)
        productIdList.addAll(mOriginalEntitlementProductList)
        // In-app IDs are queried first whenever any exist, and onProductDetailsResponse then
        // starts the subscription query. Both consumables and entitlements go into a single INAPP
        // request.
        if (productIdList.size > 0) {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + productIdList.size)
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIdList)
        } else if (mOriginalSubsProductList.size > 0) {
            // The phase is set before the query, so onProductDetailsResponse files the reply under
            // subscriptions.
            mProductDetailsSyncStatus = PRODUCT_SYNC_INAPP_FINISHED
            Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsProductList.size)
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, mOriginalSubsProductList)
        } else {
            Log.w(LOG_TAG, "No IAB Item in productInfo.plist. Please Check the File")
            // With no IDs the chain jumps to SUBS_FINISHED, writes a cache file holding an empty
            // array, and queries purchases directly.
            mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
            writeCacheIabFile()
            queryPurchases(false)
        }
    }

    /**
     * Read Local Iab Product Id and Type Info
     * You can set identify for the iab product in productInfo.plist
     * Consumable : 1, NO-Consumable : 2, Auto Renewing subscription:3
     */
    private fun readLocalIabInfo() {
        // The plist root must be an array of dicts, each with productID and an optional
        // productType. IOException, for instance when the asset is absent, and
        // IllegalStateException are logged, and the lists keep whatever was read before the
        // failure. A ClassCastException from a non-array root or non-dict entry, or a
        // NumberFormatException from a non-numeric productType, is not caught here.
        try {
            //Read local productInfo.plist
            val iapPlistPath = "$IAP_FOLDER_PATH/$IAP_FILE_NAME"
            val inputStream = mActivity.assets.open(iapPlistPath)
            val parser = PListXMLParser()
            parser.handler = PListXMLHandler()
            parser.parse(inputStream)
            val rootArray = (parser.handler as PListXMLHandler)
                .plist.rootElement as Array
            // Entries without a productType get "2", so they count as entitlements.
            val defaultProductType = com.longevitysoft.android.xml.plist.domain.String()
            defaultProductType.setValue("2")
            for (obj in rootArray) {
                val dict = obj as Dict
                val productId =
                    dict.getConfiguration("productID").value
                val productTypeString =
                    dict.getConfigurationWithDefault("productType", defaultProductType).value
                val productType = productTypeString.toInt()
                // Example: productType "1" goes to consumables, "2" to entitlements, and "3" or
                // "0" to subscriptions.
                when (productType) {
                    1 -> mOriginalConsumableProductList.add(productId)
                    2 -> mOriginalEntitlementProductList.add(productId)
                    else -> mOriginalSubsProductList.add(productId)
                }
                Log.d(
                    LOG_TAG,
                    "Read Local Iab Info - Iab ID : $productId, Iab Type - $productType"
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.")
        }
    }

    private suspend fun queryProductDetailsAsync(
        itemType: String,
        productIdList: ArrayList<String>
    ) {
        // withContext only moves the building of the request onto IO. The query itself is
        // asynchronous and its reply arrives in onProductDetailsResponse, not here.
        withContext(Dispatchers.IO) {
            executeServiceRequest(Runnable {
                val queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                // All IDs go into one request, each tagged with the same product type.
                val products = ArrayList<QueryProductDetailsParams.Product>()
                for (productId in productIdList) {
                    val product = QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductId(productId)
                        .setProductType(itemType)
                        .build()
                    products.add(product)
                }
                queryProductDetailsParams.setProductList(products)

                mBillingClient?.queryProductDetailsAsync(
                    queryProductDetailsParams.build(),
                    this@BillingManager
                )
            })
        }
    }

    /**
     * A disconnected service gets one reconnection attempt, which runs the runnable on success. If
     * that connection fails, the request is lost without any callback to the caller.
     */
    internal fun executeServiceRequest(runnable: Runnable) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable)
        }
    }

    /**
     * Writes <external files dir>/store/productInfo.plist, overwriting any earlier file. In-app
     * entries come first and subscriptions after, each in HashMap iteration order. An IOException
     * only prints a stack trace.
     */
    private fun writeCacheIabFile() {
        val iapFolderPath = mActivity.getExternalFilesDir(null).toString() + "/" + IAP_FOLDER_PATH
        val iapPlistPath = "$iapFolderPath/$IAP_FILE_NAME"
        Log.d(LOG_TAG, "Write IAB Cache File to $iapPlistPath")
        try {
            val iapFolderFile =
                File(iapPlistPath.substring(0, iapPlistPath.lastIndexOf('/')))
            if (!iapFolderFile.exists()) {
                iapFolderFile.mkdirs()
            }
            val fileWriter = FileWriter(iapPlistPath, false)
            val bufferedWriter = BufferedWriter(fileWriter)
            bufferedWriter.write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
            bufferedWriter.write(
                """<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">""" + "\n"
            )
            bufferedWriter.write("""<plist version="1.0">""" + "\n")
            bufferedWriter.write("<array>" + "\n")
            for (productId in mInAppProductDetailsMap.keys) {
                val productDetails = mInAppProductDetailsMap[productId]
                // Each value is looked up with a key taken from the same map, so it is present.
                bufferedWriter.write(buildProductInfoString(productDetails!!))
            }
            for (productId in mSubsProductDetailsMap.keys) {
                val productDetails = mSubsProductDetailsMap[productId]
                bufferedWriter.write(buildProductInfoString(productDetails!!))
            }
            bufferedWriter.write("</array>" + "\n")
            bufferedWriter.write("</plist>")
            bufferedWriter.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun buildProductInfoString(productDetails: ProductDetails): String {
        // Name and description both hold the product ID. Price is micros divided by 1000000, so
        // 990000 becomes 0.99. A subscription has no one-time offer and gives its first pricing phase.
        val subsPhase = productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)
        return "\t<dict>\n" +
                "\t\t<key>productName</key>\n" +
                "\t\t<string>" +
                productDetails.productId +
                "</string>\n" +
                "\t\t<key>productID</key>\n" +
                "\t\t<string>" +
                productDetails.productId +
                "</string>\n" +
                "\t\t<key>productDescription</key>\n" +
                "\t\t<string>" +
                productDetails.productId +
                "</string>\n" +
                "\t\t<key>productPriceNumber</key>\n" +
                "\t\t<string>" +
                (productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: subsPhase?.priceAmountMicros)!! / 1000000f +
                "</string>\n" +
                "\t\t<key>productPrice</key>\n" +
                "\t\t<string>" +
                (productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: subsPhase?.formattedPrice) +
                "</string>\n" +
                "\t\t<key>productCurrencyCode</key>\n" +
                "\t\t<string>" +
                (productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: subsPhase?.priceCurrencyCode) +
                "</string>\n" +
                "\t</dict>\n"
    }

    /**
     * Queries in-app purchases, then queries subscriptions inside the first callback, and hands
     * one merged list to onQueryPurchasesFinished. The flag is stored before the async work
     * starts, so a second call made before the callback replaces it for both.
     */
    private fun queryPurchases(consumeWhenQueryFinished: Boolean) {
        mConsumeWhenQueryFinished = consumeWhenQueryFinished
        executeServiceRequest(Runnable {
            val time = System.currentTimeMillis()
            /**
             * For InApp Product
             */
            mBillingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build()
            )
            { queryResult, purList ->
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms")
                // Subscriptions are queried only when the feature is supported. A failed
                // subscription query still finishes with the in-app result and list alone.
                if (areSubscriptionsSupported()) {
                    /**
                     * For Subscription Product
                     */
                    mBillingClient?.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                    ) { subQueryResult, subList ->
                        Log.i(LOG_TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms")
                        Log.i(LOG_TAG, "Querying subscriptions result code: " + subQueryResult.responseCode)

                        // Subscription purchases are added to the in-app list, so one pass over
                        // purList handles both kinds.
                        if (subQueryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            purList.addAll(subList)
                        } else {
                            Log.e(
                                LOG_TAG,
                                "Got an error response trying to query subscription purchases"
                            )
                        }
                        // Finish only once the subscription purchases have been merged in
                        onQueryPurchasesFinished(queryResult, purList)
                    }
                } else {
                    // This branch only logs; onQueryPurchasesFinished rejects a bad result itself.
                    if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported")
                    } else {
                        Log.w(LOG_TAG, "queryPurchases() got an error response code: " + queryResult.responseCode)
                    }
                    onQueryPurchasesFinished(queryResult, purList)
                }
            }

        })
    }

    /**
     * Checks if subscriptions are supported for current client
     */
    private fun areSubscriptionsSupported(): Boolean {
        val billingResult = mBillingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult?.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG,"areSubscriptionsSupported() got an error response: " + billingResult?.responseCode)
        }
        return billingResult?.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Returns without touching stored state when the client is gone or the in-app result is not
     * OK. Otherwise each PURCHASED purchase is checked against the unfinished-validation cache,
     * and each of its products is consumed, acknowledged or recorded according to the local list
     * that holds it. Products found in no list are ignored.
     */
    private fun onQueryPurchasesFinished(result: BillingResult, purList: List<Purchase>?) {
        // Have we been disposed of in the meantime? If so, quit.
        if (mBillingClient == null || result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(
                LOG_TAG,
                "Billing client was null or result code (" + result.responseCode + ") was bad - quitting"
            )
            return
        }
        Log.d(LOG_TAG, "Query inventory was successful.")
        var hasSubscription = false
        purList?.let {
            // The validation queue is rebuilt from this query, so purchases queued by earlier
            // purchase flows are dropped here.
            mValidatorPurchase.clear()  //重置checkOut列表

            for (purchase in purList) {
                // Pending and unspecified purchases are skipped entirely; they are neither
                // acknowledged nor counted.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.purchaseState)
                    continue
                }

                // Reads the stored unfinished order IDs on IO. A consumable whose order ID is
                // stored is put back into mValidatorPurchase for validateUnfinishedTransaction.
                val hasUnfinished = CoroutineScope(Dispatchers.IO).launch {
                    getUnValidatorPurchase(purchase)
                }

                for (product in purchase.products) {
                    Log.d(LOG_TAG, "product Id : " + product)
                    // Consumables are consumed only in a consuming query and only for the product
                    // of the last launched flow; other owned consumables are left untouched.
                    if (mOriginalConsumableProductList.contains(product) && mConsumeWhenQueryFinished) {
                        if (mCurrentPurchaseProductId == product) {
                            CoroutineScope(Dispatchers.IO).launch {
                                consumeAsync(purchase)
                            }
                        }
                    } else if (mOriginalEntitlementProductList.contains(product)) {
                        // In the new-series mode an owned entitlement either goes to the server
                        // through mValidatorOnOriginal or is acknowledged and kept as owned.
                        if (fenvabexNewSeries) {
                            if (hasUnfinished.isCompleted){
                                isOriginalEntitlement = true
                                mValidatorOnOriginal.add(purchase)
                                fenvabexGoogleServices(purchase.packageName, product, purchase.purchaseToken)
                            }else{
                                // Debuggable builds consume the entitlement, which makes it
                                // purchasable again; release builds acknowledge it when needed and
                                // record it as owned.
                                if (isApkDebug()){
                                    CoroutineScope(Dispatchers.IO).launch {
                                        consumeAsync(purchase)
                                    }
                                }else{
                                    if (!purchase.isAcknowledged) {
                                        CoroutineScope(Dispatchers.IO).launch {
                                            acknowledgeAsync(purchase)
                                        }
                                    }
                                    ownedEntitlement.add(product)
                                }

                            }

                        } else {
                            // Same split as the new-series branch, without server validation.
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
                                ownedEntitlement.add(product)
                            }

                        }
                    } else if (mOriginalSubsProductList.contains(product)) {
                        // Subscriptions are acknowledged when needed and their expiry is
                        // recalculated from the purchase time.
                        if (!purchase.isAcknowledged) {
                            CoroutineScope(Dispatchers.IO).launch {
                                acknowledgeAsync(purchase)
                            }
                        }
                        // The !! throws if purchase.products returns a null entry.
                        calcSubscriptionExpiryTime(purchase, product!!)
                        hasSubscription = true
                    }
                }
            }
        }

        // Example: if no purchase in the list is a subscription, the stored purchase time becomes
        // "0" and the expiry "-1", which checkSubscriptionStatus then reports.
        if (!hasSubscription) {
            //Reset subscription data when no sub item in Purchases
            writeSPValue(SUBS_PURCHASE_TIME_KEY, "0")
            writeSPValue(SUBS_EXPIRY_TIME_KEY, "-1")
        }

        // Only the first non-consuming query that succeeds reaches syncIabInfo; later queries and
        // consuming queries do not send the sync again.
        if (!mConsumeWhenQueryFinished && !mQueryOnStartUpFinished) {
            mQueryOnStartUpFinished = true
            syncIabInfo()
        }
    }

    /**
     * Example: owned {"a","b"} becomes "a|||b", in HashSet iteration order. The string is stored
     * only when the set is non-empty, so an empty set leaves any earlier stored value in place
     * while the callback receives "NoEntitlement". The WJUtils path gets no message here.
     */
    private fun syncIabInfo() {
        if (!mQueryOnStartUpFinished) {
            return
        }
        var ownedEntitlements = "NoEntitlement"
        if (ownedEntitlement.size > 0) {
            val entitlementListString = StringBuffer()
            for (entitlement in ownedEntitlement) {
                entitlementListString.append(entitlement).append("|||")
            }
            ownedEntitlements =
                entitlementListString.substring(0, entitlementListString.length - 3)
            writeSPValue(OWNED_ENTITLEMENT_KEY, ownedEntitlements)
        }
        if (fenvabexNewSeries && mIabJniCallback != null) {
           val purchaseBuilder = StringBuilder()
            purchaseBuilder.append(IabCallbackAction.SyncFinished.value)
                .append(IabJniParamSeparator)
                .append(ownedEntitlements)
            mIabJniCallback!!.callIabCSharpFunc(purchaseBuilder.toString())
            Log.d(LOG_TAG, "Owned Entitlements : $purchaseBuilder")
        }
    }

    /**
     * The token is recorded before the request, so mTokensToBeConsumed holds every token whose
     * consume is in flight; the answer arrives in mConsumeResponseListener.
     */
    private suspend fun consumeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val purchaseToken = purchase.purchaseToken
            if (mTokensToBeConsumed == null) {
                mTokensToBeConsumed = HashSet()
            }
            mTokensToBeConsumed!!.add(purchaseToken)
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
            executeServiceRequest(Runnable {
                mBillingClient?.consumeAsync(consumeParams, mConsumeResponseListener)
            })
        }
    }

    /**
     * Acknowledges by purchase token; the only completion handling is the logging listener.
     */
    private suspend fun acknowledgeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            executeServiceRequest(Runnable {
                mBillingClient?.acknowledgePurchase(acknowledgeParams, mAcknowledgePurchaseResponseListener)
            })
        }
    }

    private fun calcSubscriptionExpiryTime(purchase: Purchase, productId: String) {
        val purchaseTime = purchase.purchaseTime / 1000
        // The !! throws NullPointerException when mSubsProductDetailsMap lacks the product or its
        // first offer or pricing phase, which happens if subscription details were never received.
        val subscriptionPeriod = parseISO8601TimePeriod(
            mSubsProductDetailsMap[productId]?.subscriptionOfferDetails
                ?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.billingPeriod!!
        )
        val freeTrial = parseISO8601TimePeriod(
            mSubsProductDetailsMap[productId]?.subscriptionOfferDetails
                ?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.billingPeriod!!
        )

        //Save Last Valid Purchase Time
        var purchaseTimeCache = getSPValue(SUBS_PURCHASE_TIME_KEY, "0")!!.toLong()
        // Works in seconds. For example, a purchaseTime of 1700000000000 ms becomes 1700000000,
        // and a P1M period adds 2678400, giving 1702678400.
        var expiryTime = purchaseTime + subscriptionPeriod
        // The first subscription purchase time seen is stored and then kept. When freeTrial is
        // positive, the purchase that set the stored time, or one matching it later, uses
        // freeTrial for the expiry.
        if (purchaseTimeCache == 0L) {
            purchaseTimeCache = purchaseTime
            writeSPValue(SUBS_PURCHASE_TIME_KEY, purchaseTimeCache.toString())
            if (freeTrial > 0) {
                expiryTime = purchaseTime + freeTrial
            }
        } else if (purchaseTime == purchaseTimeCache && freeTrial > 0) {
            expiryTime = purchaseTime + freeTrial
        }


        //Save Subscription Expiry Time
        writeSPValue(SUBS_EXPIRY_TIME_KEY, expiryTime.toString())
        Log.d(LOG_TAG, "Set Subscription Expiry Time : $expiryTime")
    }

    /**
     * Converts the listed billing periods to seconds, counting a month as 31 days, three months as
     * 92, six months as 183 and a year as 366. For example, "P1W" gives 604800. Anything else,
     * such as "P2W", is logged and returns 0, which adds nothing to the expiry.
     */
    private fun parseISO8601TimePeriod(timePeriod: String): Long {
        return when {
            timePeriod.equals("P3D", ignoreCase = true) -> {
                3 * 24 * 3600
            }
            timePeriod.equals("P7D", ignoreCase = true) ||
                    timePeriod.equals("P1W", ignoreCase = true) -> {
                7 * 24 * 3600
            }
            timePeriod.equals("P1M", ignoreCase = true) -> {
                31 * 24 * 3600
            }
            timePeriod.equals("P3M", ignoreCase = true) -> {
                92 * 24 * 3600
            }
            timePeriod.equals("P6M", ignoreCase = true) -> {
                183 * 24 * 3600
            }
            timePeriod.equals("P1Y", ignoreCase = true) -> {
                366 * 24 * 3600
            }
            else -> {
                Log.w(LOG_TAG, "The Time Period $timePeriod Is Not In the Known List.")
                0
            }
        }
    }

    /**
     * Both helpers use the private "userdatas" preferences and store every value as a string.
     * apply writes to disk in the background but updates the in-memory values at once, so a read
     * right after sees the new value.
     */
    private fun getSPValue(key: String, defValue: String): String? {
        val settings = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE)
        return settings.getString(key, defValue)
    }

    private fun writeSPValue(key: String, value: String) {
        val settings = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE)
        val prefsEditor = settings.edit()
        prefsEditor.putString(key, value)
        prefsEditor.apply()
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        val originalJson = purchase.originalJson
        val signature = purchase.signature
        // A purchase that fails the signature check gets only a log line: it is not consumed,
        // acknowledged or reported to the host.
        if (!verifyValidSignature(originalJson, signature)) {
            Log.d(
                LOG_TAG,
                "Got a purchase: " + purchase + "; but signature is bad. Skipping..."
            )
            return
        }
        Log.d(LOG_TAG, "Got a verified purchase: $purchase")
        // Each product of a PURCHASED purchase is handled. In the new-series mode it is queued and
        // sent to the server. Otherwise it is dispatched by list, and a product in neither
        // one-time list is treated as a subscription. Pending and other states do nothing.
        for (product in purchase.products) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    if (fenvabexNewSeries) {
                        mValidatorPurchase.add(purchase)
                        isOriginalEntitlement = false
                        fenvabexGoogleServices(purchase.packageName, product, purchase.purchaseToken)
                    } else {
                        if (mOriginalConsumableProductList.contains(product)) {
                            handleConsumablePurchase(purchase, product)
                        } else if (mOriginalEntitlementProductList.contains(product)) {
                            handleEntitlementPurchase(purchase, product)
                        } else {
                            handleSubscriptionPurchase(purchase, product)
                        }
                    }
                }
            }
        }
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Throws instead of returning false, so an unset key makes every purchase-handling
        // coroutine fail.
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException(
                "Please update your app's public key at: "
                        + "BASE_64_ENCODED_PUBLIC_KEY"
            )
        }
        return try {
            // Security.verifyPurchase gets the stored key together with the purchase JSON and its
            // signature.
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        Log.d(LOG_TAG, "Purchase Result - Code : "
                + result + ".getResponseCode() | Message:" + result + ".getDebugMessage()")
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase is handled in its own IO coroutine. purchases!! throws if an OK
                // result comes with a null list.
                for (purchase in purchases!!) {
                    CoroutineScope(Dispatchers.IO).launch {
                        handlePurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // An already owned non-consumable is reported as RepeatedPurchase, or in the
                // WJUtils path as a success without a token. mCurrentPurchaseProductId!! throws if
                // no flow was launched.
                if (!mOriginalConsumableProductList.contains(mCurrentPurchaseProductId)) {
                    alert(
                        mActivity.getString(R.string.purchase_fail_title),
                        mActivity.getString(R.string.purchase_owned_msg)
                    )
                    if (fenvabexNewSeries) {
                        sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase)
                    } else {
                        onSuccessfulPurchase(mCurrentPurchaseProductId!!, "")
                    }
                } else {
                    //mark it as it is finished purchasing.
                    if (fenvabexNewSeries) {
                        // For an owned consumable the host is told first. Then a consuming query
                        // consumes the owned copy of mCurrentPurchaseProductId so it can be bought
                        // again.
                        sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase)
                    } else {
                        onSuccessfulPurchase(mCurrentPurchaseProductId!!, "")
                    }
                    // Consume purchase before the new one
                    queryPurchases(true)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                alert(
                    mActivity.getString(R.string.purchase_fail_title),
                    mActivity.getString(R.string.purchase_fail_msg)
                )
                if (fenvabexNewSeries) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.UserCancelled)
                } else {
                    // In the WJUtils path, cancellation and other failures reach native code as
                    // message 129, with "1" for a cancel and "2" for anything else.
                    WJUtils.sendMessageToCpp(129, 0, "1")
                }

            }
            else -> {
                alert(
                    mActivity.getString(R.string.purchase_fail_title),
                    mActivity.getString(R.string.purchase_fail_msg)
                )
                if (fenvabexNewSeries) {
                    sendPurchaseResultWithSDKValidation(null, IabResult.Other)
                } else {
                    WJUtils.sendMessageToCpp(129, 0, "2")
                }
            }
        }
    }

    /**
     * In the new-series mode the caller must pass validateCode, as handleValidate does, because
     * the !! throws on null. Otherwise the host gets a success message and the purchase is
     * consumed.
     */
    private suspend fun handleConsumablePurchase(purchase: Purchase, productId: String?,validateCode:IabResult? = null) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        if (fenvabexNewSeries) {
            sendPurchaseResultWithSDKValidation(purchase, validateCode!!)
        } else {
            onSuccessfulPurchase(productId!!, purchase.purchaseToken)
            consumeAsync(purchase)
        }
    }

    /**
     * Entitlements are acknowledged once, never consumed, so Play keeps reporting them as owned.
     */
    private suspend fun handleEntitlementPurchase(purchase: Purchase, productId: String?,validateCode:IabResult? = null) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        if (fenvabexNewSeries) {
            sendPurchaseResultWithSDKValidation(purchase, validateCode!!)
        } else {
            onSuccessfulPurchase(productId!!, purchase.purchaseToken)
            if (!purchase.isAcknowledged) {
                acknowledgeAsync(purchase)
            }
        }
    }

    /**
     * The expiry is stored before the host is told. Acknowledgement happens in both modes,
     * whatever verdict handleValidate passed in.
     */
    private suspend fun handleSubscriptionPurchase(purchase: Purchase, productId: String?,validateCode:IabResult? = null) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        calcSubscriptionExpiryTime(purchase, productId!!)
        if (fenvabexNewSeries) {
            sendPurchaseResultWithSDKValidation(purchase, validateCode!!)
        } else {
            onSuccessfulPurchase(productId, purchase.purchaseToken)
        }
        if (!purchase.isAcknowledged) {
            acknowledgeAsync(purchase)
        }
    }


    /**
     * Message 11 carries "productId|||token", for example "gems|||abc", or the bare product ID
     * when the token is empty, as in the ITEM_ALREADY_OWNED path. A null token throws.
     */
    private fun onSuccessfulPurchase(productId: String, token: String?) {
        WJUtils.sendMessageToCpp(
            11,
            if (token!!.isNotEmpty()) "$productId|||$token" else productId
        )
    }
    /**
     * Shows an XDialog with the given title and message and an OK button that has no listener.
     */
    private fun alert(title: String?, content: String?) {
        XDialog.Builder(mActivity).setTitle(title).setMessage(content)
            .setPositiveButton(R.string.ok_button_text,null)
            .show()
    }

    // -----------------------------------------------------------------------------------------------//

    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        // Replies whose result is not OK are ignored entirely. The phase does not advance, no
        // cache is written, and the startup purchase query never runs.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            when (mProductDetailsSyncStatus) {
                // The first reply holds in-app details, and entries with the same ID are replaced.
                // The chain then queries subscriptions, or finishes when there are none.
                PRODUCT_SYNC_NOT_STARTED -> {
                    for (productDetails in productDetailsList) {
                        Log.d(
                            LOG_TAG,
                            "InApp Product Detail : $productDetails"
                        )
                        mInAppProductDetailsMap[productDetails.productId] = productDetails
                    }
                    if (mOriginalSubsProductList.size > 0) {
                        mProductDetailsSyncStatus = PRODUCT_SYNC_INAPP_FINISHED
                        CoroutineScope(Dispatchers.IO).launch {
                            queryProductDetailsAsync(
                                BillingClient.ProductType.SUBS,
                                mOriginalSubsProductList
                            )
                        }
                    } else {
                        mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
                        writeCacheIabFile()
                        queryPurchases(false)
                    }
                }
                // The second reply holds subscription details. The chain then finishes the same
                // way as the path without subscriptions: cache file, then purchase query.
                PRODUCT_SYNC_INAPP_FINISHED -> {
                    for (productDetails in productDetailsList) {
                        Log.d(
                            LOG_TAG,
                            "Subscription Product Detail : $productDetails"
                        )
                        mSubsProductDetailsMap[productDetails.productId] = productDetails
                    }
                    mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
                    writeCacheIabFile()
                    queryPurchases(false)
                }
                else -> {
                    // An OK reply that arrives after the chain has finished lands here. It wipes
                    // both maps and resets the phase to NOT_STARTED, after which getProductDetails
                    // returns null for every product.
                    Log.d(
                        LOG_TAG,
                        "QUERY PRODUCT Detail Failed. Status Code : " + billingResult.responseCode + ". Message : " + billingResult.debugMessage + ". Phase : " + mProductDetailsSyncStatus
                    )
                    mInAppProductDetailsMap.clear()
                    mSubsProductDetailsMap.clear()
                    mProductDetailsSyncStatus = PRODUCT_SYNC_NOT_STARTED
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------//
    fun purchaseItem(productId: String) {
        // The host's purchase entry point; the billing type is inferred from the local
        // subscription list.
        initiatePurchaseFlow(productId)
    }

    fun finishTransaction(productId: String) {
        Log.d(LOG_TAG, "Use finishTransaction to unity")
        // productId is not read. The consuming query consumes only a PURCHASED consumable that
        // matches mCurrentPurchaseProductId.
        queryPurchases(true)
    }

    // -----------------------------------------------------------------------------------------------//
    /**
     * Start a purchase or subscription replace flow
     */

    private fun initiatePurchaseFlow(
        productId: String,
    ) {
        // Example: an ID in mOriginalSubsProductList becomes SUBS. Any other ID, including one in
        // no list, becomes INAPP and must then exist in the in-app map.
        val billingType = if (mOriginalSubsProductList.contains(productId)) {
            BillingClient.ProductType.SUBS
        } else {
            BillingClient.ProductType.INAPP
        }
        initiatePurchaseFlow(productId, billingType)
    }

    private fun initiatePurchaseFlow(
        productId: String,
        billingType: String
    ) {
        // Only the first product of each queued purchase is compared. A match is answered with
        // ValidationFailed and no flow is launched, until the queued purchase gets a verdict.
        if (fenvabexNewSeries && mValidatorPurchase.size > 0){
            for (purchase in mValidatorPurchase){
                if (purchase.products[0] == productId){
                    sendPurchaseResultWithSDKValidation(null, IabResult.ValidationFailed)
                    return
                }
            }
        }
        // Returns null before both detail phases finish, for unknown IDs, and when the type does
        // not match the map holding the ID. In the WJUtils path the host then gets no message at
        // all.
        targetProductDetails =getProductDetails(productId, billingType)
        if (targetProductDetails == null) {
            Log.e(
                LOG_TAG,
                "Unknown product $productId For Purchase."
            )
            if (fenvabexNewSeries) {
                sendPurchaseResultWithSDKValidation(null, IabResult.Other)
            }
            return
        }
        // Set before launch so onPurchasesUpdated and the failure callbacks can name the product.
        mCurrentPurchaseProductId = productId
        val productDetailsParams =  BillingFlowParams.ProductDetailsParams.newBuilder()
        val productDetailsParamsList = productDetailsParams
            .setProductDetails(targetProductDetails!!).build()

        // The launch result is not checked; the outcome arrives only through onPurchasesUpdated.
        executeServiceRequest(Runnable {
            Log.d(LOG_TAG, "Launching in-app purchase flow.")
            val purchaseParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParamsList))
                .build()
            mBillingClient?.launchBillingFlow(mActivity, purchaseParams)
        })
    }

    private fun getProductDetails(productId: String, billingType: String): ProductDetails? {

        // Until SUBS_FINISHED every lookup misses, so purchases started during the startup chain
        // fail as unknown.
        if (mProductDetailsSyncStatus != PRODUCT_SYNC_SUBS_FINISHED) {
            return null
        }

        if (billingType ==  BillingClient.ProductType.INAPP) {
            if (mInAppProductDetailsMap.containsKey(productId)) {
                return mInAppProductDetailsMap[productId]
            }
        }

        if (billingType == BillingClient.ProductType.SUBS) {
            if (mSubsProductDetailsMap.containsKey(productId)) {
                return mSubsProductDetailsMap[productId]
            }
        }
        return null
    }

    /**
     * Check Subscription Status when unity call checkSubscriptionStatus()
     */
    fun checkSubscriptionStatus() {
        if (fenvabexNewSeries) {
            if (mIabJniCallback != null) {
                // Reports the stored expiry in seconds: "12200##@##<expiry>" to the callback, or
                // message 127 in the WJUtils path. The value is "0" when nothing was ever stored
                // and "-1" after a query found no subscription.
                val callBackStr = "12200" +
                        IabJniParamSeparator +
                        getSPValue(SUBS_EXPIRY_TIME_KEY, "0")
                mIabJniCallback!!.callIabCSharpFunc(callBackStr)
            }
        } else {
            WJUtils.sendMessageToCpp(127, 0,
                getSPValue(SUBS_EXPIRY_TIME_KEY, "0")
            )
        }
    }

    /**
     * Returns the stored "a|||b" string, or "" if it was never written. It is not cleared when the
     * owned set later becomes empty.
     */
    fun getOwnedEntitlements():String?{
        return getSPValue(OWNED_ENTITLEMENT_KEY,"")
    }

    fun destroy() {
        Log.d(LOG_TAG, "Destroying the manager.")
        // The connection is ended and the client cleared only when it is ready; otherwise the
        // client stays set and keeps receiving calls.
        if (mBillingClient != null && mBillingClient!!.isReady) {
            mBillingClient!!.endConnection()
            mBillingClient = null
        }
    }

    // -----------------------------------------------------------------------------------------------//

    interface IabJniCallbackInterface {
        /**
         * Receives every host callback as one string joined with IabJniParamSeparator.
         */
        fun callIabCSharpFunc(param: String?)
    }

    /**
     * In the new-series mode this must be set before purchases. Without it,
     * sendPurchaseResultWithSDKValidation drops results, syncIabInfo stays silent, and
     * validateUnfinishedTransaction throws when its queue is empty.
     */
    fun setIabJniCallback(callback: IabJniCallbackInterface) {
        mIabJniCallback = callback
    }

    /**
     * On Success it sends one message per product with eight fields: action, result, product ID,
     * key, purchase JSON, signature, token and usdAmount. Other results carry action, result and
     * mCurrentPurchaseProductId, which becomes "null" in the string when no flow was launched. A
     * Success without a purchase is dropped with a warning.
     */
    private fun sendPurchaseResultWithSDKValidation(purchase: Purchase?, result: IabResult) {
        if (result == IabResult.Success && purchase == null) {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null")
            return
        }
        if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.")
            return
        }

        if (result == IabResult.Success) {
            for (purchasesProduct in purchase!!.products) {
                Log.d(LOG_TAG, "CallBack productId is:$purchasesProduct")
                mIabJniCallback!!.callIabCSharpFunc(
                    IabCallbackAction.PurchaseFinished.value.toString() +
                            IabJniParamSeparator + IabResult.Success.value +
                            IabJniParamSeparator + purchasesProduct +
                            IabJniParamSeparator + BASE_64_ENCODED_PUBLIC_KEY +
                            IabJniParamSeparator + purchase.originalJson +
                            IabJniParamSeparator + purchase.signature +
                            IabJniParamSeparator + purchase.purchaseToken +
                            IabJniParamSeparator + usdAmount
                )
            }
        } else {
            mIabJniCallback!!.callIabCSharpFunc(
                IabCallbackAction.PurchaseFinished.value.toString() +
                        IabJniParamSeparator + result.value +
                        IabJniParamSeparator + mCurrentPurchaseProductId
            )
        }
    }


    private fun isApkDebug(): Boolean {
        return try {
            val info = mActivity.applicationInfo
            // Reads FLAG_DEBUGGABLE from the application info; any exception counts as a release
            // build.
            info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }

    // Google Iab Validation
    //------------------------------------------------------------------------------------------------------

    /**
     * Sends the purchase to the validation server and handles its verdict.
     */
    private fun fenvabexGoogleServices(
        packageName: String,
        productId: String,
        purchaseToken: String
    ) {

        // The price fields are read from the in-app map outside the try. A product missing from
        // that map, or one without a one-time offer such as a subscription, throws
        // NullPointerException here, and handleValidate then gets no verdict.
        val localeCurrency = mInAppProductDetailsMap[productId]?.oneTimePurchaseOfferDetails?.priceCurrencyCode!!

        val localeAmount = mInAppProductDetailsMap[productId]?.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(
            1000000f
        )!!

        try {
            // The request body is JSON with package, product, token, storageFlag 1, and the local
            // currency and amount; 990000 micros is sent as "0.99".
            val param = JSONObject()
            param.put("packageName", packageName)
            param.put("productId", productId)
            param.put("purchaseToken", purchaseToken)
            param.put("storageFlag", 1)
            param.put("originalCurrency", localeCurrency)
            param.put("originalAmount", localeAmount.toString())
            val clientBuilder =
                HttpRequest.ClientBuilder()
                    .addBodyParams(param.toString())
            val request = clientBuilder.build()

            // The verdict arrives later through handleValidate, which matches it to a queued
            // purchase by queue position, not by token.
            HttpUtils.getInstance().post("","https://iapreport.example/google/purchases/verify",request
            ,object: StringCallback(){
                override fun onFailure(t: Throwable) {
                    Log.e(LOG_TAG,"Google pay verify failure:${t.message}")
                    // A transport failure counts as ValidationFailed, so the order stays in the
                    // unfinished cache.
                    handleValidate(iabResult = IabResult.ValidationFailed,eventValue = -1)
                }

                override fun onSuccess(response: String?) {
                    Log.d(LOG_TAG,"Google pay verify success:$response")
                    // A null response gives null data and no verdict. A body without a data object
                    // makes getJSONObject throw inside onSuccess.
                    val data = response?.let { JSONObject(it) }?.getJSONObject("data")
                    if (data != null){
                        val status = data.getInt("purchaseStatus")
                        // The raw body is searched for the key, so usdAmount is read only when the
                        // response text contains it somewhere.
                        if (response!!.contains("usdAmount")){
                            usdAmount = data.getString("usdAmount")
                        }
                        // Status 10 or 0 maps to Success, and 10 also skips the AppsFlyer event in
                        // handleValidate. Status -1 maps to InvalidReceipt, and any other status
                        // to ValidationFailed.
                        when(status){
                            10,0 -> {
                                handleValidate(IabResult.Success,status)
                            }
                            -1 ->{
                                handleValidate(IabResult.InvalidReceipt,-1)
                            }
                            else ->{
                                handleValidate(IabResult.ValidationFailed,-1)
                            }
                        }

                    }
                }

            } )

        } catch (e: Exception) {
            Log.e(LOG_TAG,"Google pay verify exception:${e.message}")
            handleValidate(iabResult = IabResult.ValidationFailed,eventValue = -1)
        }

    }

    /**
     * Uses two queues. Owned entitlements found by a purchase query are answered from the head of
     * mValidatorOnOriginal, while new or retried purchases are answered from the tail of
     * mValidatorPurchase. Each verdict removes at most one purchase and is then handed to the
     * host. An empty queue ignores the verdict.
     */
    private fun handleValidate(iabResult: IabResult,eventValue:Int) {

       if (isOriginalEntitlement){
           if (mValidatorOnOriginal.size == 0) return
           // Verdicts are taken from the head of this queue, in the order onQueryPurchasesFinished
           // called fenvabexGoogleServices.
           val purchase = mValidatorOnOriginal[0]
           val product = purchase.products[0]

           // Success and InvalidReceipt settle the order, so its ID leaves the unfinished cache;
           // ValidationFailed leaves it there for a later retry.
           if (iabResult == IabResult.Success || iabResult == IabResult.InvalidReceipt){
               removeUnValidatePurchaseID(purchase.orderId!!)
           }

           // A verified entitlement is added to ownedEntitlement and reported at once as
           // SyncFinished##@##product##@##usdAmount. When no callback is set it is not added.
           if (iabResult == IabResult.Success && mIabJniCallback != null) {
               ownedEntitlement.add(product)
               val purchaseBuilder = StringBuilder()
               purchaseBuilder.append(IabCallbackAction.SyncFinished.value)
                   .append(IabJniParamSeparator)
                   .append(product)
                   .append(IabJniParamSeparator)
                   .append(usdAmount)
               mIabJniCallback!!.callIabCSharpFunc(purchaseBuilder.toString())

               Log.d(LOG_TAG, "Owned Entitlements : $purchaseBuilder")
           }

           // An entitlement with an invalid receipt is consumed, so Play stops reporting it as
           // owned.
           if (iabResult == IabResult.InvalidReceipt){
               CoroutineScope(Dispatchers.IO).launch {
                   consumeAsync(purchase)
               }
           }

           // The head is removed for every verdict, so the next verdict applies to the next
           // purchase sent.
           mValidatorOnOriginal.removeAt(0)

       }else{
           if (mValidatorPurchase.size == 0){
               Log.d(LOG_TAG,"Validator Purchase List is null..")
               return
           }

           // The newest queued purchase takes the verdict.
           val index = mValidatorPurchase.size - 1

           val purchase = mValidatorPurchase[index]
           val product = purchase.products[0]

           Log.d(LOG_TAG, "Validation Over Purchase Id is:${purchase.orderId}")
           // ValidationFailed stores the order ID for a retry. Entitlements leave the queue, but
           // consumables stay, so validateUnfinishedTransaction can resend them and
           // initiatePurchaseFlow blocks buying them again.
           if (iabResult == IabResult.ValidationFailed){
               cacheUnValidatePurchaseID(purchase.orderId!!)
               if (mOriginalEntitlementProductList.contains(purchase.products[0])){
                   Log.d(LOG_TAG,"del purchase in no ads..")
                   mValidatorPurchase.removeAt(index)
               }
           }else if (iabResult == IabResult.Success){
               // On Success the AppsFlyer event is sent unless the status was 10. Then the
               // purchase leaves the queue, message 7115 goes to native code, and the cache entry
               // is removed.
               if (eventValue != 10){
                   sendAfAction(product, purchase)
               }
               mValidatorPurchase.removeAt(index)
               WJUtils.sendMessageToCpp(_ACTION_APPSFLYER_PURCHASE_VALIDATOR,0, product)
               removeUnValidatePurchaseID(purchase.orderId!!)
           }else{
               // InvalidReceipt removes the purchase from the queue and consumes it.
               mValidatorPurchase.removeAt(index)
               CoroutineScope(Dispatchers.IO).launch {
                   consumeAsync(purchase)
               }
           }


           // After the queue is updated, the verdict goes to the per-type handler, which passes it
           // to the host. For consumables, only this call sends the result, because consumption
           // happens elsewhere or not at all.
           if (mOriginalConsumableProductList.contains(product)) {
               CoroutineScope(Dispatchers.IO).launch {
                   handleConsumablePurchase(purchase, product,iabResult)
               }
           } else if (mOriginalEntitlementProductList.contains(product)) {
               CoroutineScope(Dispatchers.IO).launch {
                   handleEntitlementPurchase(purchase, product,iabResult)
               }
           } else {
               CoroutineScope(Dispatchers.IO).launch {
                   handleSubscriptionPurchase(purchase, product,iabResult)
               }
           }

       }

    }
    //========================================================================================================

    // Appsflyer Iab Validation
    fun afValidatorCallback() {
        // The registered listener only logs AppsFlyer's validation outcome.
        AppsFlyerLib.getInstance()
            .registerValidatorListener(mActivity.applicationContext, object : AppsFlyerInAppPurchaseValidatorListener {
                override fun onValidateInApp() {
                    Log.d(LOG_TAG, "AppsFlyer purchase validation success")
                }

                override fun onValidateInAppFailure(error: String?) {
                    Log.d(LOG_TAG, "AppsFlyer purchase validation failure: $error")
                }
            })
    }

    /**
     * Skipped in debuggable builds. Exceptions, including a NullPointerException from the !! in
     * afPurchaseEvent, are printed and swallowed.
     */
    private fun sendAfAction(productId: String, purchase: Purchase) {
        try {
            if (!isApkDebug()) {
                afPurchaseEvent(mInAppProductDetailsMap[productId], purchase)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Needs in-app details, so a subscription or unknown ID returns early. Revenue is the price in
     * micros divided by 1000000; 4990000 is sent as "4.99". The stored key, the signature and the
     * purchase JSON go to AppsFlyer for validation together with the event parameters.
     */
    private fun afPurchaseEvent(productDetails: ProductDetails?, purchase: Purchase) {

        if (productDetails == null) return
        val productId = productDetails.productId
        val type = productDetails.productType
        val price = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(1000000f)!!
        val priceCurrencyCode =
            productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode!!
        Log.d(
            LOG_TAG, "Product details---productId:" + productId + ";type:" + type
                    + ";price:" + price + ";priceCode:" + priceCurrencyCode
        )
        val additionalParameters: MutableMap<String, String> = HashMap()
        additionalParameters["af_content_id"] =
            productDetails.productId
        additionalParameters["af_currency"] =
            productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode!!
        additionalParameters["af_content_type"] =
            productDetails.productType
        additionalParameters["af_revenue"] =
            (productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(1000000f)).toString()
        additionalParameters["af_validated"] = "true"
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
            mActivity.applicationContext,
            BASE_64_ENCODED_PUBLIC_KEY,
            purchase.signature,
            purchase.originalJson, (productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(
                1000000f
            )).toString(), productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode!!, additionalParameters
        )
    }

    /**
     * The logic flow of verification checks.
     */
    private fun cacheUnValidatePurchaseID(orderId: String) {
        // Stores the order ID as the JSON string {"id":"..."} in the pay_validate_un_finish set of
        // SPUtils "validate". A new set is built and saved instead of the returned one being
        // edited. The same order ID twice yields the same string, so the set holds it once.
        try {
            val obj = JSONObject()
            obj.put("id", orderId)
            val localData = SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            val tempData: MutableSet<String> = HashSet()
            tempData.add(obj.toString())
            tempData.addAll(localData!!)
            SPUtils.getInstance("validate").put("pay_validate_un_finish", tempData)
            Log.d(LOG_TAG, "cache Un Validate ID success.($obj)")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the set without the matching entry. An empty orderId matches nothing. An entry
     * without "id" makes the constructor throw JSONException, and the stored set is then left
     * unchanged.
     */
    private fun removeUnValidatePurchaseID(orderId: String) {
        try {
            val localData = SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            val tempData: MutableSet<String> = HashSet()
            for (obj in localData!!) {
                val savedOrderId = JSONObject(obj).getString("id")
                if (!TextUtils.isEmpty(orderId) && orderId == savedOrderId) {
                    Log.d(LOG_TAG, "remove un Validate ID success. ($savedOrderId)")
                } else {
                    tempData.add(obj)
                }
            }
            SPUtils.getInstance("validate").put("pay_validate_un_finish", tempData)
            Log.d(LOG_TAG, "current un Validate size is (" + tempData.size + ")")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the purchase's order ID is stored. Only consumables are put back into
     * mValidatorPurchase; a stored entitlement returns true without being queued. A JSONException
     * ends the scan and returns false.
     */
    private fun getUnValidatorPurchase(purchase: Purchase):Boolean{
        try {
            val localCacheData =
                SPUtils.getInstance("validate").getStringSet("pay_validate_un_finish", HashSet())
            for (content in localCacheData!!) {
                Log.d(LOG_TAG, "will be check validate info ($content)")
                val obj = JSONObject(content)
                if (purchase.orderId == obj.getString("id")) {
                    if (mOriginalConsumableProductList.contains(purchase.products[0])){
                        //只存储消耗类商品。
                        mValidatorPurchase.add(purchase)
                    }
                    return true
                }
            }
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }
        return false
    }

    /**
     * Resends the newest queued purchase to the server. isOriginalEntitlement is cleared first, so
     * the verdict uses mValidatorPurchase, and mCurrentPurchaseProductId is updated so failure
     * callbacks name this product. An empty queue is answered with NoUnfinishedTransaction and a
     * trailing separator. That answer throws when no callback is set.
     */
    fun validateUnfinishedTransaction() {
        //send purchase finished callback when no purchase.
        //When Consumable, need to reset purchase Id.
        isOriginalEntitlement = false
        Log.d(LOG_TAG, "CheckUnfinishedConsumableTransaction() for unity")
        if (mValidatorPurchase.size> 0){
            val index = mValidatorPurchase.size - 1
            val purchase = mValidatorPurchase[index]
            val product  = purchase.products[0]
            Log.d(LOG_TAG,purchase.purchaseToken)
            mCurrentPurchaseProductId = product
            Log.d(LOG_TAG,"validateUnfinished orderId:${purchase.orderId}")
            fenvabexGoogleServices(purchase.packageName,product, purchase.purchaseToken)
        }else{
            mIabJniCallback!!.callIabCSharpFunc(
                IabCallbackAction.PurchaseFinished.value.toString() +
                        IabJniParamSeparator + IabResult.NoUnfinishedTransaction.value +
                        IabJniParamSeparator
            )
            Log.d(LOG_TAG, "send NoUnfinishedTransaction..")
        }


    }
    //========================================================================================================


}
