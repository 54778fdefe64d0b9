/*
 * Runs the system ping tool with arguments typed by the user and streams its output, one line at a
 * time, into the read-only monitor view. The run button toggles between the two states: it starts
 * a run through terminal(), and it ends one through stopTerminal(). The worker executes a process
 * on a single background thread, reads its output, adds a "packet lost" line for each skipped
 * sequence number, and posts every line to the main looper. The processflag and runs fields are
 * shared between the UI thread and the worker, and they decide whether a run may keep reading or
 * may end itself. The generator panel builds the argument string from its fields, and an
 * interstitial ad is shown on every fourth stop.
 */
package api.app.pingtoolkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class advanced extends AppCompatActivity {



    /**
     * Only one thread runs the ping tasks, so a new run is queued until the previous task's read
     * loop has exited.
     */
    ExecutorService terminalThread = Executors.newSingleThreadExecutor();
    EditText monitor,command,ip_url,numofpackets,packetsize,timeinterval,timeout,timetolive;
    CheckBox summaryonly,timestamp;
    ConstraintLayout generator;
    Button run,generate,generateandrun,clear,generatorshow,increasefont,decreasefont;
    /**
     * The process, reader and last line read are written by the worker and cleared or closed by
     * stopTerminal() on the main thread.
     */
    Process p;
    BufferedReader reader;
    String line;
    volatile Boolean processflag = false;
    // Counts the runs, so the end of a run that was stopped can't stop a later one.
    volatile int runs;
    InterstitialAd mInterstitialAd = null ;
    /**
     * Starts at 4 so that the first stop already satisfies counter % 4 == 0. After that the ad is
     * due on the stops where counter is 8, 12 and so on.
     */
    int counter = 4;
    InputStreamReader streamReader ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        overridePendingTransition
                (R.anim.activity_enter,R.anim.activity_exit);

        setContentView(R.layout.activity_advanced);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ping Toolkit  〉 Terminal");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        monitor = findViewById(R.id.consolemonitor);
        command = findViewById(R.id.consolecommand);
        run = findViewById(R.id.run);
        clear = findViewById(R.id.consoleclear);
        generatorshow = findViewById(R.id.generatorbutton);
        generator = findViewById(R.id.generator);

        command.requestFocus();



        monitor.setShowSoftInputOnFocus(false);
        monitor.setFocusable(false);
        monitor.setTextIsSelectable(false);

        ip_url = findViewById(R.id.console_ipurl);
        numofpackets = findViewById(R.id.console_numofpackets);
        packetsize = findViewById(R.id.console_packetsize);
        timeinterval = findViewById(R.id.console_timeinterval);
        timeout = findViewById(R.id.console_timeout);
        timetolive = findViewById(R.id.console_timetolive);
        summaryonly = findViewById(R.id.console_summaryonly);
        timestamp = findViewById(R.id.console_timestamp);
        generate = findViewById(R.id.consolegenerate);
        generateandrun = findViewById(R.id.consolegenerateandrun);
        increasefont = findViewById(R.id.consolefontincrease);
        decreasefont = findViewById(R.id.consolefontdecrease);

        generator.setVisibility(View.GONE);

        monitor.append("Terminal is ready. Write command or use CMD Generator to start.\n\n");

        run.setOnClickListener((View view)->{

            String pingcommand = command.getText().toString();

            // terminal() adds "ping " itself, so any "ping " the user typed is stripped. For
            // example "ping -c 3 host" becomes "-c 3 host". The field is rewritten to match.
            if(pingcommand.contains("ping ")){

                pingcommand = pingcommand.replace("ping ","");
                command.setText(pingcommand);
            }

            ConnectivityManager connMgr = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an active connected network nothing is started, and the toggle is left
            // unchanged.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {

                // While idle a click starts a run; while a run is active the same click stops it.
                if (!processflag){

                    // Set before the worker starts, which reads it to keep reading output.
                    processflag=true;
                    terminal("ping "+pingcommand);
                    // The button shows ✕ as a stop control while running, and stopTerminal() puts
                    // ❯ back.
                    run.setText("✕");

                }else{
                    monitor.append("process stopped by user\n\n");
                    stopTerminal();
                }

            }else{
                monitor.append("No Internet Connection\n\n");
            }


        });

        clear.setOnClickListener((View view)->{

            monitor.setText("");
        });

        generatorshow.setOnClickListener((View view)->{

            if(generator.getVisibility()==View.GONE){
                generator.setVisibility(View.VISIBLE);
                generator.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_down));
                generatorshow.setText("close Generator");
            }else{
                generator.setVisibility(View.GONE);
                generator.startAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_up));
                generatorshow.setText("Cmd Generator");
            }


        });

        generate.setOnClickListener((View view)->{

            // Each non-empty field adds its flag and value followed by a space. For example,
            // packets 5, size 64 and target host give "-c 5 -s 64 host". Summary only adds -q;
            // when no count is present it adds "-c 1 -q" instead, so the summary comes after a
            // single packet.
            String command="";
            command=command.concat((numofpackets.getText().toString().isEmpty())?"":"-c "+ numofpackets.getText()+" ");
            command=command.concat((packetsize.getText().toString().isEmpty())?"":"-s "+ packetsize.getText()+" ");
            command=command.concat((timeinterval.getText().toString().isEmpty())?"":"-i "+ timeinterval.getText()+" ");
            command=command.concat((timeout.getText().toString().isEmpty())?"":"-w "+ timeout.getText()+" ");
            command=command.concat((timetolive.getText().toString().isEmpty())?"":"-t "+ timetolive.getText()+" ");
            if(command.contains("-c")){
                command=command.concat((!summaryonly.isChecked())?"":"-q ");
            }else {
                command=command.concat((!summaryonly.isChecked())?"":"-c 1 -q ");
            }
            command=command.concat((!timestamp.isChecked())?"":"-D ");
            // The target goes last, after all the options.
            command=command.concat((!ip_url.getText().toString().isEmpty())?ip_url.getText().toString():"");

            // The local variable shadows the field, so this.command is needed to reach the input
            // box.
            this.command.setText(command);
        });

        generateandrun.setOnClickListener((View view)->{

            // The order matters: generate fills the command box, run reads it and starts the run,
            // and the generator panel is then toggled.
            generate.performClick();
            run.performClick();
            generatorshow.performClick();
        });

        increasefont.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // getTextSize() returns pixels, so the new size is set in pixels too; each click
                // adds 5 px.
                monitor.setTextSize(TypedValue.COMPLEX_UNIT_PX,monitor.getTextSize()+5);
            }
        });
        decreasefont.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Each click takes 5 px off the monitor text size.
                monitor.setTextSize(TypedValue.COMPLEX_UNIT_PX,monitor.getTextSize()-5);
            }
        });



        InterstitialAd();

        // Below API 23 the font buttons are relabelled with plain + and - characters.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){

            increasefont.setText("+");
            decreasefont.setText("-");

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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends any running process, then shutdownNow() interrupts the worker, for example while it
        // is sleeping between reads.
        stopTerminal();
        terminalThread.shutdownNow();
    }

    /**
     * Destroys the process and closes its reader, which ends the worker's blocking readLine() with
     * null or an exception. It touches the run button, so it must run on the main thread. Clearing
     * processflag lets a later click start a new run.
     */
    void stopTerminal(){

        try {
            if(p!=null) {
                p.destroy();
            }
            if(reader!=null) reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        run.setText("❯");
        processflag = false;
        line=null;

        // The isDestroyed() check is needed because onDestroy() also calls this method. A shown ad
        // is used up, so another one is requested at once.
        if (mInterstitialAd != null && counter % 4 == 0 && !isDestroyed()) {
            mInterstitialAd.show(this);
            mInterstitialAd=null;
            InterstitialAd();
        }
        counter++;
    }


    void terminal(String commandstr){

        // Each call takes a new run number. The task compares its own number with the shared
        // counter, so a stale task can tell that a later run has replaced it.
        final int run = ++runs;
        terminalThread.execute(()->{

            // A run stopped or replaced before its turn came starts no process.
            if (!processflag || run != runs) return;

            try {

                // The whole string is split on whitespace into arguments. For example "ping -c 3
                // host" runs /system/bin/ping with the arguments -c, 3 and host.
                p= Runtime.getRuntime().exec("/system/bin/"+commandstr);
                streamReader = new InputStreamReader(p.getInputStream());
                reader = new BufferedReader(streamReader);
                boolean linereceived=false;
                int lastseq=1;

                while (processflag) {
                    // Pauses half a second before each read, which paces how fast lines appear in
                    // the monitor.
                    Thread.sleep(500);
                    line = reader.readLine();
                    // A null line means the process output has ended, so the loop stops.
                    if (line == null) {
                        break;
                    }
                    if (line.contains("_seq")){

                        // report every skipped sequence number as a lost packet
                        int seq = Integer.parseInt(line.substring(line.indexOf("seq=")+4).split(" ")[0]);
                        if (seq>lastseq){

                            String packetlost="";
                            for (int i=0;i<seq-lastseq;i++){
                                packetlost=packetlost+"packet lost"+"\n\n";

                            }

                            line = packetlost+line;

                        }
                        lastseq = seq+1;

                    }

                    // Views may only be changed on the main thread, so each line is posted there.
                    new Handler(Looper.getMainLooper()).post(() -> monitor.append(line+"\n\n"));
                    linereceived=true;

                }
                p.waitFor();

                // If the process printed nothing at all before ending, the destination is reported
                // as unreachable.
                if (!linereceived){

                    new Handler(Looper.getMainLooper()).post(() -> monitor.append("Can't Reach Destination"+"\n\n"));
                }
            } catch (Exception e) {
                // Any failure while starting or reading the process is only logged; the end-of-run
                // post below still happens.
                e.printStackTrace();
            }
            // Posted to the main looper because stopTerminal() updates views. A run the user
            // stopped has had it already, and a later run is not this one's to stop.
            new Handler(Looper.getMainLooper()).post(() -> { if (processflag && run == runs) stopTerminal(); });
        });
    }

    /**
     * Loads an ad without blocking. mInterstitialAd stays null until the callback fills it, so
     * stopTerminal() shows an ad only once loading has succeeded.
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
