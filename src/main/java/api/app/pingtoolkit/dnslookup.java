/*
 * Resolves the hostname the user enters and lists every address found, giving the host name,
 * canonical name and IP of each. Each click starts the lookup on its own single-thread executor
 * and shows a progress bar. The result or an error message is posted back to the main looper,
 * which hides the bar again. Every third click also shows an interstitial ad if one has loaded.
 */
package api.app.pingtoolkit;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class dnslookup extends AppCompatActivity {

    EditText domain;
    Button lookup;
    TextView output;
    InterstitialAd mInterstitialAd = null ;
    /**
     * Starts at 3, so the first click can show an ad (3 % 3 == 0); after that, every third click
     * can.
     */
    int counter = 3;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        overridePendingTransition

                (R.anim.activity_enter,R.anim.activity_exit);

        setContentView(R.layout.activity_dnslookup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ping Toolkit  〉 DNS Lookup");

        lookup = findViewById(R.id.startlookup);
        output = findViewById(R.id.lookupoutput);
        domain = findViewById(R.id.lookupdomain);
        progressBar = findViewById(R.id.dnslookupprogress);

        progressBar.setVisibility(View.INVISIBLE);

        domain.requestFocus();

        output.setShowSoftInputOnFocus(false);
        output.setFocusable(false);
        output.setTextIsSelectable(true);


        lookup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoom));

                output.setText("");

                if (getCurrentFocus()!= null) {
                    getCurrentFocus().clearFocus();
                }

                // Each click creates its own executor, so lookups from clicks in quick succession
                // can run at the same time.
                ExecutorService dnsserver = Executors.newSingleThreadExecutor();
                dnsserver.execute(()->{

                    Looper.prepare();

                    try {

                        String result = "";
                        // getAllByName returns every address for the name. An IP literal comes
                        // back as itself without a lookup, and empty input resolves to the
                        // loopback address instead of failing.
                        InetAddress[] servers = InetAddress.getAllByName(domain.getText().toString());
                        for (InetAddress s : servers) {

                            // Each address adds a block of three lines followed by a blank line.
                            // getCanonicalHostName() may need a reverse lookup for each address.
                            result += "Host : "+s.getHostName() + "\n" +"CNAME: "+ s.getCanonicalHostName() +
                                    "\n"+"IP   : "+ s.getHostAddress()+"\n\n";


                        }
                        String lookupresult = result;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoomout));
                            output.setText(lookupresult);
                        });

                    } catch (Exception e) {

                        // On failure the domain box is cleared and a fixed message replaces the
                        // output.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoomout));
                            domain.setText("");
                            output.setText("Can't Lookup This Domain");
                        });
                        dnsserver.shutdownNow();


                    }


                });
                // The thread ends once its lookup is done.
                dnsserver.shutdown();

                // The ad check runs as soon as the click is handled, while the lookup is still
                // running, and it does not depend on the lookup's outcome. A shown ad is used up,
                // so a new one is loaded.
                if (mInterstitialAd != null && counter % 3 == 0 ) {
                    mInterstitialAd.show(dnslookup.this);
                    mInterstitialAd=null;
                    InterstitialAd();
                }
                counter++;

            }
        });

        InterstitialAd();
        // Below API 23 the lookup button is labelled with the ❯ character.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){

            lookup.setText("❯");
        }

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

    /**
     * Requests an ad without blocking; mInterstitialAd stays null until the load succeeds and is
     * set back to null on failure.
     */
    public void InterstitialAd(){

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;

                    }
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error

                        mInterstitialAd = null;
                    }
                });
    }




}
