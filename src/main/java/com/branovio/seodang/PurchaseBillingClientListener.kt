/*
 * When billing setup succeeds, queries the details of the subscription SKU test_inapp_01 and hands
 * them to PurchaseSkuDetailsListener, which records the price and launches the purchase flow. On
 * disconnect, it restarts the connection with itself.
 */
package com.branovio.seodang

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams

class PurchaseBillingClientListener(val fragment: MainSetupFragment) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {

        val responseCode = billingResult.responseCode

        // Any other response code ends here, so no purchase flow is started.
        if(responseCode == BillingClient.BillingResponseCode.OK){
            val skuList= ArrayList<String>()
            skuList.add("test_inapp_01")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            fragment.billingClient.querySkuDetailsAsync(params.build(), PurchaseSkuDetailsListener(this))
        }

    }

    override fun onBillingServiceDisconnected() {
        // Passing this listener again means a later successful setup repeats the query.
        fragment.billingClient.startConnection(this)
    }
}
