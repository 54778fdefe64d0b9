package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the main screen on wifi at -55 dBm with the given server stored, as a user left it.
    static MainActivity start(String server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server", server).commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.executorService.submit(() -> { }).get();
        return activity;
    }

    // Runs the screen's next two-second ticks, each time waiting for the ping it started.
    static void tick(MainActivity activity, int ticks) throws Exception {
        for (int n = 0; n < ticks; n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity.executorService.submit(() -> { }).get();
        }
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void showsTheLivePingOfTheStoredServer() throws Exception {
        MainActivity activity = start("10.211.0.40");
        assertEquals("DNS Servers", activity.dns.getText().toString());
        assertEquals("Games Servers", activity.games.getText().toString());
        assertEquals("Tools+", activity.tools.getText().toString());
        assertEquals("About", activity.about.getText().toString());
        tick(activity, 2);
        int ping = Integer.parseInt(activity.ping.getText().toString());
        assertTrue("ping " + ping, ping >= 38 && ping < 80);
        assertEquals(color(R.color.good), activity.ping.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.ms.getVisibility());
        assertEquals("10.211.0.40", activity.server.getText().toString());
        assertEquals("High -55dBm", activity.signal.getText().toString());
        tick(activity, 7);
        assertEquals("Stable", activity.stability.getText().toString());
        assertEquals("No Loss", activity.packetloss.getText().toString());
        // The public address comes from the checkip stand-in, on Volley's own threads.
        for (int n = 0; n < 50 && !activity.globalip.getText().toString().equals("127.0.0.1"); n++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("127.0.0.1", activity.globalip.getText().toString());
    }

    @Test
    public void silentHostShowsLostPacketsAndTheirShare() throws Exception {
        MainActivity activity = start("10.211.0.250");
        tick(activity, 1);
        assertEquals("Packet Lost", activity.ping.getText().toString());
        assertEquals(color(R.color.lost2), activity.ping.getCurrentTextColor());
        assertTrue(activity.packetloss.getText().toString(), activity.packetloss.getText().toString().matches("[1-9][0-9]\\.[0-9]%"));
        assertEquals(color(R.color.bad), activity.packetloss.getCurrentTextColor());
    }

    @Test
    public void fastAndSlowRepliesInOneWindowAreNotStable() throws Exception {
        MainActivity activity = start("10.211.0.20");
        // The second ten-tick window holds five replies of about 20 ms and five of about 120 ms.
        for (int n = 0; n < 19; n++) {
            activity.serverip = n % 2 == 0 ? "10.211.0.20" : "10.211.0.120";
            tick(activity, 1);
        }
        String verdict = activity.stability.getText().toString();
        assertTrue(verdict, verdict.equals("Spiking") || verdict.equals("unStable"));
    }

    @Test
    public void noActiveNetworkShowsDisconnected() throws Exception {
        MainActivity activity = start("10.211.0.40");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tick(activity, 1);
        assertEquals("Disconnected", activity.ping.getText().toString());
        assertEquals("-", activity.stability.getText().toString());
    }
}
