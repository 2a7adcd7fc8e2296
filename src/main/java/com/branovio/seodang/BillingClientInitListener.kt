/*
 * Once the billing connection is set up, asks the billing client for the details of the single
 * subscription SKU test_inapp_01. The answer goes to BillingClientInitSkuListener, which shows the
 * price on the fragment. When the connection drops, it reconnects using this same listener.
 */
package com.branovio.seodang

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams

class BillingClientInitListener(val fragment: MainSetupFragment) : BillingClientStateListener {
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode : Int = billingResult.responseCode

        // Any other setup code stops here, so no query is sent and the price text keeps its
        // current value.
        if(responseCode == BillingClient.BillingResponseCode.OK){
            val skuList= ArrayList<String>()
            skuList.add("test_inapp_01")
            val params = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
            fragment.billingClient.querySkuDetailsAsync(params.build(), BillingClientInitSkuListener(this))
        }
    }

    override fun onBillingServiceDisconnected() {
        // Reusing this listener means a later successful setup runs the SKU query again.
        fragment.billingClient.startConnection(this)
    }
}
