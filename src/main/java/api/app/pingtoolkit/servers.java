/*
 * Builds one server list from the title extra, either eight fixed DNS services or a game's
 * regions, and binds it to the list view through an adapter. Each row is queued on a single
 * background executor that pings it and then posts notifyDataSetChanged to the main looper, so
 * readings appear row by row as they arrive. The rows are shared between that thread, which writes
 * their pings, and the adapter, which reads them. A tap hands the row's name, address and current
 * reading to the ping monitor, and leaving the screen shuts the executor down, dropping pings
 * still queued.
 */
package api.app.pingtoolkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Server list of the DNS services or of one game, named by the "title" extra. Every address is
 * pinged once when the list opens, and a tap opens the ping monitor for that row.
 */
public class servers extends AppCompatActivity {

    ListView list;
    BaseAdapter adapter;
    ArrayList<DnsServerItem> dnsservers = new ArrayList<>();
    ArrayList<ServerItem> gameservers = new ArrayList<>();
    // One background thread, so the addresses are pinged one at a time in list order.
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition
                (R.anim.activity_enter,R.anim.activity_exit);
        setContentView(R.layout.activity_servers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title is matched exactly, case and spacing included, so any title other than "DNS
        // Servers" and the named games falls to the default five-region list.
        String title = getIntent().getStringExtra("title");
        getSupportActionBar().setTitle(title);
        list = findViewById(R.id.serverslist);

        if (title.equals("DNS Servers")){

            dnsservers.add(new DnsServerItem("Google", "8.8.8.8", "8.8.4.4"));
            dnsservers.add(new DnsServerItem("Cloudflare", "1.1.1.1", "1.0.0.1"));
            dnsservers.add(new DnsServerItem("Quad9", "9.9.9.9", "149.112.112.112"));
            dnsservers.add(new DnsServerItem("OpenDNS", "208.67.222.222", "208.67.220.220"));
            dnsservers.add(new DnsServerItem("AdGuard", "94.140.14.14", "94.140.15.15"));
            dnsservers.add(new DnsServerItem("CleanBrowsing", "185.228.168.9", "185.228.169.9"));
            dnsservers.add(new DnsServerItem("Comodo Secure", "8.26.56.26", "8.20.247.20"));
            dnsservers.add(new DnsServerItem("Level3", "4.2.2.1", "4.2.2.2"));

            adapter = new dnslistadapter(this, dnsservers);
            for (DnsServerItem item : dnsservers){
                // Primary and secondary are pinged in turn inside one task, so a row refreshes
                // only once both readings are stored.
                executorService.execute(() -> {
                    item.setPing(ping(item.getIp()));
                    item.setsecPing(ping(item.getsecIp()));
                    // Adapter changes must reach the list on the main thread; the post also runs
                    // only after onCreate returns, by which time setAdapter has attached the
                    // adapter.
                    new Handler(Looper.getMainLooper()).post(adapter::notifyDataSetChanged);
                });
            }
            // A DNS row is monitored at its primary address.
            list.setOnItemClickListener((parent, view, position, id) ->
                    monitor(dnsservers.get(position).getName(), dnsservers.get(position).getIp(), dnsservers.get(position).getPing()));
        } else {

            // Titles stacked on one case share that list: ROCKET LEAGUE falls through to the
            // FORTNITE regions and DOTA 2 to the CS:GO ones.
            switch (title){
                case "PUBG":
                    aws("North America", "us-east-1");
                    aws("Europe", "eu-central-1");
                    aws("Korea / Japan", "ap-northeast-2");
                    aws("South East Asia", "ap-southeast-1");
                    aws("South America", "sa-east-1");
                    aws("Oceania", "ap-southeast-2");
                    break;
                case "ROCKET LEAGUE":
                case "FORTNITE":
                    aws("NA East", "us-east-1");
                    aws("NA West", "us-west-2");
                    aws("Europe", "eu-west-1");
                    aws("Asia", "ap-northeast-1");
                    aws("Oceania", "ap-southeast-2");
                    aws("South America", "sa-east-1");
                    break;
                case "LEAGUE OF LEGENDS":
                    // These regions are pinged at fixed IP addresses rather than through aws.
                    gameservers.add(new ServerItem("North America", "104.160.131.3"));
                    gameservers.add(new ServerItem("EU West", "104.160.141.3"));
                    gameservers.add(new ServerItem("EU Nordic & East", "104.160.142.3"));
                    gameservers.add(new ServerItem("Oceania", "104.160.156.1"));
                    gameservers.add(new ServerItem("Latin America North", "104.160.136.3"));
                    break;
                case "VALORANT":
                    aws("North America", "us-west-1");
                    aws("Europe", "eu-central-1");
                    aws("Asia Pacific", "ap-southeast-1");
                    aws("Korea", "ap-northeast-2");
                    aws("Brazil", "sa-east-1");
                    break;
                case "DOTA 2":
                case "CS:GO":
                    aws("US East", "us-east-1");
                    aws("US West", "us-west-1");
                    aws("Europe West", "eu-west-1");
                    aws("Europe East", "eu-central-1");
                    aws("South East Asia", "ap-southeast-1");
                    aws("Australia", "ap-southeast-2");
                    aws("South America", "sa-east-1");
                    break;
                // Any other title, an unknown one included, gets this five-region list; as the
                // last branch it needs no break.
                default:
                    aws("US East", "us-east-1");
                    aws("US West", "us-west-2");
                    aws("Europe", "eu-central-1");
                    aws("Asia", "ap-northeast-1");
                    aws("Oceania", "ap-southeast-2");
            }

            adapter = new listadapter(this, gameservers, true);
            for (ServerItem item : gameservers){
                executorService.execute(() -> {
                    item.setPing(ping(item.getIp()));
                    new Handler(Looper.getMainLooper()).post(adapter::notifyDataSetChanged);
                });
            }
            // The row's ping is read at the moment of the tap, so it is still 0 if its task has
            // not run yet, or 999999 after a lost packet.
            list.setOnItemClickListener((parent, view, position, id) ->
                    monitor(gameservers.get(position).getName(), gameservers.get(position).getIp(), gameservers.get(position).getPing()));
        }
        list.setAdapter(adapter);
    }

