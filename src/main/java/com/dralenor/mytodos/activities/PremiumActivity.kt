/*
 * Shows the premium screen and sells one in-app product through the Play Billing client, hiding
 * ads once it is owned. onCreate opens a billing connection and passes owned in-app purchases to
 * handlePurchases. The screen itself is drawn from a Boolean kept in shared preferences and
 * mirrored in the companion's purchaseValueFromPref. Tapping the purchase row reconnects if
 * needed, looks up the product details and launches the billing flow, whose result arrives in
 * onPurchasesUpdated. A verified, acknowledged purchase writes true to the preference and
 * recreates the activity, so onCreate redraws the ad-free state.
 */
package com.dralenor.mytodos.activities

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.dralenor.mytodos.R
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.helper.Security
import java.io.IOException

class PremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {
    private var backBtn: ImageView? = null
    private var premDesc:TextView? = null
    private var adPrice:TextView? = null
    private var oneTimePurchase:RelativeLayout? = null
    private var container: LinearLayout? = null
    /**
     * Every billing call reads this field, and purchase() may replace it with a new client, so
     * callbacks always act on whichever client is current.
     */
    private var billingClient: BillingClient? = null
    private var TAG = PremiumActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        backBtn = findViewById(R.id.backBtn)
        premDesc = findViewById(R.id.premDesc)
        adPrice = findViewById(R.id.adPrice)
        oneTimePurchase = findViewById(R.id.oneTimePurchase)
        container = findViewById(R.id.banner_container)
        val context: Context = this@PremiumActivity
        // setListener(this) sends the results of launchBillingFlow to onPurchasesUpdated;
        // enablePendingPurchases lets the store report PENDING purchases, which handlePurchases
        // only announces.
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    PurchasesResponseListener { billingResult, mutableList ->
                        if (mutableList.isNotEmpty()) {
                            // Owned purchases are checked again here, so an acknowledged purchase
                            // whose preference is false is granted and the activity recreated.
                            handlePurchases(mutableList)
                        } else {
                            // With no owned in-app items the stored flag is cleared. The views
                            // drawn below from the old value are not redrawn until the next
                            // onCreate.
                            savePurchaseValueToPref(false)
                        }
                    })
                }
            }
            // A dropped connection is not retried here; purchase() builds a new client when
            // isReady is false.
            override fun onBillingServiceDisconnected() {
            }
        })
        // Read synchronously, before the billing query answers, so the first draw uses the stored
        // flag and defaults to false when the key is absent. handlePurchases relies on this
        // assignment having happened, since it unwraps the value with !!.
        purchaseValueFromPref = preferenceObject.getBoolean(PURCHASE_KEY, false)
        if (purchaseValueFromPref!!) {
            premDesc!!.text = "You have premium product"
            adPrice!!.visibility = View.GONE
            container!!.visibility = View.GONE
            Log.i(TAG, "Purchase Status : Purchased")
        } else {
            premDesc!!.text = "Remove ADS"
            adPrice!!.visibility = View.VISIBLE
            // load ads
            container!!.visibility = View.VISIBLE
            AdController.loadBannerAd(context, container!!)
            AdController.loadInterAd(context)
            Log.i(TAG, "Purchase Status : Not Purchased")
        }
        oneTimePurchase!!.setOnClickListener { purchase() }
        backBtn!!.setOnClickListener { onBackPressed() }
    }


    // get pref Obj
    private val preferenceObject: SharedPreferences
        get() = applicationContext.getSharedPreferences(PREF_FILE, 0)

    // get pref Edit Obj
    private val preferenceEditObject: SharedPreferences.Editor
        get() {
            val pref = applicationContext.getSharedPreferences(PREF_FILE, 0)
            return pref.edit()
        }

    /**
     * commit() writes synchronously, so the value is stored before recreate() makes onCreate read
     * it again.
     */
    private fun savePurchaseValueToPref(value: Boolean) {
        preferenceEditObject.putBoolean(PURCHASE_KEY, value).commit()
    }

    private fun purchase() {
        if (billingClient!!.isReady) {
            initiatePurchase()
        } else {
            //if Billing Client was not ready
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        //  The BillingClient is ready. You can initiate purchase here
                        initiatePurchase()
                    } else {
                        Toast.makeText(applicationContext,
                            "Error " + billingResult.debugMessage,
                            LENGTH_SHORT).show()
                    }
                }
                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    private fun initiatePurchase() {
        val skuList: MutableList<String> = ArrayList()
        skuList.add(PRODUCT_ID)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        // The query is asynchronous; the billing flow starts only inside this callback, after the
        // product details arrive.
        billingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            when (responseCode) {
                BillingResponseCode.OK -> {
                    // Only PRODUCT_ID was requested, so entry 0 is that product; a null or empty
                    // list means the store returned no details for it.
                    if (skuDetailsList != null && skuDetailsList.size > 0) {
                        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).build()
                        billingClient!!.launchBillingFlow(this@PremiumActivity, flowParams)
                    } else {
                        Toast.makeText(applicationContext, "Purchase Item not Found",
                            LENGTH_SHORT).show()
                    }
                }
                else -> {
                    Toast.makeText(applicationContext, " Error " + debugMessage,
                        LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        // An OK code with a null list matches none of the branches below except the final generic
        // error toast.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases)
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            //if item already purchased then check and reflect changes
            billingClient!!.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, mutableList ->
                handlePurchases(
                    mutableList)
            }
        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            Toast.makeText(applicationContext, "Purchase Canceled", LENGTH_SHORT).show()
        } else {
            Toast.makeText(applicationContext,
                "Error " + billingResult.debugMessage,
                LENGTH_SHORT).show()
        }
    }

    /**
     * Passed to acknowledgePurchase. On a non-OK result nothing is saved and no message is shown,
     * so the purchase stays unacknowledged and is acknowledged again the next time owned purchases
     * are handled.
     */
    var ackPurchase =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // if purchase is acknowledged
                // Grant entitlement to the user. and restart activity
                savePurchaseValueToPref(true)
                Toast.makeText(applicationContext, "Item Purchased", LENGTH_SHORT).show()
                this@PremiumActivity.recreate()
            }
        }

    /**
     * Only entries whose products include PRODUCT_ID are acted on; other products in the list are
     * skipped.
     */
    fun handlePurchases(purchases: List<Purchase>) {
        for (purchase in purchases) {
            //if item is purchased
            if (purchase.products.contains(PRODUCT_ID)
                && Purchase.PurchaseState.PURCHASED == purchase.purchaseState) {
                // A failed signature check returns from the whole method, so purchases later in
                // the list are not processed.
                if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
                    // Invalid purchase
                    // show error to user
                    Toast.makeText(applicationContext, "Error : Invalid Purchase", LENGTH_SHORT).show()
                    return
                }
                // else purchase is valid
//if item is purchased and not acknowledged
                if (!purchase.isAcknowledged) {
                    // For an unacknowledged purchase the entitlement is granted only in
                    // ackPurchase, after the store confirms the acknowledgement.
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build()
                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase)
                } else if (!purchaseValueFromPref!!) {
//if purchase is acknowledged but not yet saved in prefs
// Grant entitlement to the user. and restart activity
                    savePurchaseValueToPref(true)
                    Toast.makeText(applicationContext, "Item Purchased", LENGTH_SHORT).show()
                    this.recreate()
                }
            } else if (purchase.products.contains(PRODUCT_ID)
                && Purchase.PurchaseState.PENDING == purchase.purchaseState) {
                Toast.makeText(applicationContext,
                    "Purchase is Pending. Please complete Transaction", LENGTH_SHORT).show()
            } else if (purchase.products.contains(PRODUCT_ID)
                && Purchase.PurchaseState.UNSPECIFIED_STATE == purchase.purchaseState) {
                // This state is handled in place rather than by recreate(): the flag, text and
                // price are reset, but the banner container's visibility is left as it was.
                savePurchaseValueToPref(false)
                premDesc!!.text = "Remove ADS"
                adPrice!!.visibility = View.VISIBLE
                Log.i(TAG, "Purchase Status : Not Purchased")
                Toast.makeText(applicationContext, "Purchase Status Unknown", LENGTH_SHORT).show()
            }
        }
    }

    /**
     * An IOException from Security.verifyPurchase counts as an invalid signature, so the purchase
     * is rejected rather than granted.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the connection of whichever client was last built, whether in onCreate or in
        // purchase().
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * Owners always leave directly. For others the counter grows on each press: with
     * adDisplayCounter at 3 and adCounter at 0, two presses leave normally, and the press that
     * makes the count 3 shows the interstitial instead of leaving. The counter lives in
     * AdController, so it carries across visits.
     */
    override fun onBackPressed() {
        if (purchaseValueFromPref == true) {
            super.onBackPressed()
        }else{
            // show ads
            AdController.adCounter++
            if(AdController.adCounter == AdController.adDisplayCounter){
                AdController.showInterAd(this, null,0)

            }else{
                super.onBackPressed()
            }
        }
    }

    companion object {
        const val PREF_FILE = "MyPref"
        const val PURCHASE_KEY = "purchase"
        private const val PRODUCT_ID = "premium_pro"
        private const val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        /**
         * Static copy of the stored flag, shared by every instance. It is null until onCreate
         * first assigns it.
         */
        var purchaseValueFromPref: Boolean? = null
    }
}
