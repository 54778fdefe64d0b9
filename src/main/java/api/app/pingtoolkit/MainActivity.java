/*
 * Runs the app's main screen, a live network monitor that pings a chosen server every two seconds
 * and shows latency, stability, packet loss, signal strength, connection type and local and public
 * IP addresses. A single Runnable, process, drives everything: it runs on the main-thread handler,
 * starts each ping on a one-thread executor and reposts itself, while onResume and onPause start
 * and stop that loop. Counters i and loss and the record list are shared across passes to derive
 * the packet loss and stability labels. The activity also starts or restarts a ping notification
 * service, whose class and start method depend on the Android version, according to a stored
 * "service" flag, and swaps its four buttons between a main menu and a tools menu.
 */
package api.app.pingtoolkit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * True while the four buttons show the tools menu; each button's click handler and
     * onBackPressed branch on it.
     */
    boolean toolsmenu = false;
    /**
     * Counts loop passes that reached the ping step, starting at 1; it divides loss for the packet
     * loss figure and gates the stability check every tenth pass.
     */
    int i = 1;
    /**
     * Number of passes whose ping result was -1, kept as a double so the packet loss division is
     * done in floating point.
     */
    double loss = 0;
    /**
     * Latest ping result in whole ms, written by the executor thread and read on the main thread,
     * hence volatile; -2 means no ping has finished yet, -1 a lost packet, 0 an unreadable or
     * failed ping.
     */
    volatile long value = -2;
    TextView ping, ms, stability, packetloss, signal, ip, globalip, type, server, editservertext;
    FloatingActionButton closemenu;
    /**
     * Successful round-trip times collected since the last stability check; cleared every tenth
     * pass.
     */
    ArrayList<Long> record = new ArrayList<Long>(10);
    Handler handler;
    /**
     * A single thread, so pings run one at a time in submission order and never on the main
     * thread.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * The self-reposting monitor loop built at the end of onCreate; removeCallbacks(process) is
     * how every caller stops or resets it.
     */
    Runnable process;
    Button dns, games, tools, about;
    ConnectivityManager cm;
    TelephonyManager telephonyManager;
    /**
     * mobileDataType is the label for the cellular generation, filled either by the display info
     * listener or by getMobileDataType; serverip is the host being pinged.
     */
    String mobileDataType, serverip;
    /**
     * Connection type label seen at the last IP detection; a mismatch with the type view triggers
     * a new detection.
     */
    String connection = "-";
    /**
     * Per-pass flag: false when there is no active network or the ping returned 0, which skips the
     * statistics for that pass.
     */
    boolean connected;
    /**
     * Mirrors the stored "service" preference and decides whether the lifecycle methods touch the
     * notification service.
     */
    boolean service;
    ImageButton editserver;
    /**
     * Intent for the notification service; it is only created when service is on, or later by the
     * checkbox listener.
     */
    Intent PingNotifService;
    SharedPreferences settings;
    CheckBox pingmonitorservice;
    PermissionFragment permissionFragment;
    /**
     * Kept so onDestroy can unregister it; stays null below Android R or when the phone state
     * permission is missing.
     */
    PhoneStateListener displayInfoListener;
    RequestQueue queue;

    /**
     * Wires up the views and handlers, starts the notification service when enabled, and builds
     * the monitor loop; the loop itself is first posted from onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        // The completion callback is empty, so the banner load below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Updates the launch counter and may show the rating prompt on this launch.
        RateDialog();
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults to true, so on a fresh install the notification service is enabled.
        service = settings.getBoolean("service", true);
        // On Oreo and above a running instance is stopped first and then restarted in the
        // foreground with "active" set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && service) {
            PingNotifService = new Intent(getApplicationContext(), PingNotif.class);
            stopService(PingNotifService);
            PingNotifService.putExtra("active", true);
            startForegroundService(PingNotifService);
        } else if (service) {
            // Below Oreo the intent is only prepared here; onResume and onStop do the actual
            // start.
            PingNotifService = new Intent(getApplicationContext(), PingNotifbelowOreo.class);
        }
        ImageView effect = findViewById(R.id.effect);
        ImageView effect2 = findViewById(R.id.effect2);

        ping = findViewById(R.id.ping);
        ms = findViewById(R.id.ms);
        type = findViewById(R.id.type);
        ip = findViewById(R.id.ip);
        globalip = findViewById(R.id.globalip);
        server = findViewById(R.id.server);
        signal = findViewById(R.id.signal);
        stability = findViewById(R.id.stability);
        packetloss = findViewById(R.id.packetloss);
        editserver = findViewById(R.id.editserver);
        editservertext = findViewById(R.id.editservertext);
        pingmonitorservice = findViewById(R.id.pingmonitorservice);


        dns = findViewById(R.id.dnsbutton);
        games = findViewById(R.id.gamesbutton);
        tools = findViewById(R.id.advancedbutton);
        about = findViewById(R.id.aboutbutton);
        closemenu = findViewById(R.id.floatingActionButton);
        closemenu.setVisibility(View.GONE);
        // Keeps the display on while this screen is visible so the live readings stay on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Shows the permission prompt only while the stored RequestPermission flag is still true
        // and READ_PHONE_STATE is not granted; onRequestPermissionsResult clears the flag once
        // granted.
        if (settings.getBoolean("RequestPermission", true))
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionFragment = new PermissionFragment();
                permissionFragment.setCancelable(true);
                permissionFragment.show(getSupportFragmentManager(), permissionFragment.getTag());
            }
        // On Android R and above the mobile data type comes from a display info listener; older
        // versions poll it inside the loop instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            MobileDataTypeListner(((TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE)));
        // Below Marshmallow the buttons get centered text and a larger font, since the foreground
        // icons set in the tools menu handlers are only applied on Marshmallow and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            dns.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            dns.setGravity(Gravity.CENTER_VERTICAL);
            dns.setPadding(10, 0, 10, 0);
            dns.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            games.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            games.setGravity(Gravity.CENTER_VERTICAL);
            games.setPadding(10, 0, 10, 0);
            games.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            tools.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            tools.setGravity(Gravity.CENTER_VERTICAL);
            tools.setPadding(10, 0, 10, 0);
            tools.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            about.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            about.setGravity(Gravity.CENTER_VERTICAL);
            about.setPadding(10, 0, 10, 0);
            about.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        }
        // Opens a dialog to enter a custom server; the edit text next to the icon forwards its
        // clicks here, and so does an intent with the "change" action.
        editserver.setOnClickListener(view -> {
            View dialogLayout = getLayoutInflater().inflate(R.layout.serverdialog, null);
            Button cancel = dialogLayout.findViewById(R.id.dialog_cancel);
            Button apply = dialogLayout.findViewById(R.id.dialog_apply);
            EditText customserver = dialogLayout.findViewById(R.id.customserver);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog);
            builder.setView(dialogLayout).setCancelable(true).create();

            AlertDialog dialog = builder.show();
            // Sizes the dialog to 90% of the screen width, for example 1080 px gives 972 px, while
            // keeping its own height.
            int width = (Resources.getSystem().getDisplayMetrics().widthPixels * 90) / 100;
            dialog.getWindow().setLayout(width, dialog.getWindow().getAttributes().height);
            customserver.requestFocus();
            // Applying restarts the loop and saves the server under "server"; an empty entry keeps
            // the current serverip, so the same value is shown and stored again.
            apply.setOnClickListener(view2 -> {
                // Removing pending callbacks before posting keeps a single loop running instead of
                // adding a second chain of reposts.
                handler.removeCallbacks(process);
                handler.post(process);
                if (customserver.getText().length() > 0)
                    serverip = customserver.getText().toString();
                server.setText(serverip);
                dialog.dismiss();
                settings.edit().putString("server", serverip).apply();
            });
            cancel.setOnClickListener(view1 -> dialog.dismiss());
        });
        editservertext.setOnClickListener(view -> {
            editserver.performClick();

        });
        // Each menu button opens a different screen depending on toolsmenu; here it is DNS lookup
        // in the tools menu or the DNS server list in the main menu.
        dns.setOnClickListener(view -> {
            if (toolsmenu)
                startActivity(new Intent(MainActivity.this, dnslookup.class));

            else
                startActivity(new Intent(MainActivity.this, servers.class).putExtra("title", "DNS Servers").putExtra("icon", R.drawable.dns));
        });
        games.setOnClickListener(view -> {
            if (toolsmenu)
                startActivity(new Intent(MainActivity.this, geolocation.class));
            else
                startActivity(new Intent(MainActivity.this, api.app.pingtoolkit.games.class));
        });
        // Outside the tools menu this button switches the menu in place instead of starting an
        // activity: it shows the close button, relabels all four buttons and sets toolsmenu.
        tools.setOnClickListener(view -> {
            if (toolsmenu)
                startActivity(new Intent(MainActivity.this, advanced.class));
            else {
                closemenu.setVisibility(View.VISIBLE);

                closemenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_switch_in));
                dns.setText("DNS Lookup");
                games.setText("GeoLocation");
                tools.setText("Terminal");
                about.setText("Speed Test");
                // View.setForeground exists only from Marshmallow on, so older devices keep just
                // the text labels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dns.setForeground(getResources().getDrawable(R.drawable.lookup));
                    games.setForeground(getResources().getDrawable(R.drawable.geo));
                    tools.setForeground(getResources().getDrawable(R.drawable.terminal));
                    about.setForeground(getResources().getDrawable(R.drawable.speedtest));
                }
                toolsmenu = true;
            }
        });
        // Restores the main menu labels and icons; onBackPressed also calls this through
        // performClick.
        closemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolsmenu = false;
                closemenu.setVisibility(View.GONE);
                closemenu.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_switch_out));

                dns.setText("DNS Servers");
                games.setText("Games Servers");
                tools.setText("Tools+");
                about.setText("About");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    dns.setForeground(getResources().getDrawable(R.drawable.dns));
                    games.setForeground(getResources().getDrawable(R.drawable.games));
                    tools.setForeground(getResources().getDrawable(R.drawable.tools));
                    about.setForeground(getResources().getDrawable(R.drawable.about));
                }
            }
        });
        // Opens the speed test in the tools menu or the about screen in the main menu.
        about.setOnClickListener(view -> {
            if (toolsmenu)
                startActivity(new Intent(MainActivity.this, speedtest.class));
            else
                startActivity(new Intent(MainActivity.this, api.app.pingtoolkit.about.class));
        });
        // An intent with the "change" action opens the server dialog straight away.
        String action = getIntent().getAction();
        if (action != null)
            if (action.equals("change")) {
                editserver.performClick();
            }
        // The checkbox is set before its listener is attached, so this initial state does not
        // start or stop the service.
        pingmonitorservice.setChecked(service);
        pingmonitorservice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Decides from the previous value of service rather than from b: a running service
                // is stopped, otherwise a new one is started with "active" true using the
                // version-appropriate class and start method.
                if (service) {
                    stopService(PingNotifService);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        PingNotifService = new Intent(getApplicationContext(), PingNotif.class);
                        PingNotifService.putExtra("active", true);
                        startForegroundService(PingNotifService);
                    } else {
                        PingNotifService = new Intent(getApplicationContext(), PingNotifbelowOreo.class);
                        PingNotifService.putExtra("active", true);
                        startService(PingNotifService);
                    }

                }
                // Only now is the new state stored, both in the field and in the "service"
                // preference.
                service = b;
                settings.edit().putBoolean("service", b).apply();
            }
        });
        serverip = settings.getString("server", "8.8.8.8");
        server.setText(serverip);
        // Handler bound to the main looper so the loop can update views directly.
        handler = new Handler(Looper.getMainLooper());
        queue = Volley.newRequestQueue(getApplicationContext());
        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE));
        // One pass of the monitor: reads network state, refreshes IPs when the type label changed,
        // updates the signal reading, starts a ping, shows the latest stored result with colors
        // and statistics, then reposts itself after 2000 ms.
        process = new Runnable() {
            @Override
            public void run() {
                // Resets to the smaller font and hides the "ms" unit; only a successful ping
                // switches back to the large number with the unit.
                ping.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
                ms.setVisibility(View.INVISIBLE);
                connected = true;
                // With no active connected network the else branch clears every reading and stops
                // the background animations.
                if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
                    // IP detection runs only when the type view's label differs from the label
                    // saved at the last detection, so a change of network type triggers it on the
                    // next pass.
                    if (!connection.equals(type.getText().toString())) {
                        ip.setText("Detecting");
                        globalip.setText("Detecting");
                        try {
                            // Each non-loopback address overwrites the previous one, so the last
                            // address found across all interfaces is the one shown.
                            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                                    if (!addr.isLoopbackAddress())
                                        ip.setText(addr.getHostAddress());
                                }
                            }
                        } catch (Exception e) {
                            ip.setText("unknown");
                        }
                        // Fetches the public IP through Volley on its own threads; the response
                        // ends with a newline, which the substring below drops.
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, "https://checkip.amazonaws.com/", new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                globalip.setText(response.substring(0, response.length() - 1));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                globalip.setText("unknown");
                            }
                        });
                        queue.add(stringRequest);
                        // Records the current label so the next passes skip detection until the
                        // type view shows something else.
                        connection = type.getText().toString();
                    }
                    if (cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                        // Below Android R the mobile type is polled on every pass; from R on the
                        // listener keeps mobileDataType up to date.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                            getMobileDataType(telephonyManager);
                        type.setText(mobileDataType);
                        // Cell signal level needs Android P; level 3 or more is High, 2 Normal,
                        // anything lower Weak, and a null signal strength leaves the text as it
                        // was.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (telephonyManager.getSignalStrength() != null) {
                                int level = telephonyManager.getSignalStrength().getLevel();
                                if (level >= 3) {
                                    signal.setText("High");
                                    signal.setTextColor(getResources().getColor(R.color.good));
                                } else if (level == 2) {
                                    signal.setText("Normal");
                                    signal.setTextColor(getResources().getColor(R.color.acceptable));
                                } else {
                                    signal.setText("Weak");
                                    signal.setTextColor(getResources().getColor(R.color.bad));
                                }
                            }
                        } else {
                            signal.setText("Not Supported");
                            signal.setTextColor(getResources().getColor(R.color.lost2));
                        }
                    } else {
                        // Any non-mobile network takes this branch and is labelled by its type
                        // name, while the signal comes from the Wi-Fi RSSI.
                        type.setText(cm.getActiveNetworkInfo().getTypeName());
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        int dbm = wifi.getConnectionInfo().getRssi();
                        signal.setText(String.valueOf(dbm));
                        // Thresholds are on the positive value of the dBm reading: -55 gives 55
                        // which is below 60 so High, -70 gives Normal, -80 gives Weak.
                        if (-dbm < 60) {
                            signal.setText("High " + dbm + "dBm");
                            signal.setTextColor(getResources().getColor(R.color.good));
                        } else if (-dbm < 75) {
                            signal.setText("Normal " + dbm + "dBm");
                            signal.setTextColor(getResources().getColor(R.color.acceptable));
                        } else {
                            signal.setText("Weak " + dbm + "dBm");
                            signal.setTextColor(getResources().getColor(R.color.bad));
                        }
                    }
                } else {
                    getWindow().setStatusBarColor(getResources().getColor(R.color.lost));
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.lost));
                    ping.setTextColor(getResources().getColor(R.color.lost2));
                    ping.setText("Disconnected");
                    type.setText("-");
                    ip.setText("-");
                    globalip.setText("-");
                    stability.setText("-");
                    packetloss.setText("-");
                    signal.setText("-");
                    // Skips the ping and statistics for this pass; the loop still reposts itself
                    // at the end.
                    connected = false;
                    effect.clearAnimation();
                    effect2.clearAnimation();
                }
                if (connected) {
                    // The ping runs in the background, so the value read right after this is
                    // whatever the last finished ping stored, usually the previous pass's result.
                    executorService.execute(() -> value = Math.round(ping(serverip)));
                    String pingvalue = String.valueOf(value);
                    // A lost packet counts toward loss; when the label already says so, a zoom
                    // animation is played instead of setting the same text again.
                    if (value == -1) {
                        if (ping.getText().equals("Packet Lost"))
                            ping.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomin_out));
                        else
                            ping.setText("Packet Lost");
                        loss++;
                    } else if (value == 0) {
                        // A result of 0 also marks the pass as not connected and resets stability
                        // and packet loss to "-".
                        if (ping.getText().equals("No Response"))
                            ping.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoomin_out));
                        else
                            ping.setText("No Response");
                        stability.setText("-");
                        packetloss.setText("-");
                        connected = false;

                    } else if (value == -2) {
                        // -2 is the starting value, shown until the first ping completes.
                        ping.setText("Connecting");
                        stability.setText("Analysing");
                        packetloss.setText("Analysing");
                    } else {
                        // Only positive results reach here and only these are added to record for
                        // the stability check.
                        ping.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
                        ping.setText(pingvalue);
                        ms.setVisibility(View.VISIBLE);
                        record.add(value);
                    }
                    // Colors by result: lost or failed is the lost color, up to 100 ms good, 101
                    // to 150 acceptable, above 150 bad; -2 falls through to good.
                    if (value == -1 || value == 0) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.lost));
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.lost));
                        ping.setTextColor(getResources().getColor(R.color.lost2));
                    } else if (value > 100 && value <= 150) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.acceptable));
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.acceptable));
                        ping.setTextColor(getResources().getColor(R.color.acceptable));
                    } else if (value > 150) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.bad));
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.bad));
                        ping.setTextColor(getResources().getColor(R.color.bad));
                    } else {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.good));
                        getWindow().setNavigationBarColor(getResources().getColor(R.color.good));
                        ping.setTextColor(getResources().getColor(R.color.good));
                    }
                    // Keeps the unit label in the same color as the number.
                    ms.setTextColor(ping.getCurrentTextColor());
                    // Replaces the "-" placeholder with a grey "Analysing" until the first
                    // tenth-pass check sets a real label.
                    if (stability.getText().equals("-")) {
                        stability.setText("Analysing");
                        stability.setTextColor(Color.parseColor("#AAAAAA"));
                    }
                    // A 0 result skips the statistics, so failed reads affect neither stability
                    // nor packet loss.
                    if (value != 0) {
                        // Every tenth pass counts recorded pings more than 30 ms above the
                        // minimum: records 20, 25, 60 and 70 give a minimum of 20 and two spikes,
                        // which is "Almost-Stable".
                        if (i % 10 == 0) {
                            // With an empty record the minimum stays 0, no spikes are counted and
                            // the label becomes "Stable".
                            long minimum = 0;
                            if (!record.isEmpty()) minimum = Collections.min(record);
                            int itr = 0;
                            for (int j = 0; j < record.size(); j++) {
                                if (record.get(j) - minimum > 30) {
                                    itr++;
                                }
                            }
                            if (itr <= 1) {
                                stability.setText("Stable");
                                stability.setTextColor(getResources().getColor(R.color.good));
                            } else if (itr <= 3) {
                                stability.setText("Almost-Stable");
                                stability.setTextColor(getResources().getColor(R.color.good));
                            } else if (itr <= 5) {
                                stability.setText("Spiking");
                                stability.setTextColor(getResources().getColor(R.color.acceptable));
                            } else {
                                stability.setText("unStable");
                                stability.setTextColor(getResources().getColor(R.color.bad));
                            }
                            // Clearing makes each check cover only the pings recorded since the
                            // previous check.
                            record.clear();
                        }
                        // Gives the loss percentage to one decimal: loss 1 and i 3 gives 10/3 =
                        // 3.333, times 100 is 333.3, rounded to 333, divided by 10 is 33.3%.
                        double p = Math.round(((loss * 10) / i) * 100) / 10.0;
                        packetloss.setText(p + "%");
                        // Below 1% the number is replaced by "No Loss"; up to 4% is good, up to 8%
                        // acceptable, above that bad.
                        if (p < 1) {
                            packetloss.setTextColor(getResources().getColor(R.color.good));
                            packetloss.setText("No Loss");
                        } else if (p <= 4) {
                            packetloss.setTextColor(getResources().getColor(R.color.good));
                        } else if (p <= 8) {
                            packetloss.setTextColor(getResources().getColor(R.color.acceptable));
                        } else {
                            packetloss.setTextColor(getResources().getColor(R.color.bad));
                        }
                    }
                    // Restarts both counters before i can overflow; the increment below then makes
                    // i equal to 2.
                    if (i == Integer.MAX_VALUE) {
                        i = 1;
                        loss = 0;
                    }
                    i++;
                    // Starts the rotating background animations only when they are not already
                    // running, for example after a disconnect cleared them.
                    if (effect.getAnimation() == null) {
                        effect.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotatingleft));
                        effect2.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotatingright));
                    }

                }
                // Each pass schedules the next one, so the loop continues until onPause or the
                // apply button removes the callback.
                handler.postDelayed(process, 2000);
            }

        };
    }

    /**
     * Stops the loop while the screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(process);
    }

    @Override
    protected void onResume() {
        // Below Oreo the service is restarted with "active" true whenever the screen comes to the
        // front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (service) {
                stopService(PingNotifService);
                PingNotifService.putExtra("active", true);
                startService(PingNotifService);
            }
        }
        // Posting here starts the loop on first launch and restarts it after every onPause.
        handler.post(process);
        super.onResume();
    }

    /**
     * Below Oreo, leaving the screen restarts the service with "active" false and the current
     * server.
     */
    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (service) {
                stopService(PingNotifService);
                PingNotifService.putExtra("active", false).putExtra("server", serverip);
                startService(PingNotifService);
            }
        }
        super.onStop();
    }

    /**
     * On Oreo and above the foreground service is restarted with "active" false and the current
     * server when the activity is destroyed, then background work and the phone state listener are
     * shut down.
     */
    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (service) {
                stopService(PingNotifService);
                PingNotifService.putExtra("active", false).putExtra("server", serverip);
                startForegroundService(PingNotifService);
            }
        }
        server = null;
        executorService.shutdown();
        queue.stop();
        // The listener is only registered on Android R and above with the permission, so it may be
        // null here.
        if (displayInfoListener != null)
            telephonyManager.listen(displayInfoListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Back first closes the tools menu and only leaves the screen from the main menu.
     */
    @Override
    public void onBackPressed() {
        if (toolsmenu)
            closemenu.performClick();
        else
            super.onBackPressed();
    }

    /**
     * Handles only request code 0; a granted first result dismisses the prompt if it is still
     * visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionFragment != null && permissionFragment.isVisible())
                    permissionFragment.dismiss();
                // Stops onCreate from showing the permission prompt on later launches.
                settings.edit().putBoolean("RequestPermission", false).apply();
            }
        }
    }

    // Returns the round-trip time in ms, -1 when the packet was lost, 0 when the output could not be read
    Double ping(String url) {
        // Runs the system ping once with a one-second deadline and reads the round-trip time out
        // of its output.
        String str;
        StringBuilder output = new StringBuilder();
        try {
            String host = url.trim();
            // An empty host or one starting with "-" returns 0 at once, so the value can never be
            // read by ping as an option.
            if (host.isEmpty() || host.startsWith("-"))
                return 0.0;
            // Arguments are passed as an array, so the host is a single argument and no shell is
            // involved.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-w", "1", "-c", "1", host});
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // Waits for ping to exit before reading; with the one-second deadline this blocks the
            // executor thread for about a second at most.
            process.waitFor();
            // Exit status 1 means ping ran but got no reply, reported as -1; any other exit goes
            // on to parse the output.
            if (process.exitValue() == 1) {
                process.destroy();
                return -1.0;
            }
            while ((str = reader.readLine()) != null) {
                output.append(str).append("\n");
            }
            reader.close();
            // Takes the text between "time=" and the "ms" after it. For example "time=23.4 ms" gives
            // "23.4 ", which parseDouble accepts because it ignores surrounding spaces.
            str = output.substring(output.indexOf("time=") + 5, output.indexOf("ms", output.indexOf("time=")));
        } catch (Exception ignored) {
            return 0.0;
        }
        // A missing "time=" or any exception inside the try has already returned 0 above.
        return Double.parseDouble(str);
    }

    /**
     * Registers a display info listener that keeps mobileDataType current; called only on Android
     * R and above.
     */
    public void MobileDataTypeListner(TelephonyManager t) {
        // Without READ_PHONE_STATE on Android Q and above the label becomes "Not Allowed" and no
        // listener is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                mobileDataType = "Not Allowed";
                return;
            }
        // A SecurityException while registering is swallowed, leaving mobileDataType unchanged and
        // displayInfoListener unset.
        try {
            t.listen(displayInfoListener = new PhoneStateListener() {
                @Override
                public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
                    super.onDisplayInfoChanged(info);
                    // Override types such as 5G take precedence over the base network type; an
                    // override not listed here leaves the previous label in place.
                    if (info.getOverrideNetworkType() != TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE) {
                        switch (info.getOverrideNetworkType()) {
                            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO:
                                mobileDataType = "5Ge/LTE A-Pro";
                                break;
                            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
                                mobileDataType = "5G NR";
                                break;
                            case TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
                                mobileDataType = "5G+";
                                break;
                        }
                    } else {
                        // Maps the base network type to a generation label, using the same table
                        // as getMobileDataType.
                        switch (info.getNetworkType()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS: {
                                mobileDataType = "2G GPRS";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_EDGE: {
                                mobileDataType = "2G EDGE";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_GSM: {
                                mobileDataType = "2G GSM";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_UMTS: {
                                mobileDataType = "3G UMTS";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                                mobileDataType = "3G HSDPA";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                                mobileDataType = "3G HSUPA";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_HSPA: {
                                mobileDataType = "3G HSPA";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_CDMA: {
                                mobileDataType = "3G CDMA";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                                mobileDataType = "3G EVDO";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                                mobileDataType = "3G HSPA+";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                                mobileDataType = "3G SCDMA";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_LTE: {
                                mobileDataType = "4G LTE";
                                break;
                            }
                            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                                mobileDataType = "3G CDMA 2000";
                                break;
                            }
                            // Any unlisted network type, including unknown ones, is shown as
                            // "Mobile Data".
                            default: {
                                mobileDataType = "Mobile Data";
                            }
                        }
                    }
                }
            }, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
        } catch (SecurityException s) {
        }
    }

    /**
     * Polled on each pass below Android R; reads the current network type once and stores its
     * label in mobileDataType.
     */
    public void getMobileDataType(TelephonyManager t) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                mobileDataType = "Not Allowed";
                return;
            }
        // Same table as the listener, with "Mobile Data" as the fallback for unlisted types.
        switch (t.getNetworkType()) {

            case TelephonyManager.NETWORK_TYPE_GPRS: {
                mobileDataType = "2G GPRS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EDGE: {
                mobileDataType = "2G EDGE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_GSM: {
                mobileDataType = "2G GSM";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_UMTS: {
                mobileDataType = "3G UMTS";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSDPA: {
                mobileDataType = "3G HSDPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSUPA: {
                mobileDataType = "3G HSUPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPA: {
                mobileDataType = "3G HSPA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_CDMA: {
                mobileDataType = "3G CDMA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B: {
                mobileDataType = "3G EVDO";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_HSPAP: {
                mobileDataType = "3G HSPA+";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                mobileDataType = "3G SCDMA";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_LTE: {
                mobileDataType = "4G LTE";
                break;
            }
            case TelephonyManager.NETWORK_TYPE_1xRTT: {
                mobileDataType = "3G CDMA 2000";
                break;
            }
            default: {
                mobileDataType = "Mobile Data";
            }
        }
    }

    /**
     * Counts app launches in the "RateDialog" preferences and shows the rating prompt once the
     * count reaches the stored target.
     */
    public void RateDialog() {
        SharedPreferences preferences = getSharedPreferences("RateDialog", MODE_PRIVATE);
        int showRateDialogAt = preferences.getInt("showRateDialogAt", 0),
                appOpenCount = preferences.getInt("appOpenCount", 0);
        boolean rated = preferences.getBoolean("rated", false);
        // A stored "rated" flag turns the counter off completely.
        if (rated) {
            return;
        } else if (showRateDialogAt == 0) {
            // On the first launch the target is set to 3 and the count to 1; the second and third
            // launches raise it to 2 and 3, and the fourth shows the prompt.
            preferences.edit().putInt("showRateDialogAt", 3).putInt("appOpenCount", 1).apply();
        } else if (appOpenCount < showRateDialogAt) {
            // Counts this launch without showing anything.
            preferences.edit().putInt("appOpenCount", appOpenCount + 1).apply();
        } else if (appOpenCount == showRateDialogAt) {
            // The count is not raised here, so the non-cancelable prompt appears on every launch
            // from then on until "rated" is stored.
            RateDialog rateDialog = new RateDialog();
            rateDialog.setCancelable(false);
            rateDialog.show(getSupportFragmentManager(), rateDialog.getTag());
        }

    }
}
