/*
 * Shows a system notification whose large icon is a picture downloaded from a URL and cut into a
 * circle. As an AsyncTask it takes five strings. doInBackground stores the title, message,
 * small-icon id and notification id in fields, then fetches and crops the image off the main
 * thread. onPostExecute then builds and posts the notification on the main thread from those
 * fields. AsyncTask allows each instance to run only once, so every notification needs a new
 * instance.
 */
package dating.letchat.ltc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class sendNotification extends AsyncTask<String, Void, Bitmap> {
    private String titre, message;
    private URL url;
    private Integer idIcon;
    /**
     * Used as the notification id, so a later notification with the same number replaces this one.
     */
    private Integer nbNotifs = 0;
    Context ctx;

    public sendNotification(Context app) {
        super();

        this.ctx = app;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            this.titre = params[0];
            this.message = params[1];
            // The icon and id are parsed before the URL is opened. When the download fails they
            // are already set, so onPostExecute still posts a notification, just without a large
            // icon.
            this.idIcon = Integer.parseInt(params[3]);
            this.nbNotifs = Integer.parseInt(params[4]);
            this.url = new URL(params[2]);
            HttpURLConnection connection = (HttpURLConnection) this.url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data it cannot decode. getCroppedBitmap then fails
            // inside its own try block and returns that null.
            Bitmap srcBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return getCroppedBitmap(srcBitmap);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Channels exist from API 26. Creating a channel whose id already exists does not replace it,
     * so this call can run before every notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    void makeNotificationChannel(String id, String name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(true);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        super.onPostExecute(b);
        try {
            Uri notifsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The current time, cast to int, is used as the request code, so each notification
            // gets its own PendingIntent instead of reusing one. FLAG_IMMUTABLE stops the intent
            // from being changed by whoever fires it.
            PendingIntent intent = PendingIntent.getActivity(ctx, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification;
            // From API 26 the notification goes to channel CHANNEL_1 with a fixed small icon, and
            // the sound comes from the channel. Older versions use the icon id passed in from
            // JavaScript and set the default sound themselves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                makeNotificationChannel("CHANNEL_1", ctx.getResources().getString(R.string.alert_conn), NotificationManager.IMPORTANCE_DEFAULT);
                notification = new Notification.Builder(ctx, "CHANNEL_1") //Same Channel ID
                        .setContentTitle(titre)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(b)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(ctx, R.color.colorAccent))
                        .setContentIntent(intent)
                        .setAutoCancel(true)
                        .build();
            } else {
                notification = new Notification.Builder(ctx)
                        .setContentTitle(titre)
                        .setContentText(message)
                        .setSmallIcon(idIcon)
                        .setLargeIcon(b)
                        .setTicker(ctx.getResources().getString(R.string.app_name))
                        .setColor(ctx.getResources().getColor(R.color.colorAccent))
                        .setContentIntent(intent)
                        .setSound(notifsound)
                        .setAutoCancel(true)
                        .build();
            }
            // Sets the same auto-cancel flag as setAutoCancel, directly on the built object, so
            // tapping the notification removes it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(nbNotifs, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a copy of the same size in which only the pixels inside a centred circle, with
     * radius equal to half the width, survive; the rest is transparent. For a 100x200 image the
     * circle has radius 50 around (50,100), so the top 50 rows and the bottom 50 rows become fully
     * transparent.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        try {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            Bitmap output = Bitmap.createBitmap((int)w,
                    (int)h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawCircle(w / 2F,
                    h / 2F, w / 2F, paint);
            // SRC_IN keeps the picture only where the circle was drawn, so only the alpha of the
            // circle's colour matters.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, including a null input, the input is returned unchanged.
            return bitmap;
        }
    }
}
