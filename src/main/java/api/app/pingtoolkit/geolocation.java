/*
 * Looks up facts about an IP address typed by the user, or with an empty field the device's own
 * public address, by querying ipapi.co one field per request. Each tap builds seven StringRequests
 * and queues only the first. Each success handler stores its reply and queues the next, so the
 * requests run strictly one after another. The text is printed only when the last reply arrives.
 * The listener field seq is shared by all of one tap's handlers and tracks the chain position. An
 * interstitial ad is loaded up front, shown on every third tap when one is ready, then reloaded.
 */
package api.app.pingtoolkit;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class geolocation extends AppCompatActivity {

    Button find;
    TextView output;
    EditText ip;
    ProgressBar progressBar;
    RequestQueue queue;
    /**
     * Holds a loaded ad until it is shown; null means none is ready, either because it is still
     * loading or because loading failed.
     */
    InterstitialAd mInterstitialAd = null;
    /**
     * Starts at 3 so the first tap already passes the counter % 3 == 0 test; ads are then offered
     * on taps 1, 4, 7 and so on.
     */
    int counter = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_enter, R.anim.activity_exit);
        setContentView(R.layout.activity_geolocation);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ping Toolkit  〉 " + "IP GeoLocation");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //set flag to keep screen awake

        find = findViewById(R.id.geofind);
        output = findViewById(R.id.geooutput);
        ip = findViewById(R.id.geoip);
        progressBar = findViewById(R.id.geoprogress);
        progressBar.setVisibility(View.INVISIBLE);
        ip.requestFocus();
        //(disable softkeyboard on output text box)
        output.setShowSoftInputOnFocus(false);
        output.setFocusable(false);
        output.setTextIsSelectable(true);
        /*Build Volley Request Queue*/
        queue = Volley.newRequestQueue(getApplicationContext());

        find.setOnClickListener(new View.OnClickListener() {

            // Index of the request whose reply is expected next; set to 0 at each tap and advanced
            // only by success handlers.
            int seq;

            public void onClick(View view) {

                progressBar.setVisibility(View.VISIBLE);
                progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadedzoom)); //call anim for progress bar
                output.setText("");
                if(getCurrentFocus() != null) { getCurrentFocus().clearFocus(); } //(line & following if block) Hide soft keyboard

                // Cancels the last tap's chain, so only this tap's requests advance seq.
                queue.cancelAll(request -> true);

                /*Build Request*/
                final String baseurl = "https://ipapi.co/" + ip.getText().toString();
                // Each name is both a URL path segment and, after relabelling, a row label. The
                // array is created anew on every tap because the print loop below overwrites its
                // entries.
                final String[] attributes = {"ip", "org", "country_code", "region", "city", "currency", "languages"};
                final StringRequest[] stringrequest = new StringRequest[attributes.length];
                final String[] responses = new String[attributes.length];

                seq = 0;
                for(int i = 0; i < attributes.length; i++){

                    // Copies i into an effectively final local so the anonymous listener can
                    // capture which slot its reply belongs in.
                    int temp = i;

                    stringrequest[i] = new StringRequest(Request.Method.GET, (baseurl + "/" + attributes[i] + "/"), new Response.Listener<String>() {

                        int responseindex = temp;

                        @Override
                        @SuppressLint("SetTextI18n")
                        public void onResponse(String response) {

                            responses[responseindex] = response;

                            // Because requests run one at a time, seq equals the last index only
                            // in the handler of the last request, by which point every slot of
                            // responses is filled.
                            if(seq == (attributes.length - 1)){ //set output text from responses when the last response comes

                                //set endpoints
                                String setoutput = "";
                                for(int i = 0; i < attributes.length; i++){

                                    // The empty-field check reads the input at print time, not at
                                    // the time the requests were built.
                                    if(ip.getText().toString().isEmpty() && attributes[i].equals("ip")){
                                        attributes[i] = "Your ip"; //set ip to sender's public ip when no input is given
                                    }
                                    else if(attributes[i].equals("ip")){
                                        attributes[i] = "public ip";
                                    }

                                    if(attributes[i].equals("country_code")){ //shorten endpoint name in long form
                                        attributes[i] = "country";
                                    }

                                    attributes[i] = attributes[i].toUpperCase(); //capitalize endpoints
                                    // Pads each label to nine characters by cutting a nine-space
                                    // string: "CITY" (4) gets 5 spaces, while "PUBLIC IP" and
                                    // "LANGUAGES" (9) get none, so the colons line up in a
                                    // monospaced view; a label longer than nine would make
                                    // substring throw.
                                    setoutput += attributes[i] + "         ".substring(attributes[i].length()) + ": " + responses[i] + "\n";
                                }

                                output.setText(setoutput);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                            else{ // request 0 is triggered from the button, it calls 1, 1 calls 2, ... etc.
                                // The pre-increment moves seq first, so the reply to request 0
                                // queues request 1.
                                queue.add(stringrequest[++seq]);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A failed request queues nothing further, so the chain stops at the
                            // first error and the output shows only the error text.
                            progressBar.setVisibility(View.INVISIBLE);
                            // An HTTP error status comes with no message, so the error's own
                            // text is used: for a 404, "com.android.volley.ClientError".
                            if(error != null) {

                                // Offline is detected by matching this text in the error.
                                if (error.toString().contains("Unable to resolve host")){
                                    output.setText("No Internet Connection");
                                }
                                else if(error.networkResponse != null && error.networkResponse.statusCode == 429){
                                    output.setText("Requests flood, please try again after 30s.");
                                }
                                else{
                                    output.setText(error.toString() + (error.networkResponse != null ? " / Error code: " + error.networkResponse.statusCode : ""));
                                }
                            }
                            else{
                                output.setText("Error");
                            }
                        }
                    });

                }
                // Only the first request is queued here; the rest are queued one by one from the
                // success handlers.
                queue.add(stringrequest[0]);

                // show runs right after queuing, while the requests are still in flight. Clearing
                // the field afterwards keeps the same ad from being shown twice, and a new one is
                // requested at once.
                if(mInterstitialAd != null && counter % 3 == 0){
                    mInterstitialAd.show(geolocation.this);
                    mInterstitialAd = null;
                    InterstitialAd();
                }
                counter++;
            }
        });

        // Starts loading the first ad when the screen opens, so one may be ready by the first tap.
        InterstitialAd();
        // On versions before API 23 the button label is replaced with the ❯ glyph.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            find.setText("❯");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activityback_enter, R.anim.activityback_exit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads so no queued lookups are sent after the screen
        // closes.
        queue.stop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Loads one interstitial asynchronously; the callback only stores or clears mInterstitialAd,
     * and showing it is left to the tap handler.
     */
    public void InterstitialAd(){

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }
                    // Handle the error
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }
}
