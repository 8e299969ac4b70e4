/*
 * Hosts the Instagram login page in a WebView and hands the resulting cookies back to its caller.
 * Cookies are cleared first, the login URL is loaded, and every later navigation stays inside the
 * same WebView. After each page finishes, the activity stores the page's cookie string through
 * InstagramHelper once a session cookie exists for that URL. It then returns RESULT_OK and closes.
 */
package com.download.insta.save

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.download.insta.util.InstagramHelper

class LoginActivity : AppCompatActivity() {

    lateinit var webview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_login)
        webview = findViewById(R.id.webview)
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)
        }
        // Clearing old cookies keeps a session left over from an earlier login from satisfying the
        // check in onPageFinished as soon as the first page loads.
        CookieManager.getInstance().removeAllCookie()
        webview.settings.allowFileAccess = false
        webview.settings.allowContentAccess = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.settings.javaScriptEnabled = true
        webview.settings.setSupportMultipleWindows(true)
        webview.settings.domStorageEnabled = true
         webview.settings.setBuiltInZoomControls(true)
        webview.settings.setSupportZoom(true)
        webview.getSettings().setJavaScriptEnabled(true)
        webview.getSettings().setDomStorageEnabled(true)
        webview.loadUrl("https://www.instagram.com/accounts/login/")
        webview.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The whole cookie string for the finished URL is what gets stored, not only the
                // session value.
                val cookie = CookieManager.getInstance().getCookie(url)
                // An empty session cookie means login is not finished yet, so the activity stays
                // open and waits for the next page.
                if (!TextUtils.isEmpty(InstagramHelper.getSessionCookie(url!!))) {
                    InstagramHelper.setCookie(cookie)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            // Loading the URL here and returning true keeps every navigation in this WebView, so
            // the cookie check still sees the pages that follow.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }
        })
    }

}
