package api.app.pingtoolkit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Pre-Oreo variant built with NotificationCompat and no channel setup. The ping goes into the
 * large icon, while the small icon stays a fixed drawable.
 */
public class PingNotifbelowOreo extends Service {
    boolean appactive;
    volatile boolean keepthread;
    // Counts the starts: a loop runs only until a later start replaces it.
    volatile int starts;
    NotificationManager notificationManager;
    String ping;
    String server;
    long value;
    int delay = 5000;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int start = ++this.starts;
        String action;
        // The flag is reset on every start, so a later start lets new loops run. An earlier loop of
        // this instance ends at its next check, as the start count has moved on.
        this.keepthread = true;
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action != null && action.equals("close")) {
            stopSelf();
        }
        if (intent != null) {
            this.server = intent.getStringExtra("server");
            // A missing extra defaults to paused. A null intent leaves the previous field values
            // in place.
            this.appactive = intent.getBooleanExtra("active", true);
        }
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationCompat.Builder notif = new NotificationCompat.Builder(getBaseContext(), "1");
        if (this.appactive) {
            notif.setSmallIcon(R.drawable.icon_white).setContentTitle("Monitor Paused").setContentText("will resume when app is closed").setShowWhen(false);
        } else {
            // Both activity intents use request code 0, but the "change" action keeps them
            // distinct PendingIntents.
            notif.setSmallIcon(R.drawable.icon_white).setLargeIcon(createBitmapFromString("↻")).setSubText("Server: " + this.server).setContentText("Expand to change settings").setColor(getResources().getColor(R.color.lost)).setColorized(false).setShowWhen(false).setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)).addAction(0, "Close", PendingIntent.getService(getBaseContext(), 0, new Intent(this, PingNotifbelowOreo.class).setAction("close"), PendingIntent.FLAG_UPDATE_CURRENT)).addAction(0, "Change Server", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, MainActivity.class).setAction("change"), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Ongoing keeps the entry from being swiped away.
        notif.setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true);
        // This uses the same id 1 as the loop's notify calls, so each update replaces the
        // foreground notification.
        startForeground(1, notif.build());
        if (!this.appactive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked once per cycle, so a cleared flag or a later start
                    // takes effect only after the current ping and sleep.
                    while (PingNotifbelowOreo.this.keepthread && start == PingNotifbelowOreo.this.starts) {
                        PingNotifbelowOreo.this.value = Math.round(ping(server));
                        PingNotifbelowOreo.this.ping = String.valueOf(value);
                        // These are the sentinels from ping(): 0 shows as DC and -1 as PL.
                        if (PingNotifbelowOreo.this.ping.equals("0")) {
                            PingNotifbelowOreo.this.ping = "DC";
                        } else if (PingNotifbelowOreo.this.ping.equals("-1")) {
                            PingNotifbelowOreo.this.ping = "PL";
                        }
                        notif.setLargeIcon(createBitmapFromString(PingNotifbelowOreo.this.ping));
                        // Colour bands: 1–100 is good, 101–150 acceptable, above 150 bad. For
                        // example, 180 ms shows as bad.
                        if (PingNotifbelowOreo.this.value != -1 && PingNotifbelowOreo.this.value != 0) {
                            if (PingNotifbelowOreo.this.value > 100 && PingNotifbelowOreo.this.value <= 150) {
                                notif.setColor(PingNotifbelowOreo.this.getResources().getColor(R.color.acceptable));
                            } else if (PingNotifbelowOreo.this.value > 150) {
                                notif.setColor(PingNotifbelowOreo.this.getResources().getColor(R.color.bad));
                            } else {
                                notif.setColor(PingNotifbelowOreo.this.getResources().getColor(R.color.good));
                            }
                        } else {
                            notif.setColor(PingNotifbelowOreo.this.getResources().getColor(R.color.lost));
                        }
                        PingNotifbelowOreo.this.notificationManager.notify(1, notif.build());
                        try {
                            Thread.sleep(PingNotifbelowOreo.this.delay);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        // After the process is killed the system starts the service again with its last intent,
        // so it keeps its server and state.
        return START_REDELIVER_INTENT;
    }

    /**
     * Same layout as in PingNotif: a 100×100 bitmap, the value's baseline at y=50, and "ms" on the
     * bottom edge. Three or more characters shrink from 70 to 50 px.
     */
    private Bitmap createBitmapFromString(String s) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextSize(70.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (s.length() >= 3) {
            paint.setTextSize(50.0f);
        }
        canvas.drawText(s, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f, paint);
        paint.setTextSize(55.0f);
        paint.setFakeBoldText(false);
        canvas.drawText("ms", canvas.getWidth() / 2.0f, canvas.getHeight(), paint);
        return bitmap;
    }

    // Returns -1 when the host did not answer and 0 when pinging failed.
    Double ping(String server) {
        StringBuilder pingresult = new StringBuilder();
        StringBuilder pingvalue;
        try {
            // Sends one echo (-c 1) with a one-second deadline (-w 1).
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-w", "1", "-c", "1", server.trim()});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.waitFor();
            // Exit status 1 is ping's no-reply result, reported as -1.
            if (process.exitValue() == 1) {
                process.destroy();
                return -1.0;
            }
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                pingresult.append(line);
                pingresult.append("\n");
            }
            bufferedReader.close();
            // Takes the text between "time=" and the "ms" after it. For example, "time=8.6 ms"
            // yields "8.6 ", which the loop rounds to 9. Output without such a value throws and
            // returns 0.
            String res = pingresult.substring(pingresult.indexOf("time=") + 5, pingresult.indexOf("ms", pingresult.indexOf("time=")));
            pingvalue = new StringBuilder(res);
        } catch (Exception e) {
            return 0.0;
        }
        return Double.valueOf(pingvalue.toString());
    }

    @Override
    public void onDestroy() {
        // Cleared before super. The loop stops after its current ping and sleep.
        this.keepthread = false;
        super.onDestroy();
    }
}
