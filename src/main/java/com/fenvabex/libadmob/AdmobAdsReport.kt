/*
 * Turns an ad's paid value into a JSON report of format, revenue, currency and ad network, and
 * sends it to native code with message code 188 through one lazily created shared instance.
 */
package com.fenvabex.libadmob

import com.google.android.gms.ads.AdValue
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONObject
import wj.utils.WJUtils

class AdmobAdsReport private constructor() {
    companion object {
        val instance: AdmobAdsReport by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdmobAdsReport() }
    }

    fun jsonReport(ad: AdValue, adSourceName: String, adFormat: String) {
        val currencyCode = ad.currencyCode
        // An empty currency code skips the report entirely.
        if (currencyCode.isEmpty()) return
        val jsonObject = JSONObject()
        val value = ad.valueMicros / 1000000f
        // Micros are scaled to units, fixed to six decimals with US symbols so the separator is
        // '.', then trailing zeros are dropped: 1500000 micros gives 1.500000, then 1.5.
        val bigDecimal = BigDecimal(DecimalFormat("0.000000", DecimalFormatSymbols(Locale.US)).format(value))
        val netPrice = bigDecimal.stripTrailingZeros().toPlainString()
        try {
            jsonObject.put("adFormat", adFormat)
            jsonObject.put("adRevenue", netPrice)
            jsonObject.put("adCurrency", ad.currencyCode)
            jsonObject.put("adNetwork", adSourceName)
        } catch (e: Exception) {
        }

        WJUtils.sendMessageToCpp(188, 0, jsonObject.toString())
    }

}
