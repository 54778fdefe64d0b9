/*
 * Keeps a foreground notification that, once the app reports it is no longer active, pings a
 * server every few seconds and draws the round-trip time into the small icon. Each onStartCommand
 * reads the "active" and "server" extras and posts either a paused notification or a live one with
 * actions. In the live case it starts a worker thread that calls ping, turns the result into text
 * and a colour, and posts notification 1 again. The worker threads and the service share value,
 * ping, server and the builder, while starts and keepthread decide which thread may keep looping.
 */
package api.app.pingtoolkit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PingNotif extends Service {
    /**
     * Set from the "active" extra; true shows the paused notification and starts no ping loop.
     */
    boolean appactive;
    volatile boolean keepthread = true;
    // Counts the starts: a loop runs only until a later start replaces it.
    volatile int starts;
    String ping;
    String server;
    long value;
    /**
     * Pause between pings in milliseconds; with ping's one-second deadline added, one cycle takes
     * roughly five to six seconds.
     */
    int delay = 5000;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start gives 1 and the second gives 2, so a loop that captured 1 then fails
        // start == starts and ends.
        final int start = ++this.starts;
        String action;
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        // The Close action sends this intent; stopSelf leads to onDestroy, which clears keepthread
        // for any running loop.
        if (action != null && action.equals("close")) {
            stopSelf();
        }
        if (intent != null) {
            // The Close intent carries no extras, so appactive falls back to true and server to
            // null, and that start posts the paused notification without a loop.
            this.appactive = intent.getBooleanExtra("active", true);
            this.server = intent.getStringExtra("server");
        }
        // Creating channel "1" again on later starts leaves the existing channel's user settings
        // intact.
        NotificationChannel channel = new NotificationChannel("1", "Ping Monitor", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        final NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        // The worker thread keeps this builder, changes only its icon and colour on each cycle,
        // and builds it again.
        final Notification.Builder notif = new Notification.Builder(getBaseContext(), channel.getId());
        if (this.appactive) {
            notif.setSmallIcon(R.drawable.icon2).setContentTitle("Monitor Paused").setContentText("will resume when app is closed").setShowWhen(false);
        } else {
            // Both activity intents use request code 0, but the "change" action keeps them
            // distinct PendingIntents. The extras open this channel's own settings page.
            notif.setSmallIcon(Icon.createWithBitmap(createBitmapFromString("↻"))).setSubText("Server: " + this.server).setContentText("Expand to change settings").setColor(getResources().getColor(R.color.lost)).setColorized(false).setShowWhen(false).setOnlyAlertOnce(true).setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)).addAction(0, "Change Server", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(this, MainActivity.class).setAction("change"), PendingIntent.FLAG_UPDATE_CURRENT)).addAction(0, "Settings", PendingIntent.getActivity(getApplicationContext(), 0, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId()), PendingIntent.FLAG_UPDATE_CURRENT)).addAction(0, "Close", PendingIntent.getService(getBaseContext(), 0, new Intent(this, PingNotif.class).setAction("close"), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Id 1 is also the id the loop notifies with, so each update replaces this foreground
        // notification.
        startForeground(1, notif.build());
        if (!this.appactive) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked once per cycle, so after onDestroy or a later start the
                    // loop can still finish one ping and one sleep.
                    while (PingNotif.this.keepthread && start == PingNotif.this.starts) {
                        // ping returns milliseconds, -1 or 0, which is unboxed and rounded to a
                        // long: 150.6 becomes 151.
                        PingNotif.this.value = Math.round(ping(server));
                        PingNotif.this.ping = String.valueOf(value);
                        // A reply under 0.5 ms also rounds to 0 and shows as DC.
                        if (PingNotif.this.ping.equals("0")) {
                            PingNotif.this.ping = "DC";
                        } else if (PingNotif.this.ping.equals("-1")) {
                            PingNotif.this.ping = "PL";
                        }
                        notif.setSmallIcon(Icon.createWithBitmap(createBitmapFromString(PingNotif.this.ping)));
                        // Bands by value: up to 100 is good, 101 to 150 is acceptable, and above
                        // 150 is bad, while -1 and 0 use the lost colour. For example, 120 gives
                        // acceptable.
                        if (PingNotif.this.value != -1 && PingNotif.this.value != 0) {
                            if (PingNotif.this.value > 100 && PingNotif.this.value <= 150) {
                                notif.setColor(PingNotif.this.getResources().getColor(R.color.acceptable));
                            } else if (PingNotif.this.value > 150) {
                                notif.setColor(PingNotif.this.getResources().getColor(R.color.bad));
                            } else {
                                notif.setColor(PingNotif.this.getResources().getColor(R.color.good));
                            }
                        } else {
                            notif.setColor(PingNotif.this.getResources().getColor(R.color.lost));
                        }
                        notificationManager.notify(1, notif.build());
                        try {
                            Thread.sleep(PingNotif.this.delay);
                        } catch (InterruptedException e) {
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
     * Draws s centred on a 100 by 100 bitmap with its baseline at mid-height, and a smaller,
     * non-bold "ms" with its baseline on the bottom edge.
     */
    private Bitmap createBitmapFromString(String s) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setTextSize(70.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Three or more characters drop to 50 px so values such as 151 fit, while "23", "DC" and
        // the refresh arrow stay at 70 px.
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
            // The command is passed as an argument array, so no shell parses the server; -c 1
            // sends one packet and -w 1 gives up after one second. A null server throws here, and
            // the catch returns 0.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-w", "1", "-c", "1", server.trim()});
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.waitFor();
            // Exit status 1 is ping's no-reply result, and the output is not read in that case.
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
            // Takes the text between "time=" and the "ms" after it. For example, "time=23.4 ms"
            // yields "23.4 ", which Double.valueOf accepts despite the space, and the loop rounds it
            // to 23. Output without such a value throws and returns 0.
            String res = pingresult.substring(pingresult.indexOf("time=") + 5, pingresult.indexOf("ms", pingresult.indexOf("time=")));
            pingvalue = new StringBuilder(res);
        } catch (Exception e) {
            return 0.0;
        }
        return Double.valueOf(pingvalue.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is volatile, so the worker sees it cleared at its next loop check.
        this.keepthread = false;
    }
}
