/*
 * Times one download of a fixed amount of data from the speed test server and reports size,
 * duration and megabits per second in a selectable text view. A tap first checks for an active
 * connection, then shows the progress bar and queues the download on a single background executor;
 * the result is posted back to the main looper, which writes the text and hides the bar. Because
 * the executor has one thread, repeated taps run their downloads one after another.
 */
package api.app.pingtoolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a fixed amount of data from the speed test server and shows its size, the time it
 * took and the speed.
 */
public class speedtest extends AppCompatActivity {

    Button start;
    ProgressBar progressBar;
    TextView output;
    ExecutorService downloadThread = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate so the window and views are created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        overridePendingTransition
                (R.anim.activity_enter,R.anim.activity_exit);

        setContentView(R.layout.activity_speedtest);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ping Toolkit  〉 Speed Test");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        start = findViewById(R.id.speedteststart);
        progressBar = findViewById(R.id.speedtestprogress);
        output = findViewById(R.id.speedtestoutput);

        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the output does not
        // move when it appears.
        progressBar.setVisibility(View.INVISIBLE);

        // The output can be selected and copied but never takes focus or raises the keyboard.
        output.setShowSoftInputOnFocus(false);
        output.setFocusable(false);
        output.setTextIsSelectable(true);

        start.setOnClickListener((View view)->{

            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // A null NetworkInfo means no active network; in that case nothing is queued and the
            // progress bar stays hidden.
            if (networkInfo == null || !networkInfo.isConnected()) {
                output.setText("No Internet Connection");
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoom));
            output.setText("");

            downloadThread.execute(()->{

                String result;
                try {

                    // The clock starts before the connection opens, so the time includes
                    // connecting and the handshake as well as the transfer.
                    long begin = System.nanoTime();
                    long bytes = 0;
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://speed.cloudflare.com/__down?bytes=25000000").openConnection();
                    InputStream stream = connection.getInputStream();
                    byte[] buffer = new byte[65536];
                    int read;
                    // Data is read into one reused 64 KiB buffer and discarded; only the count of
                    // bytes that actually arrived is kept, so the size shown is what was received,
                    // e.g. 25000000 bytes shows as 25.0 MB.
                    while ((read = stream.read(buffer)) != -1) {
                        bytes += read;
                    }
                    stream.close();
                    double seconds = (System.nanoTime() - begin) / 1e9;
                    // Bytes become megabits: 25000000 bytes in 2 s give 200 Mb / 2 s = 100 Mbps.
                    result = String.format(Locale.US, "Size  : %.1f MB\nTime  : %.1f s\nSpeed : %.1f Mbps",
                            bytes / 1e6, seconds, bytes * 8 / 1e6 / seconds);
                } catch (Exception e) {
                    // Any failure, from a missing route to an error status that makes
                    // getInputStream throw, ends in this one message.
                    result = "Can't Reach Speed Test Server";
                }

                // result is assigned in both branches, so it is not effectively final; this copy
                // is what lets the lambda capture it.
                String text = result;
                new Handler(Looper.getMainLooper()).post(() -> {
                    output.setText(text);
                    progressBar.setVisibility(View.INVISIBLE);
                    progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoomout));
                });
            });
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discards any download still queued when the screen closes.
        downloadThread.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition
                (R.anim.activityback_enter,R.anim.activityback_exit);
    }

    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;
    }
}
