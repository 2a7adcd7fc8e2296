/*
 * Turns the subscription SKU details into a purchase. For each SKU returned, it stores and logs
 * the price if the id is test_inapp_01, then launches a billing flow for that SKU on the
 * fragment's activity.
 */
package com.branovio.seodang

import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

class PurchaseSkuDetailsListener(val listener: PurchaseBillingClientListener) : SkuDetailsResponseListener{
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        // A failed response code or a null list launches nothing, and an empty list does the same.
        if(responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            for (skuDetails in skuDetailsList) {
                val sku = skuDetails.sku
                val price = skuDetails.price
                if("test_inapp_01" == sku){
                    listener.fragment.monthSubscribePrice = price
                    Log.d("monthSubscribePrice","price is : ${listener.fragment.monthSubscribePrice}")
                }
                // This runs for every SKU in the list, whether or not its id matched the check
                // above.
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                listener.fragment.billingClient.launchBillingFlow(listener.fragment.activity, flowParams)
            }
        }
    }
}
