/*
 * Drives MainActivity under Robolectric through the object its WebView exposes as "Android",
 * checking what each page call leaves in preferences, dialogs, toasts, started services and
 * started activities. launch() builds the activity from the app's launcher intent and opens the
 * preferences file the app writes. A test can therefore plant "url" before a lifecycle step, or
 * read "running", "session" and "login" after one. Work that a call posts to the main thread is
 * run with idle() before anything is checked. MyServiceTest and PurchasesTest reuse launch, close
 * and idle through an instance of this class.
 */
package dating.letchat.ltc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebAppInterface page;
    SharedPreferences prefs;

    /** Launches MainActivity as a launcher does and takes the bridge object its WebView holds. */
    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Named by the app_name string; the checks on "running" and "url" only hold if
        // MainActivity uses this same file.
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
        // setup() runs create, start, postCreate, resume and visible, so onResume has already run
        // before any test starts.
        controller = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        activity = controller.get();
        // Calling a method on this object stands for the page's JavaScript calling it.
        page = (WebAppInterface) shadowOf(activity.myWebView).getJavascriptInterface("Android");
    }

    @After
    public void close() {
        // Skipped when a test has already destroyed the activity itself.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    static void idle() {
        // Tasks posted to the main looper run only here, so calls whose effects reach the UI
        // thread are followed by idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app whose activity takes the action on the scheme. */
    void installApp(String action, String scheme) throws Exception {
        // Named after the scheme, so "mailto" gives org.mailto/org.mailto.Main. Once it is
        // registered, the package manager resolves a matching intent and the code takes its path
        // for an installed app.
        ComponentName component = new ComponentName("org." + scheme, "org." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents given to startActivity only match filters that carry the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void launchOpensTheSiteWithTheBridgeAndDestroyUnregisters() {
        // setup leaves the home URL loaded, JavaScript on and a "killPop" receiver registered;
        // destroying the activity must unregister that receiver.
        assertEquals("https://www.letchat.dating", shadowOf(activity.myWebView).getLastLoadedUrl());
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("killPop")));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("killPop")));
    }

    @Test
    public void runningWhileResumedAndNotificationUrlOpensOnResume() {
        assertTrue(prefs.getBoolean("running", false));
        controller.pause();
        assertFalse(prefs.getBoolean("running", true));
        prefs.edit().putString("url", "rencontre/bob").apply();
        controller.resume();
        assertEquals("https://www.letchat.dating/rencontre/bob", shadowOf(activity.myWebView).getLastLoadedUrl());
        assertEquals("", prefs.getString("url", null));
        assertTrue(prefs.getBoolean("running", false));
    }

    @Test
    public void setSessionStartsTheServiceWhosePowerActionStopsBoth() {
        // setSession stores the session and starts MyService with a "session" extra. Robolectric
        // only records the start, so the service is built from that intent.
        page.setSession("s1");
        idle();
        assertEquals("s1", prefs.getString("session", null));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals("s1", started.getStringExtra("session"));
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
        try {
            Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
            assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            // Sending the notification's first action must both stop the service and finish the
            // activity.
            ongoing.actions[0].actionIntent.send();
            idle();
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(activity.isFinishing());
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void quitAppClosesTheScreen() {
        page.quitApp();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toastLoaderAndSavedIds() {
        page.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The toast was checked with no idle(), but the loader needs one idle() to show and
        // another to hide.
        page.showLoader("Wait");
        idle();
        ProgressDialog loader = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        assertEquals("Wait", shadowOf(loader).getMessage());
        page.hideLoader("");
        idle();
        assertFalse(loader.isShowing());
        prefs.edit().putString("url", "messagerie/bob").apply();
        // The arguments are login, password, autolog and saveid. The expected "me 1 0 " ends in a
        // space because "url", which held "messagerie/bob" before, reads back as "" afterwards.
        page.saveUID("me", "pw", "1", "0");
        assertEquals("me 1 0 ", prefs.getString("login", "") + " " + prefs.getString("autolog", "") + " "
                + prefs.getString("saveid", "") + " " + prefs.getString("url", null));
        // The password is kept as a salt and a PBKDF2 hash, not as typed.
        assertTrue(prefs.getString("pass", "").matches("[A-Za-z0-9+/]{22}==:[A-Za-z0-9+/]{43}="));
    }

    @Test
    public void killPopClosesThePopUpThatWindowOpenShowed() {
        // Plays the part of window.open: onCreateWindow gets a message bound to the main looper
        // and carrying a WebViewTransport, and the activity answers by attaching a new popWebView.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = activity.myWebView.new WebViewTransport();
        shadowOf(activity.myWebView).getWebChromeClient().onCreateWindow(activity.myWebView, false, true, window);
        WebView pop = activity.popWebView;
        assertTrue(pop.isAttachedToWindow());
        ((WebAppInterface) shadowOf(pop).getJavascriptInterface("Android")).killPop();
        idle();
        assertNull(activity.popWebView);
        assertNull(pop.getParent());
    }

    @Test
    public void activeLocationAsksToOpenTheLocationSettings() {
        // The dialog is titled gps_title, and its positive button opens the location source
        // settings.
        page.activeLocation();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gps_title), shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkPermissionRequestsIt() {
        page.checkPermission(Manifest.permission.CAMERA);
        idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void sendMailUsesAChooserOrSaysThereIsNoMailApp() throws Exception {
        page.sendMail("a@b.c", "Hi", "Text");
        idle();
        assertEquals(activity.getString(R.string.no_client_email), ShadowToast.getTextOfLatestToast());
        installApp(Intent.ACTION_SENDTO, "mailto");
        page.sendMail("a@b.c", "Hi", "Text");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.send_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@b.c Hi Text", mail.getDataString() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsClipboardAndLanguageAsWritten() {
        // The body comes first and the number second. The intent is started through the
        // application with no idle(), and carries them as "address" and "sms_body".
        page.SendSMS("Hello", "0600");
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("0600 Hello", sms.getStringExtra("address") + " " + sms.getStringExtra("sms_body"));
        page.copyToClipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // setLanguage stores the code and also sets the JVM's default Locale.
        page.setLanguage("en");
        assertEquals("en", prefs.getString("language", null));
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void aptoidWalletOpensThePaymentOrSaysNoAppTakesIt() throws Exception {
        // With no ACTION_VIEW handler for https, this toast appears; after installApp, the same
        // URL is started as the activity's data.
        page.BuyAptoidWallet("https://pay.example/osp?id=1");
        idle();
        assertEquals("No wallet app can take this payment", ShadowToast.getTextOfLatestToast());
        installApp(Intent.ACTION_VIEW, "https");
        page.BuyAptoidWallet("https://pay.example/osp?id=1");
        idle();
        assertEquals("https://pay.example/osp?id=1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
