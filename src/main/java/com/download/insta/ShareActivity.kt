package com.download.insta

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.download.insta.save.MainActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ShareActivity : AppCompatActivity() {

    fun normalizeUrl(url: String): String {
        Log.i("ads", "share $url")
        return try {
            if (url.startsWith("https://")) {
                url
            } else {
                "https://" + url.split("https://").get(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shares that are not ACTION_SEND text/plain fall through without finish(). Exceptions,
        // including a null action, type or text, go to Crashlytics.
        try {
            if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                if (getIntent().getType().equals("text/plain")) {
                    val url: String = getIntent().getStringExtra(Intent.EXTRA_TEXT)
                    val intent: Intent =
                        Intent(this@ShareActivity, MainActivity::class.java)
                    intent.putExtra("url", normalizeUrl(url))
                    startActivity(intent)
                    finish()
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }
}
