/*
 * Tests PremiumActivity and how a stored purchase flag reaches the ad spots elsewhere in the app.
 * Purchases are handed in through the BillingClient.ownedPurchases list, which is cleared after
 * every test. The flag lives in PremiumActivity's shared-preferences file and is read here through
 * prefs. Other tests check Security's signature verification directly, and how
 * AdController.adCounter counts task creations and back presses.
 */
package com.dralenor.mytodos

import android.app.Activity
import android.util.Base64
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.activities.PremiumActivity
import com.dralenor.mytodos.fragments.UserFragment
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.helper.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    /**
     * A getter, so each use opens the preferences of the current test's Application rather than
     * one captured when the class was built.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(PremiumActivity.PREF_FILE, 0)

    @After
    fun noOwnedPurchases() = BillingClient.ownedPurchases.clear()

    /**
     * Idling after setup lets the work the activity posts during creation run before the caller
     * checks toasts or prefs.
     */
    private fun premium() = Robolectric.buildActivity(PremiumActivity::class.java).setup().get().also { idle() }

    private fun shown(activity: Activity, id: Int, root: View = activity.window.decorView) =
        root.findViewById<View>(id).visibility == View.VISIBLE

    /** Creates a task through the home page and CreateTaskActivity. */
    private fun createTask(main: MainActivity) {
        main.click(R.id.createTaskBtn)
        // CreateTaskActivity is started for a result; Robolectric does not return that result on
        // its own, so it is handed back through receiveResult below.
        val started = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateTaskActivity::class.java, started.intent).setup().get()
        create.type(R.id.inputTaskNameText, "Buy milk")
        create.type(R.id.inputDescriptionText, "Two litres")
        create.pickTime(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        create.click(R.id.createTaskBtn)
        shadowOf(main).receiveResult(started.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
        idle()
    }

    @Test
    fun settingsRowOpensPremiumWhosePurchaseFlowPaysNothing() {
        val main = signUpAndOpenMain(uniqueEmail())
        main.click(R.id.settingsBtn)
        main.click(R.id.removeAdsBtn)
        val premium = Robolectric.buildActivity(PremiumActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        assertEquals("Remove ADS", premium.text(R.id.premDesc))
        // With no purchase, both the price and the banner are visible.
        assertTrue(shown(premium, R.id.adPrice) && shown(premium, R.id.banner_container))
        premium.click(R.id.oneTimePurchase)
        assertEquals("Purchase Canceled", toast())
        // Reading with a default of true means the check passes only if false was actually written
        // under the key.
        assertFalse(prefs.getBoolean(PremiumActivity.PURCHASE_KEY, true))
    }

    @Test
    fun handedPurchasesGoThroughTheCheckedBranches() {
        // Replaces the owned purchases with a single one in the given state, opens the activity so
        // it handles it, and returns the toast that was shown.
        fun owned(state: Int): String? {
            BillingClient.ownedPurchases.clear()
            BillingClient.ownedPurchases.add(Purchase("""{"productId":"premium_pro","purchaseState":$state,"purchaseToken":"t"}""", "c2lnbmF0dXJl"))
            premium()
            return toast()
        }
        assertEquals("Error : Invalid Purchase", owned(Purchase.PurchaseState.PURCHASED))
        // The purchase rejected in the PURCHASED case must not set the flag.
        assertFalse(prefs.getBoolean(PremiumActivity.PURCHASE_KEY, false))
        assertEquals("Purchase is Pending. Please complete Transaction", owned(Purchase.PurchaseState.PENDING))
        // The flag is set first, so the next check shows that the unknown state clears it rather
        // than leaving it as it was.
        prefs.edit().putBoolean(PremiumActivity.PURCHASE_KEY, true).commit()
        assertEquals("Purchase Status Unknown", owned(Purchase.PurchaseState.UNSPECIFIED_STATE))
        assertFalse(prefs.getBoolean(PremiumActivity.PURCHASE_KEY, true))
    }

    @Test
    fun securityAcceptsOnlyTheKeysOwnSignature() {
        // A fresh RSA pair gives a key and signature that must match, so the first check must pass
        // and any change to the data or the signature must fail.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val data = """{"productId":"premium_pro"}"""
        // Signs the UTF-8 bytes of the JSON with SHA1withRSA and encodes the result as Base64
        // without line breaks, the form verifyPurchase is given.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        assertTrue(Security.verifyPurchase(key, data, signature))
        assertFalse(Security.verifyPurchase(key, data.replace("pro", "max"), signature))
        // A signature that is not Base64 yields false rather than an exception.
        assertFalse(Security.verifyPurchase(key, data, "not base64!"))
        try {
            // A key that cannot be decoded must make verifyPurchase throw IOException; if it
            // returns, the AssertionError below fails the test, because only IOException is
            // caught.
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature)
            throw AssertionError("an undecodable key must throw")
        } catch (expected: IOException) {
        }
    }

    @Test
    fun storedPurchaseHidesTheAdsAndStopsTheCount() {
        // commit writes synchronously, so the flag is stored before any activity reads it.
        prefs.edit().putBoolean(PremiumActivity.PURCHASE_KEY, true).commit()
        // The counter is a static field shared between tests, so it is reset here; ending at 0
        // shows that nothing was counted while the flag was set.
        AdController.adCounter = 0
        val main = signUpAndOpenMain(uniqueEmail())
        assertFalse(shown(main, R.id.nativeAd_FL))
        main.click(R.id.userBtn)
        val user = main.supportFragmentManager.fragments.first { it is UserFragment }
        assertFalse(shown(main, R.id.nativeAd_FL, user.requireView()))
        main.click(R.id.settingsBtn)
        assertFalse(shown(main, R.id.banner_container))
        createTask(main)
        val create = Robolectric.buildActivity(CreateTaskActivity::class.java).setup().get()
        assertFalse(shown(create, R.id.banner_container))
        create.onBackPressed()
        // With the flag set, a back press finishes CreateTaskActivity at once.
        assertTrue(create.isFinishing)
        val premium = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        assertEquals("You have premium product", premium.text(R.id.premDesc))
        assertFalse(shown(premium, R.id.banner_container) || shown(premium, R.id.adPrice))
        assertEquals(0, AdController.adCounter)
    }

    @Test
    fun newTasksAndBackPressesCountToTheInterstitial() {
        AdController.adCounter = 0
        val main = signUpAndOpenMain(uniqueEmail())
        createTask(main)
        // One created task adds one to the counter.
        assertEquals(1, AdController.adCounter)
        val premium = premium()
        premium.onBackPressed()
        assertTrue(premium.isFinishing)
        // A back press on the premium screen finishes it and adds one more, making 2.
        assertEquals(2, AdController.adCounter)
        val create = Robolectric.buildActivity(CreateTaskActivity::class.java).setup().get()
        create.onBackPressed()
        // A back press with the counter at 2 resets it to 0 and does not finish the activity,
        // unlike the case with the flag set.
        assertEquals(0, AdController.adCounter)
        assertFalse(create.isFinishing)
    }
}
