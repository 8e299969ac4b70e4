package com.module.common.admob

import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

/**
 * Subclasses may return an empty app id or ad unit id; either falls back to the built-in id below.
 */
abstract class AdmobActivity : AppCompatActivity() {
    /**
     * Calls this activity's hooks. The shared interstitial holds it while this activity is the
     * last one to load it, until this activity is destroyed.
     */
    private val interstitialListener = object : AdListener() {
        override fun onAdClosed() {
            onInterstitialClosed()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            onInterstitialFailed(errorCode)
        }

        override fun onAdLoaded() {
            onInterstitialLoaded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (TextUtils.isEmpty(getAppId())) {
            MobileAds.initialize(this, "ca-app-pub-3940256099942544~3347511713")
        } else {
            MobileAds.initialize(this, getAppId())
        }
        val testDeviceIds = listOf("60A2EA7955821820F625FCB73E73911B")
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        // Set on every onCreate, so it is in place before the first interstitial load further
        // down.
        MobileAds.setRequestConfiguration(configuration)
        // The interstitial is shared by all activities and only created once
        if (interstitialAd == null) {
            // Uses the application context because the companion keeps this ad alive after the
            // activity is destroyed.
            interstitialAd = InterstitialAd(applicationContext)
            if (TextUtils.isEmpty(getInterstitialAdUnitId())) {
                interstitialAd?.adUnitId = "ca-app-pub-3940256099942544/1033173712"
            } else {
                interstitialAd?.adUnitId = getInterstitialAdUnitId()
            }
            loadInterstitial()
        }
    }

    abstract fun getAppId():String

    abstract fun getInterstitialAdUnitId(): String

    abstract fun onInterstitialClosed()

    abstract fun onInterstitialFailed(code:Int)

    abstract fun onInterstitialLoaded()


    /**
     * Does nothing until some onCreate has created the interstitial. The ad's callbacks then reach
     * the hooks of this activity, the one that loads it.
     */
    fun loadInterstitial() {
        interstitialAd?.adListener = interstitialListener
        interstitialAd?.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared ad outlives this activity, so it lets go of this activity's listener.
        if (interstitialAd?.adListener === interstitialListener) {
            interstitialAd?.adListener = null
        }
    }

    companion object {
        private  var interstitialAd: InterstitialAd? = null
    }



}
