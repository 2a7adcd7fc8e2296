/*
 * Takes the SKU details queried at billing setup and shows the subscription price on the fragment.
 * The matching SKU's price is stored in monthSubscribePrice first, and that field is then copied
 * into itemPayTextView.
 */
package com.branovio.seodang

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingClientInitSkuListener(val listener: BillingClientInitListener): SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        val responseCode : Int = billingResult.responseCode
        // A failed response code or a null list leaves the price and its label unchanged. An empty
        // list runs the loop zero times and has the same result.
        if(responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
            for(skuDetails in skuDetailsList){
                val sku = skuDetails.sku
                val price = skuDetails.price
                // Any other SKU id in the list is skipped.
                if("test_inapp_01" == sku){
                    listener.fragment.monthSubscribePrice = price
                    listener.fragment.itemPayTextView.text = listener.fragment.monthSubscribePrice
                }
            }
        }
    }
}
