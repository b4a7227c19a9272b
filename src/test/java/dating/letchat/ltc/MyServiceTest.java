/*
 * Checks MyService, which MainActivity starts once the page sets a session. The tests cover the
 * location fixes it keeps for getPosition and getLocation, its restart after being killed, and
 * which socket events and page calls become notifications. Each test launches the activity through
 * a MainActivityTest instance, and startService turns the start intent that MainActivity recorded
 * into a running service. notifications(count) waits for what sendNotification posts. The
 * round-photo test also needs the server that ClientNodeTest.emit reaches, and a photo folder
 * named by the standin.photos property.
 */
package dating.letchat.ltc;

import static dating.letchat.ltc.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** MyService's location and socket notifications, and the notifications that the page posts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyServiceTest {
    final MainActivityTest app = new MainActivityTest();
    ServiceController<MyService> service;

    @Before
    public void launch() {
        // Granted before launch, so the service finds the location permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.launch();
    }

    @After
    public void close() {
        // Null when a test started no service or destroyed it itself.
        if (service != null) service.destroy();
        app.close();
    }

    /** The page sets its session; the service that MainActivity then starts runs as the system runs it. */
    MyService startService(String session) {
        app.page.setSession(session);
        idle();
        // Robolectric only records the start, so the service is built from the recorded intent.
        service = Robolectric.buildService(MyService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    /** Waits until sendNotification has posted the given number of notifications, and returns them. */
    static List<Notification> notifications(int count) throws InterruptedException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        // At most 200 passes of 50 ms, about 10 seconds in all. Each pass runs the main looper and
        // recounts CHANNEL_1 notifications from scratch. On timeout it returns fewer than count,
        // so the caller's get() fails.
        for (int i = 0; i < 200 && posted.size() < count; i++) {
            Thread.sleep(50);
            idle();
            posted.clear();
            for (Notification n : shadowOf(nm).getAllNotifications()) if ("CHANNEL_1".equals(n.getChannelId())) posted.add(n);
        }
        return posted;
    }

    static String title(Notification n) {
        // A visit from Zoe reads as notif_visite, then "|", then "Zoe" plus notif_visite_desc; a
        // missing extra shows as "null".
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void fixesAreKeptForThePageAndNoProviderRaisesTheAlert() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService("");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        idle();
        // The fix 48.85, 2.35 reaches the page as "48.85:2.35", latitude first.
        assertEquals("48.85:2.35", app.page.getPosition());
        assertTrue(app.page.getLocation());
        // With both GPS and network off, getLocation turns false and the gps_title alert comes up.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertFalse(app.page.getLocation());
        assertEquals(app.activity.getString(R.string.gps_title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void stickyRestartKeepsTheSessionAndStopReleasesTheLocation() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setSession leaves "sticky" in the preferences; with a null intent, that is where the
        // recreated service can find it.
        app.page.setSession("sticky");
        idle();
        // The system recreates a killed START_STICKY service with a null intent.
        service = Robolectric.buildService(MyService.class).create();
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertEquals("sticky", service.get().id_session);
        // The restarted service has asked for location updates again, and destroy must remove that
        // listener.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        service.destroy();
        // Cleared so that close() does not destroy the service again.
        service = null;
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** Needs the stand-in server (stubs/stand-in.sh). */
    @Test
    public void socketEventsBecomeNotificationsWithTheRoundPhoto() throws Exception {
        String session = "svc" + System.nanoTime();
        // A solid red 96 by 96 JPEG is written where the server serves Zoe's photo, so the icon's
        // colours can be checked.
        File photo = new File(System.getProperty("standin.photos"), "pseudo/96,96/42/Zoe.jpg");
        photo.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        startService(session);
        // Taken off screen, because the service holds notifications back while the activity is
        // shown.
        app.controller.pause().stop();
        // Up to 100 tries of 100 ms, until emit reports a delivery, that is, until the service's
        // socket has joined the session.
        for (int i = 0; i < 100 && ClientNodeTest.emit(session, "ping", "{}") == 0; i++) Thread.sleep(100);
        String visit = "[{\"pseudo\":\"Zoe\",\"action\":\"visite\",\"to\":\"42\",\"ladate\":\"2026-12-16 10:00\"}]";
        assertEquals(1, ClientNodeTest.emit(session, "message", visit));
        Notification first = notifications(1).get(0);
        Context c = app.activity;
        assertEquals(c.getString(R.string.notif_visite) + "|Zoe" + c.getString(R.string.notif_visite_desc), title(first));
        // The photo is cut round: the corner is transparent, and the centre is opaque and above
        // 240 red. It is not exactly 255 because JPEG shifts values slightly.
        Bitmap round = ((BitmapDrawable) first.getLargeIcon().loadDrawable(c)).getBitmap();
        assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        int center = round.getPixel(round.getWidth() / 2, round.getHeight() / 2);
        assertTrue(Color.alpha(center) == 255 && Color.red(center) > 240);
        ClientNodeTest.emit(session, "message", visit);
        ClientNodeTest.emit(session, "alerte", "{\"p\":\"Zoe\",\"action\":\"invitation\",\"from\":\"42\"}");
        // The repeat comes before the alert on the socket, so a notification of it would be one of these two.
        List<Notification> posted = notifications(2);
        // Whichever notification is not the first must be Zoe's invitation.
        assertTrue(title(posted.get(0) == first ? posted.get(1) : posted.get(0)).startsWith(c.getString(R.string.notif_invit) + "|Zoe"));
        // Resuming opens rencontre/Zoe, the page that the notifications left in "url".
        app.controller.start().resume();
        assertEquals("https://www.letchat.dating/rencontre/Zoe", shadowOf(app.activity.myWebView).getLastLoadedUrl());
    }

    @Test
    public void serviceHoldsBackRepeatsUnknownActionsNoRecipientAndWhileOnScreen() throws Exception {
        // The socket's callback is called directly, so no server is needed; this first visit
        // arrives while the activity is resumed.
        ClientNode.ClientCallback socket = startService("rules").monSocket.clientCallback;
        String visit = "[{\"pseudo\":\"Zoe\",\"action\":\"visite\",\"to\":\"42\",\"ladate\":\"d1\"}]";
        socket.onMessage(visit);
        app.controller.pause();
        // From here on, the visit to "0", both unknown actions and the repeated visit should be
        // held back. Only one visit from Zoe and the "msg" alert should be posted.
        socket.onMessage("[{\"pseudo\":\"Max\",\"action\":\"visite\",\"to\":\"0\",\"ladate\":\"d1\"}]");
        socket.onMessage("[{\"pseudo\":\"Max\",\"action\":\"unknown\",\"to\":\"42\",\"ladate\":\"d1\"}]");
        socket.onAlerte("{\"p\":\"Max\",\"action\":\"unknown\",\"from\":\"42\"}");
        socket.onMessage(visit);
        socket.onMessage(visit);
        socket.onAlerte("{\"p\":\"Max\",\"action\":\"msg\",\"from\":\"42\"}");
        // sendNotification runs one task at a time, in order: a notification of any event that
        // should be held back would be one of the first two.
        List<Notification> posted = notifications(2);
        Context c = app.activity;
        String both = title(posted.get(0)) + title(posted.get(1));
        assertTrue(both.contains(c.getString(R.string.notif_visite) + "|Zoe") && both.contains(c.getString(R.string.notif_chat) + "|Max"));
        // The msg alert, posted last, leaves rencontre/Max as the page to open.
        assertEquals("rencontre/Max", app.prefs.getString("url", ""));
    }

    @Test
    public void setNotifPostsEachCallAsItsOwnNotification() throws Exception {
        // The icon is passed as the string of a drawable resource id.
        String icon = String.valueOf(R.drawable.ic_chat_black_24dp);
        app.page.setNotif("First", "one", "https://photos.letchat.dating/none.jpg", icon);
        app.page.setNotif("Second", "two", "https://photos.letchat.dating/none.jpg", icon);
        List<Notification> posted = notifications(2);
        // Each call gets its own notification, and either order is accepted.
        assertTrue((title(posted.get(0)) + title(posted.get(1))).matches("First\\|one.*Second\\|two|Second\\|two.*First\\|one"));
    }
}
