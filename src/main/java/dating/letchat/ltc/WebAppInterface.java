/*
 * Exposes methods to JavaScript running in a WebView through the @JavascriptInterface annotation,
 * and turns each call into native work. Most methods only send a broadcast whose action string and
 * extras describe the request, and leave the handling to whichever receiver registers for that
 * action. A few methods read or write the private SharedPreferences file named after the app_name
 * string. setNotif passes its arguments to a sendNotification task, which builds the notification
 * off the main thread.
 */
package dating.letchat.ltc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class WebAppInterface {
    private final Context mContext;
    /**
     * Name of the SharedPreferences file that every method here opens, taken from the app_name
     * string resource so that all methods share one preferences file.
     */
    private final String MY_PREFS;
    /**
     * Counter used as the notification id. It starts at 0 for each instance and is raised before
     * each use, so the first notification gets id 1 and each later call gets a new id that does
     * not replace an earlier notification.
     */
    private Integer nbNotifs = 0;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
        MY_PREFS = c.getResources().getString(R.string.app_name);
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void showLoader(String loader) {
        // The text travels in the msg extra; hideLoader sends the matching action with no extra.
        Intent intent = new Intent("showLoader").putExtra("msg", loader);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void hideLoader(String loader) {
        Intent intent = new Intent("hideLoader");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void setNotif(String titre, String message, String url, String icon) {
        nbNotifs++;
        // The argument order must match doInBackground: title, message, image URL, small-icon
        // resource id as text, then the counter as text, which becomes the notification id. The
        // task is given the application context, not the context held here.
        new sendNotification(mContext.getApplicationContext()).execute(titre, message, url, icon, String.valueOf(nbNotifs));
    }

    @JavascriptInterface
    public void saveUID(String id, String psw, String autolog, String saveid) {
        // Each key gets its own editor and apply() call, so the five writes are queued separately
        // and reach the file in the background, possibly after this method has returned.
        SharedPreferences sp = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit().putString("login", id);
        ed.apply();
        // A null password stores null, which SharedPreferences treats as removing the key. If
        // hashing fails, hashPass also returns null, so the key is removed in that case too.
        ed = sp.edit().putString("pass", psw == null ? null : hashPass(psw));
        ed.apply();
        ed = sp.edit().putString("autolog", autolog);
        ed.apply();
        ed = sp.edit().putString("saveid", saveid);
        ed.apply();
        // Any stored url value is cleared each time the credentials are saved.
        ed = sp.edit().putString("url", "");
        ed.apply();
    }

    /** The password is kept only as a random salt and its PBKDF2 hash, "salt:hash" in Base64. */
    private static String hashPass(String psw) {
        try {
            // A new 16-byte salt is drawn on every call, so hashing the same password twice gives
            // different strings. Checking a password means splitting at ':' and rehashing with the
            // decoded salt.
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            // PBKDF2 with HMAC-SHA1 runs 10000 iterations and yields 256 bits. The 32 hash bytes
            // become 44 Base64 characters and the 16 salt bytes become 24, so the result is 69
            // characters long, and NO_WRAP adds no line breaks that could disturb the split at
            // ':'.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(psw.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // null tells saveUID that hashing failed, and saveUID stores it, which removes the
            // key.
            return null;
        }
    }

    @JavascriptInterface
    public void quitApp() {
        Intent intent = new Intent("StopActivity");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void BuyAboClick(String BuyStr) {
        // The SKU chosen by the page travels in the BuySku extra. BuyAboClickGP and
        // BuyAptoidWallet follow the same pattern with their own action names and extras.
        Intent intent = new Intent("BuyAboClick").putExtra("BuySku", BuyStr);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void killPop() {
        Intent intent = new Intent("killPop");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void azUnsubscribe(String receiptId) {
        Intent intent = new Intent("azUnsubscribe").putExtra("receiptId", receiptId);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void activeLocation() {
        Intent intent = new Intent("alertProvider");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public Boolean getLocation() {
        SharedPreferences mShared = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // Nothing in this class writes this flag, so the result is false unless a location value
        // has already been stored under this key.
        return mShared.getBoolean("location", false);
    }

    @JavascriptInterface
    public void checkPermission(String perm) {
        Intent intent = new Intent("checkPermission").putExtra("name", perm);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void sendMail(String to, String suj, String msg) {
        Intent intent = new Intent("sendMail").putExtra("to", to).putExtra("subject", suj).putExtra("content", msg);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public String getPosition() {
        Intent intent = new Intent("getPosition");
        // sendBroadcast returns before any receiver runs, so the values read below are the ones
        // already stored, not values produced by this request.
        mContext.sendBroadcast(intent);
        SharedPreferences mShared = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // Each part defaults to "0" when it is missing, so with nothing stored the result is
        // "0:0". Otherwise the result is the latitude and the longitude joined by ':'.
        String res = mShared.getString("latitude","0");
        res += ":";
        res += mShared.getString("longitude","0");
        return res;
    }

    @JavascriptInterface
    public void setLanguage(String lang) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit().putString("language", lang);
            ed.apply();
            // Locale takes lang as a language code such as "fr". Setting the JVM default and the
            // resources configuration makes later resource lookups through this context use that
            // language. Any failure is only logged, and by then the preference has already been
            // saved.
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Resources resources = mContext.getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setSession(String session) {
        SharedPreferences sp = mContext.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        // The session is saved before the appLoaded broadcast, and apply() updates the in-memory
        // preferences at once, so a receiver that reads preferences on that action sees the new
        // value.
        SharedPreferences.Editor ed = sp.edit().putString("session", session);
        ed.apply();
        Intent intent = new Intent("appLoaded");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void SendSMS(String Msg, String Dest) {
        try {
            // This opens the device's messaging app with the number and text filled in; it sends
            // nothing itself. If no activity accepts the intent, startActivity throws and a long
            // toast is shown instead.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", Dest);
            sendIntent.putExtra("sms_body", Msg);
            mContext.startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(mContext, "SMS client not found ", Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void BuyAboClickGP(String BuyStr) {
        Intent intent = new Intent("BuyAboClickGP").putExtra("BuySku", BuyStr);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void GoogleSignIn() {
        Intent intent = new Intent("GoogleSignIn");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void FacebookSignInPermissions(String perm1, String perm2) {
        // The two permission names travel as the perm1 and perm2 extras of the FacebookSignIn
        // action.
        Intent intent = new Intent("FacebookSignIn").putExtra("perm1", perm1).putExtra("perm2", perm2);
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void initReview() {
        Intent intent = new Intent("initReview");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void openReview() {
        Intent intent = new Intent("openReview");
        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void copyToClipboard(String txt) {
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "demo"; only the text is what gets pasted.
        ClipData clip = ClipData.newPlainText("demo", txt);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void BuyAptoidWallet(String ospurl) {
        Intent intent = new Intent("BuyAptoidWallet").putExtra("OspUrl", ospurl);
        mContext.sendBroadcast(intent);
    }
}