    // Opens the ping monitor for one row, under this list's icon and title.
    void monitor(String server, String ip, int ping){
        // The icon arrives as the "icon" extra but is passed on as "logo", with 0 when the caller
        // gave none.
        startActivity(new Intent(getApplicationContext(), pingmonitor.class)
                .putExtra("logo", getIntent().getIntExtra("icon", 0))
                .putExtra("title", getIntent().getStringExtra("title"))
                .putExtra("server", server)
                .putExtra("ip", ip)
                .putExtra("ping", ping));
    }

    // A game region that runs in AWS is pinged at that region's public endpoint.
    void aws(String name, String region){
        // Rows keep the order of the calls, which is also the order they are shown and pinged; for
        // example aws("Europe", "eu-central-1") adds a row that pings
        // dynamodb.eu-central-1.amazonaws.com.
        gameservers.add(new ServerItem(name, "dynamodb." + region + ".amazonaws.com"));
    }

    // Same call and reading as the ping monitor's. A lost packet (-1) is stored as 999999, which
    // the adapters show as "timeout".
    int ping(String ip){
        // The reading is rounded to whole milliseconds, so 23.6 becomes 24 and 23.4 becomes 23.
        int result = (int) Math.round(pingmonitor.ping(ip));
        return result == -1 ? 999999 : result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the ping in progress and discards queued ones, so no more rows
        // are measured once the screen is gone.
        executorService.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back animation is set after super.onBackPressed has finished the activity, the point
        // at which a pending transition takes effect.
        overridePendingTransition
                (R.anim.activityback_enter,R.anim.activityback_exit);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The Up arrow goes through onBackPressed so it finishes the screen with the same back
        // animation; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
