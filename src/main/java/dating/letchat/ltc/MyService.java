/*
 * Runs as a long-lived foreground service that keeps a socket session open, tracks the device
 * position and turns incoming socket events into user notifications. onCreate registers two in-app
 * broadcast receivers, applies the saved language and posts the ongoing notification.
 * onStartCommand then reads the session, requests location updates and opens the socket. Location
 * fixes flow through onLocationChanged into gotLocation, which saves coordinates to the shared
 * preferences file named by MY_PREFS. Socket events pass through a duplicate check against the
 * last stored pseudo/action/ladate triple before a notification is built; onDestroy undoes the
 * setup.
 */
package dating.letchat.ltc;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyService extends Service implements LocationListener {
    /**
     * Session token from the start intent, or from the "session" preference after a sticky
     * restart; initSocket skips the connection when it is empty.
     */
    String id_session;
    /**
     * Stays null until initSocket builds a client, which is why onDestroy checks it before
     * disconnecting.
     */
    ClientNode monSocket;
    /**
     * Recomputed on every getLocation call.
     */
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isPassiveEnabled = false;
    protected LocationManager locationManager;
    /**
     * Name of the preferences file, taken from the app_name string in onCreate; every preference
     * read and write in this service uses it.
     */
    String MY_PREFS;
    Location location;
    public double latitude, longitude;
    /**
     * Time in milliseconds of the last accepted fix; it starts at 0, so the first network fix is
     * not filtered.
     */
    long lastLocation;
    /**
     * Provider name of the last fix passed to gotLocation.
     */
    String provider;
    /**
     * Counts notifications built since the service was created; the count is passed as the last
     * string to sendNotification.
     */
    Integer nbNotifs = 0;

    /**
     * A "getPosition" broadcast from inside the app triggers a fresh location request.
     */
    private final BroadcastReceiver getPosition = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { getLocation(); }
    };

    /**
     * A "StopActivity" broadcast stops the service, which leads to onDestroy; the disconnect
     * action on the ongoing notification sends this broadcast.
     */
    private final BroadcastReceiver stopService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered as not exported, so other apps cannot deliver these actions.
            ContextCompat.registerReceiver(this, stopService, new IntentFilter("StopActivity"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, getPosition, new IntentFilter("getPosition"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // Must be set before any preference access, including the one in onStartCommand, which
            // runs after onCreate.
            MY_PREFS = getResources().getString(R.string.app_name);
            SharedPreferences prefs = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
            String myLanguage = prefs.getString("language", Locale.getDefault().getLanguage());
            // The stored "language" value, or the device language when none is stored, is applied
            // to the resources before the notification strings below are read, so they appear in
            // that language.
            Locale locale = new Locale(myLanguage);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            final Intent intent = new Intent("StopActivity");
            // Broadcast fired by the notification's disconnect action; it reaches the stopService
            // receiver.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Intent backIntent=new Intent(getApplicationContext(), MainActivity.class);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The current time in milliseconds, cast to int, is the request code, giving this
            // PendingIntent a distinct code; SINGLE_TOP lets an existing MainActivity at the top
            // be reused.
            final PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), backIntent, PendingIntent.FLAG_IMMUTABLE);
            // Android 8.0 and later require a channel; there the notification makes the service a
            // foreground service, while older versions only post it with id 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance on a silent channel keeps the persistent notification quiet.
                makeNotificationChannel("CHANNEL_0", getResources().getString(R.string.alert_conn), NotificationManager.IMPORTANCE_LOW);
                Notification notification = new Notification.Builder(getApplicationContext(),"CHANNEL_0")
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.alert_conn))
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                        .setTicker(getResources().getString(R.string.alert_conn_ticker))
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent))
                        .addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pendingIntent)
                        .setContentIntent(pIntent)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .build();
                // Ongoing and not auto-cancelled, so the user cannot swipe it away; it is removed
                // in onDestroy.
                startForeground(-1, notification);
            } else {
                Notification notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentText(getResources().getString(R.string.alert_conn))
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                        .setTicker(getResources().getString(R.string.alert_conn_ticker))
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .addAction(R.drawable.ic_power_settings_new_black_24dp, getResources().getString(R.string.alert_deco), pendingIntent)
                        .setContentIntent(pIntent)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) notificationManager.notify(0, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart passes a null intent: the session is then the one the page stored.
        id_session = intent != null ? intent.getStringExtra("session") : getSharedPreferences(MY_PREFS, MODE_PRIVATE).getString("session", "");
        getLocation();
        initSocket();
        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // null-intent case handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors onCreate and onStartCommand: receivers, location updates, this app's
        // notifications, the socket when one exists, then the foreground state.
        super.onDestroy();
        unregisterReceiver(stopService);
        unregisterReceiver(getPosition);
        stopUsingGPS();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) notificationManager.cancelAll();
        if(monSocket!=null) monSocket.deconnect();
        stopForeground(true);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a silent channel that shows a badge; posting to an existing channel id leaves its
     * user settings in place.
     */
    void makeNotificationChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(true);
        channel.setSound(null, null);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @SuppressLint("MissingPermission")
    public void stopUsingGPS() {
        if (locationManager != null) {
            try { locationManager.removeUpdates(MyService.this); }
            catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Runs when neither GPS nor network location is enabled: it broadcasts "alertProvider" and
     * records "location" as false.
     */
    private void showActivityAlert() {
        sendBroadcast(new Intent("alertProvider"));
        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        sharedpreferences.edit().putBoolean("location", false).apply();
    }

    @SuppressLint("MissingPermission")
    public void getLocation () {
        try {
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            if(locationManager==null)return;
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The passive provider is not checked here, so only GPS and network decide between the
            // alert and tracking.
            if (!isGPSEnabled && !isNetworkEnabled) showActivityAlert();
            else {
                SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                // Records that tracking is available; showActivityAlert stores false in the
                // opposite case.
                sharedpreferences.edit().putBoolean("location", true).apply();
                if (isGPSEnabled) {
                    // GPS updates at most every 60000 ms (one minute) with no minimum distance.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
                if (isNetworkEnabled) {
                    // Network updates at most every 120000 ms (two minutes). When both providers
                    // are enabled, this last-known fix runs second and overwrites the GPS
                    // coordinates.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000*60*2, 0, this);
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }
        } catch (SecurityException securityException) {
            securityException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Network fixes closer than two minutes to the previous fix are ignored
        if (newLocation.getProvider().equals("network") && lastLocation>newLocation.getTime()-(1000*60*2))return;
        lastLocation=newLocation.getTime();
        gotLocation(newLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Both provider callbacks clear the registrations and run getLocation again, so the set of
     * providers in use follows the current settings.
     */
    @Override
    public void onProviderEnabled(String provider) {
        stopUsingGPS();
        getLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        stopUsingGPS();
        getLocation();
    }

    /**
     * Latitude and longitude fields are updated before the zero check. A fix with either
     * coordinate exactly 0 still changes the fields, but it is not saved to the preferences.
     */
    public void gotLocation(Location location) {
        provider = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        if(latitude== 0 || longitude== 0)return;
        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("latitude", String.valueOf(latitude)).apply();
        editor.putString("longitude", String.valueOf(longitude)).apply();
    }

    /**
     * Connects the socket for the current session. Any exception, including one from a null
     * session, is swallowed, and the service then runs without a socket.
     */
    private void initSocket () {
        try {
            if(id_session.isEmpty())return;
            String url = "https://www." + getResources().getString(R.string.app_url) + ":8333";
            monSocket = new ClientNode();
            monSocket.ClientNodeInit(id_session, url);
            // The callback is set before connect() below. Only onMessage and onAlerte act; the
            // other callbacks do nothing.
            monSocket.setClientCallback(new ClientNode.ClientCallback() {

                @Override
                public void onConnect() { }

                @Override
                public void onMessage(String message) {
                    try {
                        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                        if(sharedpreferences.getBoolean("running", false))return;
                        JSONArray tableau = new JSONArray(message);
                        JSONObject response = tableau.getJSONObject(0);
                        String pseudo = response.getString("pseudo");
                        String action = response.getString("action");
                        String visiteur = response.getString("to");
                        String ladate = response.getString("ladate");
                        String pseudo_old = sharedpreferences.getString("pseudo", "");
                        String ladate_old = sharedpreferences.getString("ladate", "");
                        String action_old = sharedpreferences.getString("action", "");
                        // Drops an event whose pseudo, action and ladate all equal the stored
                        // triple, and any event whose "to" is "0". Both operands of | are always
                        // evaluated.
                        if((pseudo.equals(pseudo_old) && action.equals(action_old) && ladate.equals(ladate_old)) | visiteur.equals("0"))return;
                        // The triple is stored before the action is mapped, so an unknown action
                        // still replaces the duplicate-check state, then returns at the default
                        // case.
                        sharedpreferences.edit().putString("action", action).apply();
                        sharedpreferences.edit().putString("ladate", ladate).apply();
                        sharedpreferences.edit().putString("pseudo", pseudo).apply();
                        int idNotif;
                        // Maps the action name to a case number that the next switch turns into
                        // title, text, icon and target path. For example, "message" gives 2 and
                        // the path "messagerie/<pseudo>".
                        switch (action) {
                            case "visite":
                                idNotif = 0;
                                break;
                            case "crac":
                                idNotif = 1;
                                break;
                            case "message":
                                idNotif = 2;
                                break;
                            case "connexion":
                                idNotif = 3;
                                break;
                            case "interets":
                                idNotif = 4;
                                break;
                            case "partagea":
                                idNotif = 5;
                                break;
                            case "partage":
                                idNotif = 6;
                                break;
                            default:
                                idNotif = -1;
                                break;
                        }
                        String notifTitre, notifTexte, notifUrl;
                        int notifIcon;
                        switch (idNotif) {
                            case 0:
                                notifTitre = getResources().getString(R.string.notif_visite);
                                notifTexte = pseudo+getResources().getString(R.string.notif_visite_desc);
                                notifIcon = R.drawable.ic_visibility_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            case 1:
                                notifTitre = getResources().getString(R.string.notif_crac);
                                notifTexte = pseudo+getResources().getString(R.string.notif_crac_desc);
                                notifIcon = R.drawable.ic_favorite_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            case 2:
                                notifTitre = getResources().getString(R.string.notif_msg);
                                notifTexte = pseudo+getResources().getString(R.string.notif_msg_desc);
                                notifIcon = R.drawable.ic_mail_outline_black_24dp;
                                notifUrl = "messagerie/"+pseudo;
                                break;
                            case 3:
                                notifTitre = getResources().getString(R.string.notif_conn);
                                notifTexte = pseudo+getResources().getString(R.string.notif_conn_desc);
                                notifIcon = R.drawable.ic_favorite_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            case 4:
                                notifTitre = getResources().getString(R.string.notif_interet);
                                notifTexte = pseudo+getResources().getString(R.string.notif_interet_desc);
                                notifIcon = R.drawable.ic_thumb_up_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            case 5:
                                notifTitre = getResources().getString(R.string.notif_partagea);
                                notifTexte = pseudo+getResources().getString(R.string.notif_partagea_desc);
                                notifIcon = R.drawable.ic_collections_black_24dp;
                                // Unlike the other cases, "partagea" targets a fixed path with no
                                // pseudo in it.
                                notifUrl = "photos/wait/";
                                break;
                            case 6:
                                notifTitre = getResources().getString(R.string.notif_partage);
                                notifTexte = pseudo+getResources().getString(R.string.notif_partage_desc);
                                notifIcon = R.drawable.ic_collections_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            default:return;
                        }
                        // The preference keeps only the target path of the latest notification.
                        sharedpreferences.edit().putString("url", notifUrl).apply();
                        String urlPhoto = "https://photos." + getResources().getString(R.string.app_url) + "/pseudo/96,96/" + visiteur + "/" + pseudo + ".jpg";
                        String drawable = String.valueOf(notifIcon);
                        nbNotifs++;
                        // All five arguments are strings; the icon resource id and the counter are
                        // passed as their decimal text.
                        new sendNotification(getApplicationContext()).execute(notifTitre, notifTexte, urlPhoto, drawable, String.valueOf(nbNotifs));
                    } catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onAlerte(String alerte) {
                    try {
                        SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFS, MODE_PRIVATE);
                        if(sharedpreferences.getBoolean("running", false))return;
                        JSONObject response = new JSONObject(alerte);
                        String pseudo = response.getString("p");
                        String action = response.getString("action");
                        String visiteur = response.getString("from");
                        // The time is cut to ten-second steps: 123456789 ms gives "12345", so
                        // identical alerts in the same step count as repeats. Unlike onMessage, no
                        // "0" check is made on the sender.
                        String ladate = Long.toString(System.currentTimeMillis() / 10000);
                        String pseudo_old = sharedpreferences.getString("pseudo", "");
                        String ladate_old = sharedpreferences.getString("ladate", "");
                        String action_old = sharedpreferences.getString("action", "");
                        if(pseudo.equals(pseudo_old) && action.equals(action_old) && ladate.equals(ladate_old))return;
                        sharedpreferences.edit().putString("action", action).apply();
                        sharedpreferences.edit().putString("ladate", ladate).apply();
                        sharedpreferences.edit().putString("pseudo", pseudo).apply();
                        int idNotif;
                        // Only "invitation" and "msg" produce a notification; both open
                        // "rencontre/<pseudo>".
                        switch (action) {
                            case "invitation":
                                idNotif = 0;
                                break;
                            case "msg":
                                idNotif = 1;
                                break;
                            default:
                                idNotif = -1;
                                break;
                        }
                        String notifTitre, notifTexte, notifUrl;
                        int notifIcon;
                        switch (idNotif) {
                            case 0:
                                notifTitre = getResources().getString(R.string.notif_invit);
                                notifTexte = pseudo+getResources().getString(R.string.notif_invit_desc);
                                notifIcon = R.drawable.ic_chat_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            case 1:
                                notifTitre = getResources().getString(R.string.notif_chat);
                                notifTexte = pseudo+getResources().getString(R.string.notif_chat_desc);
                                notifIcon = R.drawable.ic_chat_black_24dp;
                                notifUrl = "rencontre/"+pseudo;
                                break;
                            default:return;
                        }
                        sharedpreferences.edit().putString("url", notifUrl).apply();
                        String urlPhoto = "https://photos." + getResources().getString(R.string.app_url) + "/pseudo/96,96/" + visiteur + "/" + pseudo + ".jpg";
                        String drawable = String.valueOf(notifIcon);
                        nbNotifs++;
                        // Built the same way as in onMessage, sharing the same counter.
                        new sendNotification(getApplicationContext()).execute(notifTitre, notifTexte, urlPhoto, drawable, String.valueOf(nbNotifs));
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }

                @Override
                public void onPing() { }

                @Override
                public void onConnectError(String message) { }

                @Override
                public void onDisconnect(String message) { }
            });
            // A new client is created on every onStartCommand call that has a non-empty session.
            monSocket.connect();
        } catch (Exception ignored) { }
    }

}
