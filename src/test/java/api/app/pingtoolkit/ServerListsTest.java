/*
 * Drives the server-list screens and the ping monitor under Robolectric, checking what their rows
 * show and what a tap hands on. A list is reached either by clicking a games-grid tile and reading
 * the intent it starts, or by building that intent by hand. open then waits for the list's queued
 * work and idles the main looper, so the rows already carry their ping results. The monitor tests
 * build pingmonitor with the same extras a row sends, then advance it with tick, which sleeps in
 * real time so each background ping can finish before the next two-second post runs.
 */
package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {

    /**
     * Reads the text of a TextView inside a row or tile; a ClassCastException here means the id
     * does not name a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Opens the list that the games grid or the main screen would open, and waits for its pings.
    static servers open(Intent intent) throws Exception {
        servers list = Robolectric.buildActivity(servers.class, intent).setup().get();
        // An empty task submitted to the list's executor completes only after the tasks queued
        // before it when the executor runs one task at a time, so get() works as a barrier that
        // blocks until the pings are done.
        list.executorService.submit(() -> { }).get();
        // The ping results are posted to the main thread, so the looper must be idled after the
        // barrier before the rows show them.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void gameTileOpensItsServerListAndARowItsMonitor() throws Exception {
        games grid = Robolectric.buildActivity(games.class).setup().get();
        GridView tiles = grid.findViewById(R.id.gamesgrid);
        // The grid has fourteen tiles, and position 2 is the one followed through the rest of this
        // test.
        assertEquals(14, tiles.getAdapter().getCount());
        View tile = tiles.getAdapter().getView(2, null, tiles);
        assertEquals("LEAGUE OF LEGENDS", text(tile, R.id.gridtitle));
        // The shadow's created-from id tells which drawable resource the tile's icon was loaded
        // from.
        assertEquals(R.drawable.lol, shadowOf(((ImageView) tile.findViewById(R.id.gridicon)).getDrawable()).getCreatedFromResId());
        // Clicking with position 2 and id 2 stands for a user tapping that tile.
        tiles.performItemClick(tile, 2, 2);
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(servers.class.getName(), intent.getComponent().getClassName());

        servers list = open(intent);
        assertEquals("LEAGUE OF LEGENDS", list.getSupportActionBar().getTitle());
        ListView rows = list.findViewById(R.id.serverslist);
        assertTrue(rows.getAdapter().getCount() > 2);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("North America", text(row, R.id.listservername));
        assertEquals("104.160.131.3", text(row, R.id.listserverip));
        // The ping stand-in answers no outside address.
        assertEquals("timeout", text(row, R.id.listping));
        rows.performItemClick(row, 0, 0);
        Intent monitor = shadowOf(list).getNextStartedActivity();
        assertEquals(pingmonitor.class.getName(), monitor.getComponent().getClassName());
        assertEquals(R.drawable.lol, monitor.getIntExtra("logo", 0));
        assertEquals("LEAGUE OF LEGENDS", monitor.getStringExtra("title"));
        assertEquals("North America", monitor.getStringExtra("server"));
        assertEquals("104.160.131.3", monitor.getStringExtra("ip"));
        // The row's ping is passed on as 999999, the value that rowsShowTheirCodesAndColourBands
        // shows as 'timeout'.
        assertEquals(999999, monitor.getIntExtra("ping", 0));
    }

    @Test
    public void dnsListPingsBothAddressesOfEachService() throws Exception {
        // With no games tile in between, the intent carries the title and icon extras directly,
        // and the rows then use the layout with a primary and a secondary address.
        servers list = open(new Intent().putExtra("title", "DNS Servers").putExtra("icon", R.drawable.dns));
        assertEquals("DNS Servers", list.getSupportActionBar().getTitle());
        ListView rows = list.findViewById(R.id.serverslist);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Google", text(row, R.id.dnsname));
        assertEquals("8.8.8.8", text(row, R.id.dnsprimaryip));
        assertEquals("8.8.4.4", text(row, R.id.dnssecondaryip));
        assertEquals("timeout", text(row, R.id.dnsprimaryping));
        assertEquals("timeout", text(row, R.id.dnssecondaryping));
        // A click passes on only the service name and its primary address.
        rows.performItemClick(row, 0, 0);
        Intent monitor = shadowOf(list).getNextStartedActivity();
        assertEquals("Google", monitor.getStringExtra("server"));
        assertEquals("8.8.8.8", monitor.getStringExtra("ip"));
    }

    static int color(int id) {
        // Resolves a colour resource to its ARGB value so it can be compared with
        // getCurrentTextColor.
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void rowsShowTheirCodesAndColourBands() {
        // The games activity serves only as the Context for both adapters.
        games activity = Robolectric.buildActivity(games.class).setup().get();
        ArrayList<ServerItem> items = new ArrayList<>();
        // The pings sit on the band edges: 0 shows '-', 999999 shows 'timeout', 100 is still good,
        // 101 turns acceptable and 150 is bad.
        int[] pings = {0, 999999, 100, 101, 150};
        for (int ping : pings) {
            items.add(new ServerItem("server", "10.211.0.1"));
            items.get(items.size() - 1).setPing(ping);
        }
        // With false as the third argument, every row's address view is GONE, as the loop below
        // asserts.
        listadapter adapter = new listadapter(activity, items, false);
        String[] shown = {"-", "timeout", "100ms", "101ms", "150ms"};
        int[] colors = {R.color.lost2, R.color.lost2, R.color.good, R.color.acceptable, R.color.bad};
        for (int n = 0; n < pings.length; n++) {
            View row = adapter.getView(n, null, null);
            assertEquals(shown[n], text(row, R.id.listping));
            assertEquals(color(colors[n]), ((TextView) row.findViewById(R.id.listping)).getCurrentTextColor());
            assertEquals(View.GONE, row.findViewById(R.id.listserverip).getVisibility());
        }
        ArrayList<DnsServerItem> dns = new ArrayList<>();
        dns.add(new DnsServerItem("dns", "10.211.0.1", "10.211.0.2"));
        // 149 falls in the acceptable band, like 101 in the single-address rows, and a secondary
        // ping of 0 shows '-' in the lost colour.
        dns.get(0).setPing(149);
        dns.get(0).setsecPing(0);
        View row = new dnslistadapter(activity, dns).getView(0, null, null);
        assertEquals("149ms", text(row, R.id.dnsprimaryping));
        assertEquals(color(R.color.acceptable), ((TextView) row.findViewById(R.id.dnsprimaryping)).getCurrentTextColor());
        assertEquals("-", text(row, R.id.dnssecondaryping));
        assertEquals(color(R.color.lost2), ((TextView) row.findViewById(R.id.dnssecondaryping)).getCurrentTextColor());
    }

    /**
     * Builds the monitor with the extras a list row sends; ping is the value that row had
     * measured.
     */
    static pingmonitor monitor(String ip, int ping) {
        Intent intent = new Intent().putExtra("logo", R.drawable.dns).putExtra("title", "DNS Servers")
                .putExtra("server", "Test host").putExtra("ip", ip).putExtra("ping", ping);
        return Robolectric.buildActivity(pingmonitor.class, intent).setup().get();
    }

    // The monitor's next two-second ticks, each given the real time its ping takes.
    static void tick(int ticks, long millis) throws InterruptedException {
        // Sleeping first lets the monitor's ping finish in real time, and idleFor then runs the
        // main-looper posts due within the next two seconds of shadow time.
        for (int n = 0; n < ticks; n++) {
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }


    @Test
    public void monitorShowsPingMinMaxAndAverage() throws Exception {
        pingmonitor activity = monitor("10.211.0.40", 0);
        assertEquals("Test host", activity.server.getText().toString());
        // Three ticks of 400 ms each give the pings to this host time to answer within the range
        // asserted below.
        tick(3, 400);
        int ping = Integer.parseInt(activity.ping.getText().toString());
        assertTrue("ping " + ping, ping >= 38 && ping < 80);
        assertEquals(color(R.color.good), activity.ping.getCurrentTextColor());
        int min = Integer.parseInt(activity.min.getText().toString());
        int max = Integer.parseInt(activity.max.getText().toString());
        int avg = Integer.parseInt(activity.avg.getText().toString());
        // Over the replies seen, min must not exceed avg and avg must not exceed max.
        assertTrue(min + " " + avg + " " + max, min >= 38 && min <= avg && avg <= max && max < 80);
        assertEquals("0", activity.lost.getText().toString());
        // Opened from a row that timed out: the timeout counts as lost, and the average is the replies'.
        activity = monitor("10.211.0.40", 999999);
        // After one tick the only reply is the whole average, so average equals the current ping;
        // the 999999 it was opened with is not averaged in.
        tick(1, 400);
        assertEquals(activity.ping.getText().toString(), activity.avg.getText().toString());
    }

    @Test
    public void monitorCountsLossOverItsFiftySampleWindow() throws Exception {
        pingmonitor activity = monitor("10.211.0.250", 0);
        // Ticks of 1300 ms let each ping to this host end without a reply before the screen is
        // read.
        tick(3, 1300);
        assertEquals("Timout", activity.ping.getText().toString());
        assertEquals(color(R.color.lost2), activity.ping.getCurrentTextColor());
        // Three timed-out samples out of three push the shown loss to 50 or more.
        assertTrue(activity.lost.getText().toString(), Integer.parseInt(activity.lost.getText().toString()) >= 50);
        // Replies from here on: the lost share stays above 0 until a new window of 50 samples starts.
        activity.ip = "10.211.0.1";
        // Lets any ping still waiting on the silent host end before the counting starts.
        Thread.sleep(1100);
        int ticks = 0;
        for (; ticks < 60 && !activity.lost.getText().toString().equals("0"); ticks++) {
            tick(1, 150);
        }
        // The three lost samples drop out only when a fresh 50-sample window starts, so zero loss
        // must show after more than 40 and at most 50 replies.
        assertTrue(ticks + " ticks", ticks > 40 && ticks <= 50);
    }
}
