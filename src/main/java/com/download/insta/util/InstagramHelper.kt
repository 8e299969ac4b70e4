/*
 * Helpers for saving and sharing Instagram posts: they build local file paths from URL hashes,
 * share or delete those files, read and clear clipboard links, open the app or a store, and parse
 * post or profile data from page HTML into MediaItem records. The only shared state is the session
 * cookie, held in cachedCookie and mirrored in RatePrefs under "cookie". setCookie and clearCookie
 * write both copies, while getCookie reads memory first and falls back to prefs. shareFile and
 * deleteFiles both rebuild a path from getDownloadDir plus fileNameForUrl, so one URL always maps
 * to one file location. Several helpers reach the application context through
 * MyApplication.getAppContext and assert that it is non-null.
 */
package com.download.insta.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast
import androidx.core.content.FileProvider
import app.rate.prefs.RatePrefs
import com.download.insta.save.MyApplication
import com.download.insta.save.R
import com.download.insta.save.model.MediaItem
import java.io.File
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

object InstagramHelper {
    /**
     * In-memory copy of the session cookie. When it is empty, getCookie consults RatePrefs
     * instead.
     */
    private var cachedCookie = ""

    /**
     * Returns the object itself, so calls through instance and direct calls share the same
     * cachedCookie.
     */
    val instance: InstagramHelper
        get() = this

    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the whole primary clip. clearInstagramClipboard relies on this to blank the
        // clipboard by passing "".
        val clip = ClipData.newPlainText("Label", text)
        clipboard?.setPrimaryClip(clip)
    }

    fun sendEmailFeedback(context: Context) {
        // The recipient comes from the mail_to_adds string resource. ACTION_SENDTO with a mailto:
        // URI limits the handlers to mail apps.
        val uriText = "mailto:" + context.getString(R.string.mail_to_adds)
        val uri = Uri.parse(uriText);
        val sendIntent = Intent(Intent.ACTION_SENDTO, uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.letssavegramtext) + " New")
        sendIntent.putExtra(Intent.EXTRA_TEXT, "");

        context.startActivity(Intent.createChooser(sendIntent, "Choice"));
    }

    /**
     * Memory and RatePrefs are updated together, so getCookie still finds the cookie after a
     * restart.
     */
    fun setCookie(cookie: String) {
        cachedCookie = cookie
        logDebug("cookie $cookie")
        RatePrefs.putString(MyApplication.getAppContext()!!, "cookie", cookie)
    }

    fun shareText(context: Context, text: String) {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.shareVia))
        sendIntent.putExtra(Intent.EXTRA_TEXT, text)
        sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.shareVia)))
    }

    fun shareToInstagram(context: Context, img: String) {
        // Delegates with the Instagram package name, so only that app is set as the share target.
        InstagramHelper.shareFile(context, img, "com.instagram.android")
    }

    fun shareFile(context: Context, img: String, pkg: String?) {
        try {
            val share = Intent(Intent.ACTION_SEND)
            // The file is found by URL hash, so img must be the same URL the file was named from.
            // Only a path containing ".jpg" is typed as an image; every other path is typed as
            // video.
            val path = "${getDownloadDir()}${File.separator}${fileNameForUrl(img)}"
            if (path.contains(".jpg")) {
                share.type = "image/*"
            } else {
                share.type = "video/*"
            }
            // getUriForFile needs a provider declared with this authority that covers the path.
            // Its IllegalArgumentException, like any start failure, is caught below and only
            // printed.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path)));

            // A null pkg leaves every app that accepts the MIME type able to receive the share.
            if (pkg != null) {
                share.setPackage(pkg)
            }
            context.startActivity(Intent.createChooser(share, "Share"))
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    fun clearInstagramClipboard() {
        try {
            // Only an Instagram link is cleared, by writing an empty clip. Other clipboard text is
            // left alone, and any error is swallowed.
            val clipText = getClipboardText(MyApplication.getAppContext()!!)
            if (isInstagramUrl(clipText)) {
                copyToClipboard(MyApplication.getAppContext()!!, "")
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Clears both copies, so getCookie returns "" afterwards.
     */
    fun clearCookie() {
        cachedCookie = ""
        RatePrefs.putString(MyApplication.getAppContext()!!, "cookie", cachedCookie)
    }

    fun deleteFiles(list: List<String>) {
        for (img in list) {
            // Uses the same hash-based path as shareFile. Files that do not exist are skipped
            // silently.
            val path = "${getDownloadDir()}${File.separator}${fileNameForUrl(img)}"
            try {
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                    // The scan after deletion lets the media index drop its entry for the removed
                    // path.
                    scanMediaFile(path)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun clearDownloadFolder() {
        val file = File(getDownloadDir())

        // Only top-level .jpg and .mp4 files are deleted; other files and subfolders stay. Unlike
        // deleteFiles, no media scan is sent.
        if (file.exists() && file.isDirectory) {
            for (f in file.listFiles()) {
                if (f.name.endsWith(".jpg") || f.name.endsWith(".mp4")) {
                    f.delete()
                }
            }
        }
    }

    fun drawableToBitmap(context: Context,vectorDrawableId:Int):Bitmap{
        val bitmap:Bitmap
        // The check is strictly greater than LOLLIPOP, so API 21 and below take the BitmapFactory
        // path. The other path renders the drawable at its intrinsic size, e.g. a 24x24 drawable
        // gives a 24x24 ARGB_8888 bitmap.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP){
            val vectorDrawable: Drawable = context.getDrawable(vectorDrawableId)!!
            bitmap = Bitmap.createBitmap(
                    vectorDrawable.intrinsicWidth,
                    vectorDrawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
            vectorDrawable.draw(canvas)
        }else{
            bitmap = BitmapFactory.decodeResource(context.resources,vectorDrawableId)
        }
        return bitmap
    }

    fun highlightHashtags(text: String?): SpannableString? {
        // Matches '#' and then one tag character, optionally followed by up to 28 characters that
        // are tag characters or lone dots, and then one closing tag character. A tag body is
        // therefore 1 to 30 characters long and never ends in a dot.
        val pattern: Pattern = Pattern.compile("(?:#)([\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_](?:(?:[\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_]|(?:\\.(?!\\.))){0,28}(?:[\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_]))?)")
        val spannableString = SpannableString(text ?: "")

        if (text != null) {
            val matcher: Matcher = pattern.matcher(text)

            // Every match, # included, gets the same colour. EXCLUSIVE_INCLUSIVE means text
            // inserted right after a tag later takes the colour too.
            while (matcher.find()) {
                spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#ff01579b")), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }

            // Null or empty text returns null. Non-empty text without any tags still returns the
            // uncoloured spannable.
            if (spannableString.length > 0) {
                return spannableString
            }
        }
        return null
    }

    fun extractHashtags(src: String?): String? {
        val pattern: Pattern = Pattern.compile("(?:#)([\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_](?:(?:[\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_]|(?:\\.(?!\\.))){0,28}(?:[\\p{L}0-9[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]_]))?)")

        val builder = StringBuilder()
        if (src != null) {
            val matcher: Matcher = pattern.matcher(src)

            // Whole matches, # included, are joined with a trailing space, e.g. "hi #a and #b.c"
            // yields "#a #b.c ". When nothing matches, the method returns null.
            while (matcher.find()) {
                builder.append(matcher.group())
                builder.append(" ")
            }
            val result = builder.toString()
            if (result.length > 0) {

                return result
            }
        }
        return null
    }

    fun fileNameForUrl(url: String): String {
        // Names come from String.hashCode, which can be negative, e.g. "-12345.jpg". A URL with
        // ".jpg" anywhere in it gets .jpg, and every other URL gets .mp4.
        return if (url.contains(".jpg")) {
            "${url.hashCode()}.jpg"
        } else {
            "${url.hashCode()}.mp4"
        }
    }

    fun getCookie(): String? {


        // The prefs value is returned without being cached, so each call reads RatePrefs until
        // setCookie fills memory.
        if (TextUtils.isEmpty(cachedCookie)) {
            return RatePrefs.getString(MyApplication.getAppContext()!!, "cookie", "")

        }
        return cachedCookie
    }

    /**
     * Parses the JSON between the first "entry_data": and the next ,"hostname". Marker results
     * carry the page kind in likes: stories give typeReel with the user id as username, login
     * pages give typeLoginPage, private profiles give typePrivateProfile and public profiles give
     * typePublicProfile.
     */
    fun parseMediaFromHtml(src: String?): MediaItem? {
        // The lazy group stops at the first ,"hostname". Because . does not cross line breaks, the
        // entry_data JSON must sit on one line. An invalid capture makes JSONObject throw out of
        // this method.
        val pattern: Pattern = Pattern.compile("\"entry_data\":(.*?),\"hostname\"")
        val matcher: Matcher = pattern.matcher(src ?: "")

        if (matcher.find()) {
            val json: JSONObject = JSONObject(matcher.group(1))
            logDebug("getMediaBySrc: " + json.toString())

            val graphql: JSONObject
            val postPage = json.optJSONArray("PostPage")
            // Post page
            if (postPage != null) {
                // If the first PostPage entry lacks graphql, the whole page is searched for a
                // standalone {"graphql":...} object, and an empty result gives null.
                if (postPage.opt(0).toString().contains("graphql")) {
                    graphql = json.getJSONArray("PostPage").getJSONObject(0).getJSONObject("graphql");

                } else {
                    val subJsonStr = extractGraphqlJson(src!!)
                    if(TextUtils.isEmpty(subJsonStr)){
                        return null
                    }else{
                        val subJson: JSONObject = JSONObject(subJsonStr)
                        graphql  = subJson.getJSONObject("graphql")
                    }
                }
            } else if (json.optJSONArray("ProfilePage") != null) {
                // A ProfilePage without index 0 or graphql throws a JSONException to the caller;
                // only the StoriesPage branch catches its own errors.
                graphql = json.getJSONArray("ProfilePage").getJSONObject(0).getJSONObject("graphql")
            } else if (json.optJSONArray("StoriesPage") != null) {
                try {
                    val user = json.optJSONArray("StoriesPage").getJSONObject(0).getJSONObject("user");
                    val userId = user.optString("id");
                    val media = MediaItem()
                    media.likes = media.typeReel
                    media.username = userId
                    return media
                } catch (e: Exception) {
                    return null
                }
            } else if (json.optJSONArray("LoginAndSignupPage") != null) {
                val media = MediaItem()
                media.likes = media.typeLoginPage

                return media
            } else {
                return null
            }

            // Post data is checked before user data. A graphql object with neither key falls
            // through to null.
            if (graphql.optJSONObject("shortcode_media") != null) {

                val mediaJson = graphql.optJSONObject("shortcode_media")
                val shortcode = mediaJson.optString("shortcode")
                // The post JSON must carry owner and edge_media_to_caption objects, because both
                // are dereferenced directly.
                val ownerName = mediaJson.optJSONObject("owner").optString("username")//User
                val thumbnail = mediaJson.optJSONObject("owner").optString("profile_pic_url")
                val links = mutableListOf<String>()
                var media: MediaItem?

                Log.i("text", "${ ownerName + ",  " + thumbnail}")

                var text = ""
                val edgeList = mediaJson.optJSONObject("edge_media_to_caption").optJSONArray("edges")
                // Only the first caption edge is read. With no edges, the caption stays "".
                if (edgeList != null && edgeList.length() > 0) {
                    val node = edgeList.optJSONObject(0).optJSONObject("node")
                    text = node.optString("text")
                    Log.i("text", "text=$text")
                }

                //carousel
                val edgeCarousel = mediaJson.optJSONObject("edge_sidecar_to_children")
                if (edgeCarousel != null) {
                    val edges = edgeCarousel.optJSONArray("edges")
                    if (edges != null) {
                        // Each carousel child adds one link in order: video_url for videos,
                        // display_url otherwise.
                        for (i in 0..edges.length() - 1) {
                            val edge = edges.optJSONObject(i).optJSONObject("node")
                            if (edge.optBoolean("is_video")) {
                                val url = edge.optString("video_url")
                                Log.i("text", "child video_url=$url")
                                links.add(url)
                            } else {
                                val url = edge.optString("display_url")
                                Log.i("text", "child display_url=$url")
                                links.add(url)
                            }
                        }
                    }
                } else { //Single media (no carousel)
                    if (mediaJson.optBoolean("is_video")) {
                        val url = mediaJson.optString("video_url")
                        links.add(url)
                        Log.i("text", "video_url=$url")
                    } else {
                        val url = mediaJson.optString("display_url")
                        links.add(url)
                        Log.i("text", "display_url=$url")
                    }
                }

                logDebug("shortcode $shortcode")
                media = MediaItem()
                media.id = shortcode
                media.displayUrl = ownerName
                media.caption = text
                media.thumbnail = thumbnail
                // Stored in seconds, e.g. 1700000000123 ms becomes 1700000000.
                media.timestamp = System.currentTimeMillis() / 1000

                // Each link is followed by a comma, e.g. [a, b] gives "a,b,", and no links gives
                // "".
                var list = ""
                for (u in links) {
                    list += "$u,"
                }
                media.fileName = list
                return media
            } else if (graphql.optJSONObject("user") != null) {
                //Private account
                if (graphql.optJSONObject("user").optBoolean("is_private")) {
                    val media = MediaItem()
                    media.likes = media.typePrivateProfile
                    return media
                } else {
                    val media = MediaItem()
                    media.likes = media.typePublicProfile
                    return media
                }

            }
        }
        return null
    }

    fun getClipboardText(context: Context): String {
        try {
            // getting ClipboardManager from context
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // getting ClipData
            val clip: ClipData? = clipboard.getPrimaryClip()
            var item: ClipData.Item? = null
            if (clip != null) {
                // getting first item from the clipboard data
                item = clip.getItemAt(0)
            }
            // Only the text of the first clip item counts. An empty clipboard, a non-text item or
            // any error gives "".
            if (!TextUtils.isEmpty(item?.text)) {
                return item?.text.toString()
            }
        } catch (e: Exception) {

        }
        return ""
    }

    fun getPathFromUrl(url: String): String {
        return if (url.startsWith("https://www.instagram.com/")) {
            url.replace("https://www.instagram.com/", "")
        } else if (url.startsWith("https://instagram.com/")) {
            url.replace("https://instagram.com/", "")
        } else {
            ""
        }
    }

    fun getDownloadDir(): String {
        var sdCardRoot: File? = null
        val state: String = Environment.getExternalStorageState()
        // A root exists only when external storage is mounted; otherwise the !! below throws a
        // NullPointerException, so callers need mounted storage.
        if (Environment.MEDIA_MOUNTED == state) {
            sdCardRoot = Environment.getExternalStorageDirectory()
        }

        return "${sdCardRoot!!}${File.separator}InstagramDownloader"
    }

    fun extractShortcode(uri: String): String {

        val pattern: Pattern = Pattern.compile("[a-zA-Z]/([0-9a-zA-Z\\_-]*)")
        val matcher: Matcher = pattern.matcher(uri)
        if (matcher.find()) {
            val shortcode: String = matcher.group(1)
            if (!TextUtils.isEmpty(shortcode)) {
                return shortcode
            }
        }
        return ""
    }

    fun isInstagramUrl(url: String): Boolean {
        return url.startsWith("https://www.instagram.com/") || url.startsWith("https://instagram.com/")
    }

    fun isRightToLeft(): Boolean {
        try {
            // Locale layout direction is read only from API 17 on. Older devices and any error
            // report left-to-right.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
            } else false
        } catch (e: Exception) {

        }
        return false
    }

    fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return try {
            val correctPkg = if (pkg.startsWith("market")) {
                pkg.replace(".*id=".toRegex(), "")
            } else {
                pkg
            }

            val packageManager: PackageManager = context.packageManager
            // An absent package makes getPackageInfo throw NameNotFoundException, which the catch
            // turns into false.
            val info: PackageInfo? = packageManager.getPackageInfo(correctPkg, PackageManager.GET_META_DATA);
            if (info != null) {
                true
            } else {
                false
            };
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun getSessionCookie(url: String): String {
        val cookies = CookieManager.getInstance().getCookie(url)
        // Both names only need to appear as substrings of the header. The whole cookie string is
        // returned, not just those two values.
        if (!TextUtils.isEmpty(cookies) && cookies.contains("sessionid") && cookies.contains("ds_user_id")) {
            return cookies
        }
        return ""
    }

    fun scanMediaFile(saveAs: String) {
        logDebug("ads " + saveAs)
        val contentUri: Uri = Uri.fromFile(File(saveAs))
        val mediaScanIntent: Intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
        // Sent through the application context, so the media scanner re-reads the path whether the
        // file was added or removed.
        MyApplication.getAppContext()?.sendBroadcast(mediaScanIntent)
    }

    fun openInstagram(context: Context, pkgName: String): Boolean {
        try {
            // Launches the Instagram app's launcher intent; when there is none, a toast is shown
            // and the method still returns true. False comes only from an exception.
            val launchIntent = context.packageManager.getLaunchIntentForPackage("com.instagram.android")

            if (launchIntent != null) {
                context.startActivity(launchIntent)
            } else {

                Toast.makeText(context, R.string.instagramAppNotFound, Toast.LENGTH_LONG).show()

            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun openStore(context: Context, uriString: String, appstore: String) {


        val uri: Uri = Uri.parse(if (uriString.startsWith("market") || uriString.startsWith("http")) uriString else "market://details?id=" + uriString)

        val goToMarket = Intent(Intent.ACTION_VIEW);
        goToMarket.data = uri
        goToMarket.flags = Intent.FLAG_ACTIVITY_NEW_TASK


        // The store package is pinned only when it is installed; otherwise any app that handles
        // the link can open it. Start failures are printed, not thrown.
        if (!TextUtils.isEmpty(appstore) && isPackageInstalled(context, appstore)) {
            //The installer is the package we want.
            goToMarket.setPackage(appstore);
        }
        try {
            context.startActivity(goToMarket)
        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    fun openPlayStore(context: Context, uriString: String) {

        // com.android.vending is the Play Store package, so the link opens there whenever it is
        // installed.
        openStore(context, uriString, "com.android.vending")
    }

    fun openPostInInstagram(context: Context, shortcode: String) {
        // setPackage below restricts the view intent to Instagram. When no activity can handle it,
        // the start failure is caught and shown as a toast.
        val uri: Uri = Uri.parse("http://instagram.com/p/" + shortcode)
        val viewIntent: Intent = Intent(Intent.ACTION_VIEW, uri)


        //if found then open
        viewIntent.setPackage("com.instagram.android");
        try {
            context.startActivity(viewIntent)
        } catch (e: Exception) {
            logDebug("openInInstagram errpr")
            Toast.makeText(context, R.string.instagramAppNotFound, Toast.LENGTH_LONG).show()
        }
    }

    fun openInstagramApp(context: Context): Boolean {
        return InstagramHelper.openInstagram(context, "com.instagram.android")
    }

    fun extractGraphqlJson(src: String): String {
        try {

            // The greedy .* runs to the last '}' on the line containing {"graphql":{, so the match
            // ends at that line's final brace. A miss or an error yields "".
            val pattern: Pattern = Pattern.compile("\\{\"graphql\":\\{.*(?=\\})\\}")
            val matcher: Matcher = pattern.matcher(src)
            return if (matcher.find()) {
                logDebug("matcher.find()")
                val graphqlJson = matcher.group(0)
                logDebug(graphqlJson)
                graphqlJson
            } else {
                logDebug("matcher.find() false")
                ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun logDebug(msg: String?) {
    }


}
