/*
 * Shows a live ping readout for one host whose logo, title, server name, address and first ping
 * value come from the launching intent. While the screen is resumed, a Runnable on the main looper
 * reruns every 2 seconds. Each run hands ping() to a single-thread executor, then renders whatever
 * the shared value field holds and updates the min, max, average and loss figures. ping() runs the
 * system ping binary once and extracts the time= figure. onResume starts the loop and onPause
 * removes it, so nothing is sampled while the screen is hidden.
 */
package api.app.pingtoolkit;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class pingmonitor extends AppCompatActivity {

    ImageView logo;
    TextView title, server, ping, ms, min, max, avg, lost;
    String ip;
    Handler handler;
    Runnable runnable;
    /**
     * One worker thread, so ping runs execute in submission order and never overlap each other.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    private InterstitialAd mInterstitialAd = null;
    /**
     * Starting at 600000 with 2000 added per tick, the counter reaches 1200000 after 300 ticks,
     * about 10 minutes. Once an ad loads it is reset to 0, so the next load waits 600 ticks, about
     * 20 minutes.
     */
    int adtimer = 600000; /*ad timer in millis, an ad is loaded when it reaches 1200000 (i.e. after 10min)*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pingmonitor);
        getSupportActionBar().hide();
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //set flag to keep screen awake
        overridePendingTransition(R.anim.fadedzoom, 0);

        logo = findViewById(R.id.pingmonitor_logo);
        title = findViewById(R.id.pingmonitor_title);
        server = findViewById(R.id.pingmonitor_server);
        ping = findViewById(R.id.pingmonitor_ping);
        ms = findViewById(R.id.pingmonitor_ms);
        min = findViewById(R.id.pingmonitor_min);
        max = findViewById(R.id.pingmonitor_max);
        avg = findViewById(R.id.pingmonitor_avg);
        lost = findViewById(R.id.pingmonitor_lost);

        logo.setImageResource(getIntent().getIntExtra("logo", 0));
        title.setText(getIntent().getStringExtra("title"));
        server.setText(getIntent().getStringExtra("server"));
        ip = getIntent().getStringExtra("ip");

        /*Create handler for periodic operation*/
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {

            int count = 1; //ping sample counter
            double loss = 0;
            // Written by the executor thread and read on the main thread, hence volatile; -2 is
            // the default when the intent has no ping extra and is shown as "...".
            volatile long value = getIntent().getIntExtra("ping", -2); //stores calculated ping value (starts with the value passed in the intent)
            long minvalue = 9999, maxvalue = 0, avgvalue = 0, sum = 0, replies = 0; //set initial value for minvalue to 9999 since average/consistent pings aren't expected to be bigger

            @SuppressLint("SetTextI18n")
            public void run() {

                ms.setVisibility(View.INVISIBLE);

                //use executor to execute ping task in order to proceed with main thread/UI
                executorService.execute(() -> value = Math.round(ping(ip)));
                // execute does not wait for the task, so the value read here may come from an
                // earlier run rather than the sample just submitted.
                String result = String.valueOf(value);

                // -1 comes from ping's exit status 1, and 999999 is also treated as a timeout;
                // both count as lost. 0 means the ping could not be run or parsed and is left out
                // of the loss count below.
                if(value == -1 || value == 999999){
                    ping.setText("Timout");
                    loss++;
                } else if(value==0){
                    ping.setText("-");
                } else if(value==-2){
                    ping.setText("...");
                    lost.setText("0");
                } else {
                    ping.setText(result);
                    ms.setVisibility(View.VISIBLE);
                }

                // -2 reaches the good colour here, since it is none of the three excluded values.
                if(value != -1 && value != 0 && value != 999999) {
                    if (value > 100 && value <= 150) {
                        ping.setTextColor(getResources().getColor(R.color.acceptable));
                    } else if (value > 150) {
                        ping.setTextColor(getResources().getColor(R.color.bad));
                    } else {
                        ping.setTextColor(getResources().getColor(R.color.good));
                    }
                } else{
                    ping.setTextColor(getResources().getColor(R.color.lost2));
                }
                ms.setTextColor(ping.getCurrentTextColor());

                // Only samples from 1 to 9999 enter min, max and avg. avg uses integer division:
                // sum 250 over 3 replies gives 83.
                if (value > 0 && value <= 9999) {
                    if (value < minvalue) {minvalue = value; min.setText(String.valueOf(minvalue));}
                    if (value > maxvalue) {maxvalue = value; max.setText(String.valueOf(maxvalue));}
                    sum += value;
                    avgvalue = sum / ++replies;
                    avg.setText(String.valueOf(avgvalue));
                }

                if(value != 0){
                    // loss*10/count*100 is rounded and divided by 10 to keep one decimal, and
                    // Math.round then drops that decimal for display: 1 loss in 3 samples gives
                    // 333.33, then 33.3, shown as 33.
                    double losspercentage = Math.round(loss * 10 / count * 100) / 10.0; /*loss percentage rounded to one decimal*/
                    lost.setText(String.valueOf(Math.round(losspercentage)));

                    // After 50 counted samples the window restarts: count goes to 0 and is raised
                    // to 1 just below, and min resets to 9999 so the next sample sets it. avgvalue
                    // is not cleared but is recomputed from the fresh sum on the next reply.
                    if(count == 50){
                        count = 0;
                        loss = 0;
                        sum = 0;
                        replies = 0;
                        minvalue = 9999;
                        maxvalue = 0;
                    }
                    count++;
                }

                /*Call advertisement after time has passed*/
                if(adtimer == 1200000){
                    InterstitialAd();
                }
                adtimer += 2000;

                // Reposting from inside run keeps the loop going until onPause removes the
                // callback.
                handler.postDelayed(runnable, 2000); //call runnable with always a 2000 millis / 2 seconds delay.
            }
        };
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(0, R.anim.fadedzoomout);
    }

    protected void onResume() {

        super.onResume();
        handler.post(runnable);
    }

    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    /**
     * shutdown lets an already submitted ping finish but accepts no new tasks.
     */
    protected void onDestroy() {
        super.onDestroy();
        executorService.shutdown();
    }

    /**
     * Returns the round-trip time in milliseconds parsed from one ping. It returns -1.0 when ping
     * exits with status 1 and 0.0 when anything in the try block throws.
     */
    static Double ping(String sIP){

        StringBuilder echo = new StringBuilder();
        StringBuilder pingtemp;
        try {

            Process process= Runtime.getRuntime().exec("/system/bin/ping -w 1 -c 1 " + sIP); //"-c 1" flag is used to read one response only, using "-w 1" to wait for reply for one second only..
            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.waitFor();
            if(process.exitValue() == 1){
                process.destroy();
                return -1.0;
            }

            String line;
            while((line = bufferedReader.readLine())!=null){
                echo.append(line);
                echo.append("\n");
            }
            bufferedReader.close();

            /*time=### (ping time output)*/
            pingtemp = new StringBuilder(echo.substring(echo.indexOf("time=") + 5, echo.indexOf("ms", echo.indexOf("time="))));
        } catch(Exception e) {

            return 0.0;
        }

        // parseDouble ignores surrounding whitespace, so "time=23.4 ms" yields "23.4 ", which
        // parses to 23.4 and is rounded to 23 in run.
        return Double.parseDouble(pingtemp.toString());
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives, resetting adtimer to 0 to start
     * the next cycle; on failure nothing is shown and adtimer keeps counting.
     */
    public void InterstitialAd(){

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        adtimer = 0;
                        mInterstitialAd.show(pingmonitor.this);
                    }
                    // Handle the error
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;

                    }
                });
    }
}
