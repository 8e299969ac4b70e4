/*
 * Host subclasses AdmobActivity, records each interstitial callback in calls, and reads its app
 * and unit ids from companion fields that the test changes between hosts. The test reaches
 * AdmobActivity's static interstitialAd by reflection and sets it to null to start with no shared
 * ad. It then checks that later hosts reuse that ad, that callbacks go only to the host whose
 * listener is set, and what unit id an empty setting gives.
 */
package com.module.common.admob

import com.download.insta.save.Phone
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Job 16: activities that extend AdmobActivity share one interstitial and get its callbacks.
 * Robolectric empties every looper's queue between tests, which strands ad loads other tests left
 * pending and with them every later load; instrumentedPackages gives this class its own sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.module.common.admob"])
class InterstitialBaseTest {
    class Host : AdmobActivity() {
        val calls = mutableListOf<String>()
        override fun getAppId() = appId
        override fun getInterstitialAdUnitId() = unitId
        override fun onInterstitialClosed() { calls += "closed" }
        override fun onInterstitialFailed(code: Int) { calls += "failed $code" }
        override fun onInterstitialLoaded() { calls += "loaded" }
    }

    companion object { var appId = ""; var unitId = "" }

    private val field = AdmobActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
    private fun shared() = field.get(null) as InterstitialAd?
    private fun host() = Robolectric.buildActivity(Host::class.java).setup()

    @Test
    fun sharedInterstitialIsCreatedOnceLoadedAndCallsTheFirstHostsHooks() {
        // The shared ad is cleared, so the first host has to create and load it.
        field.set(null, null)
        appId = "ca-app-pub-1111111111111111~3333333333"
        unitId = "ca-app-pub-1111111111111111/2222222222"
        val firstHost = host()
        val first = firstHost.get()
        val ad = shared()!!
        assertEquals(unitId, ad.adUnitId)
        assertTrue(ad.isLoading)
        appId = ""
        unitId = ""
        // A second host with empty ids still gets the same ad rather than a new one.
        val second = host().get()
        assertSame(ad, shared())
        // The load fails with code 0, and only the first host hears it; the wait is allowed up to
        // 40 s.
        Phone.settle(40000) { first.calls.isNotEmpty() }
        assertEquals(listOf("failed 0"), first.calls)
        ad.adListener.onAdLoaded()
        ad.adListener.onAdClosed()
        assertEquals(listOf("failed 0", "loaded", "closed"), first.calls)
        // The listener calls still reach only the first host, not the second.
        assertEquals(emptyList<String>(), second.calls)
        firstHost.destroy()
        // Destroying the first host removes the listener from the shared ad.
        assertNull(ad.adListener)
        // loadInterstitial points the listener at the second host, so later callbacks reach it.
        second.loadInterstitial()
        ad.adListener.onAdClosed()
        assertEquals(listOf("closed"), second.calls)

        field.set(null, null)
        host()
        // When a new ad is created with an empty unit id, it uses this fixed unit id instead.
        assertEquals("ca-app-pub-3940256099942544/1033173712", shared()!!.adUnitId)
    }
}
