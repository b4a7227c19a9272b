/*
 * Runs the app under Robolectric with native graphics. It builds the activity from the package's
 * launch intent, takes it through setup, and then drives the main looper in a loop that pauses 100
 * ms between passes. Each pass starts any service the app asked for, since Robolectric only
 * records started services. It then prints each newly loaded URL, toast, dialog title and
 * notification once.
 */
package dating.letchat.ltc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as a phone's launcher does, keeps its main looper running for launch.seconds
 * (default 60) or until the app closes, and prints what a person would see (README, "Start").
 * With launch.session set, the bridge gets the setSession call that the site's page makes after
 * login, and the screen then goes to the background, where the service's notifications show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String session = System.getProperty("launch.session");
        // The bridge is fetched from the WebView's shadow under the name Android that MainActivity
        // registered.
        if (session != null) ((WebAppInterface) shadowOf(screen.get().myWebView).getJavascriptInterface("Android")).setSession(session);
        String url = null;
        Dialog dialog = null;
        int toasts = 0;
        Set<Notification> seen = new HashSet<>();
        // launch.seconds is read as a long; a value of 30 puts the end 30,000 ms ahead.
        long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end && !screen.get().isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The system's part: a service that the app starts runs.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // create followed by startCommand with flags 0 and start id 1 delivers the start
                // intent to MyService, as the system would.
                Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
                // Pausing and stopping run onPause and onStop, so running is false afterwards.
                if (session != null) screen.pause().stop();
            }
            // Only a change of the last loaded URL is printed, such as the page onResume loads for
            // a notification.
            if (!shadowOf(screen.get().myWebView).getLastLoadedUrl().equals(url)) {
                url = shadowOf(screen.get().myWebView).getLastLoadedUrl();
                System.out.println("Screen: " + url);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Dialogs are compared by identity, so a new dialog is printed even if its title
            // matches the previous one.
            if (ShadowDialog.getLatestDialog() != dialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            }
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                // The set lets each notification print only once, although getAllNotifications
                // returns all of them on every pass.
                if (seen.add(n)) {
                    System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(100);
        }
    }
}
