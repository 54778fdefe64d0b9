/*
 * Exercises the tool screens under Robolectric: the about page, DNS lookup, geolocation, the ping
 * terminal with its command generator, and the speed test. Each screen runs its work on its own
 * threads and posts results to the main thread, so until polls in real time, idling the main
 * looper every 50 ms, until a condition on the screen holds or about ten seconds pass. offline
 * removes the active network from the shadow ConnectivityManager; the tests that use it call it
 * last, because every later step would see no connection. touch feeds raw touch events to a view
 * so the about page's drag gesture can be replayed.
 */
package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    // Lets the main looper run what the screen's own threads post, until done or ten seconds pass.
    static void until(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten-second limit; the loop ends without failing, so a
        // timeout shows up as the assertion after it failing.
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the screens report no connection, as the last steps of the
        // terminal and speed tests assert.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aboutLinksAndHiddenCredit() {
        about activity = Robolectric.buildActivity(about.class).setup().get();
        assertEquals("Version 4.0", activity.appversion.getText().toString());
        View[] links = {activity.rateandfeedback, activity.moreapps, activity.facebook, activity.twitter};
        String[] addresses = {"https://play.google.com/store/apps/details?id=api.app.pingtoolkit",
                "https://play.google.com/store/apps/dev?id=0000000000000000000",
                "https://www.facebook.com/n/?ExampleDeveloper", "https://twitter.com/ExampleDeveloper"};
        // Each link's click must start an activity whose data is the address at the same index in
        // the arrays.
        for (int n = 0; n < links.length; n++) {
            links[n].performClick();
            assertEquals(addresses[n], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // Vertical middle of the credit view, taken from its Y position plus half its height.
        float top = activity.credit.getY() + activity.credit.getHeight() / 2f;
        touch(activity.touchtracker, MotionEvent.ACTION_DOWN, 0, 0);
        // The first drag reaches only one pixel inside the credit's left edge, then lifts.
        touch(activity.touchtracker, MotionEvent.ACTION_MOVE, activity.credit.getX() + 1, top);
        touch(activity.touchtracker, MotionEvent.ACTION_UP, activity.credit.getX() + 1, top);
        // Lets any delayed post within 1.5 s run before checking that the credit stayed hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("one end is not enough", View.GONE, activity.hiddencredit.getVisibility());
        touch(activity.touchtracker, MotionEvent.ACTION_MOVE, activity.credit.getX() + 1, top);
        // The second drag crosses from one pixel inside the left edge to one pixel inside the
        // right edge, which is what reveals the hidden credit.
        touch(activity.touchtracker, MotionEvent.ACTION_MOVE, activity.credit.getX() + activity.credit.getWidth() - 1, top);
        touch(activity.touchtracker, MotionEvent.ACTION_UP, activity.credit.getX() + activity.credit.getWidth() - 1, top);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, activity.hiddencredit.getVisibility());
        // A click on the revealed credit hides it again.
        activity.hiddencredit.performClick();
        assertEquals(View.GONE, activity.hiddencredit.getVisibility());
    }

    @Test
    public void dnsLookupListsTheAddressesOrSaysItCannot() throws Exception {
        dnslookup activity = Robolectric.buildActivity(dnslookup.class).setup().get();
        activity.domain.setText("ipapi.co");
        activity.lookup.performClick();
        until(() -> activity.output.getText().length() > 0);
        // The output is a block of Host, CNAME and IP lines with aligned labels, ended by a blank
        // line.
        assertEquals("Host : ipapi.co\nCNAME: localhost\nIP   : 127.0.0.1\n\n", activity.output.getText().toString());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        activity.domain.setText("nohost.invalid");
        activity.lookup.performClick();
        until(() -> activity.output.getText().length() > 0);
        assertEquals("Can't Lookup This Domain", activity.output.getText().toString());
        // A failed lookup also empties the domain field.
        assertEquals("", activity.domain.getText().toString());
    }

    /**
     * Types an address, taps find and waits for output; the progress bar must already be hidden
     * when the output appears.
     */
    static String locate(geolocation activity, String ip) throws InterruptedException {
        activity.ip.setText(ip);
        activity.find.performClick();
        until(() -> activity.output.getText().length() > 0);
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        return activity.output.getText().toString();
    }

    @Test
    public void geolocationListsSevenPaddedFieldsOrTheError() throws Exception {
        geolocation activity = Robolectric.buildActivity(geolocation.class).setup().get();
        String fields = "PUBLIC IP: 192.0.2.10\nORG      : TEST-NET-1\nCOUNTRY  : US\nREGION   : California\n"
                + "CITY     : Los Angeles\nCURRENCY : USD\nLANGUAGES: en-US,es-US\n";
        // Seven lines, each label padded to nine characters before the colon.
        assertEquals(fields, locate(activity, "192.0.2.10"));
        // A second tap while the first one's requests are still out shows that tap's fields alone.
        activity.find.performClick();
        // The extra click just before leaves a first request running, yet the output must hold one
        // set of fields, not two.
        assertEquals(fields, locate(activity, "192.0.2.10"));
        // An empty field looks up the device's own address, labelled YOUR IP instead of PUBLIC IP.
        assertTrue(locate(activity, "").startsWith("YOUR IP  : 127.0.0.1\nORG      : Loopback\n"));
        // A failing request ends the output with the HTTP status code.
        assertTrue(locate(activity, "198.51.100.99").endsWith(" / Error code: 404"));
    }

    static advanced terminal() {
        return Robolectric.buildActivity(advanced.class).setup().get();
    }

    /**
     * Clears the monitor, runs a command and waits until the button shows ❯ again, which marks the
     * run as over.
     */
    static String run(advanced activity, String command) throws InterruptedException {
        activity.monitor.setText("");
        activity.command.setText(command);
        activity.run.performClick();
        until(() -> activity.run.getText().toString().equals("❯"));
        return activity.monitor.getText().toString();
    }

    @Test
    public void terminalRunsPingAndCanBeStopped() throws Exception {
        advanced activity = terminal();
        String output = run(activity, "ping -c 2 10.211.0.40");
        // A leading 'ping' word is stripped from the command field, leaving only the arguments.
        assertEquals("-c 2 10.211.0.40", activity.command.getText().toString());
        assertTrue(output, output.startsWith("PING 10.211.0.40"));
        assertTrue(output, output.contains("icmp_seq=2 ttl=64 time=4"));
        assertTrue(output, output.contains("2 packets transmitted, 2 received"));

        activity.command.setText("-c 20 10.211.0.40");
        activity.run.performClick();
        // While a run is going the button shows ✕, and a second click ends the process and appends
        // the stop message.
        assertEquals("✕", activity.run.getText().toString());
        activity.run.performClick();
        assertEquals("❯", activity.run.getText().toString());
        assertTrue(activity.monitor.getText().toString().endsWith("process stopped by user\n\n"));

        // Stopped while it waits for a reply and started again at once: the new run goes on.
        activity.command.setText("-c 20 10.211.0.250");
        activity.run.performClick();
        Thread.sleep(1500);
        // This host gets no reply, so after 1.5 s the run is stopped mid-wait; the run that
        // follows must still complete both packets, which means stopping the old process must not
        // end the new one.
        activity.run.performClick();
        assertTrue(run(activity, "-c 2 10.211.0.40").contains("2 packets transmitted, 2 received"));
    }

    @Test
    public void terminalReportsLostPacketsAndUnreachableHosts() throws Exception {
        advanced activity = terminal();
        String output = run(activity, "-c 3 10.211.1.40");
        assertTrue(output, output.contains("icmp_seq=1 ttl=64 time=4"));
        assertTrue(output, output.contains("packet lost\n\n64 bytes from 10.211.1.40: icmp_seq=3"));
        // 'packet lost' appears exactly once in the three-packet run.
        assertEquals(output.indexOf("packet lost"), output.lastIndexOf("packet lost"));
        // A line with a sequence number and no reply, as -O prints, is shown like the others.
        output = run(activity, "-O -c 3 10.211.1.40");
        // With -O the line for the unanswered sequence number is passed through as ping prints it.
        assertTrue(output, output.contains("no answer yet for icmp_seq=2\n\n64 bytes from 10.211.1.40: icmp_seq=3"));
        assertEquals("❯", activity.run.getText().toString());
        // A name that cannot be resolved prints a single message instead of ping output.
        assertEquals("Can't Reach Destination\n\n", run(activity, "-c 1 nohost.invalid"));
        offline();
        assertEquals("No Internet Connection\n\n", run(activity, "-c 1 10.211.0.40"));
    }

    @Test
    public void generatorBuildsTheCommandInItsOrder() throws Exception {
        advanced activity = terminal();
        activity.generatorshow.performClick();
        assertEquals(View.VISIBLE, activity.generator.getVisibility());
        activity.ip_url.setText("10.211.0.40");
        activity.summaryonly.setChecked(true);
        activity.generate.performClick();
        // With no count given the generator adds -c 1, and the summary-only box maps to -q.
        assertEquals("-c 1 -q 10.211.0.40", activity.command.getText().toString());
        activity.packetsize.setText("64");
        activity.numofpackets.setText("5");
        activity.timetolive.setText("30");
        activity.timestamp.setChecked(true);
        activity.generate.performClick();
        // Options come out in a fixed order, count, size, ttl, -q, -D and then the host, whatever
        // order the fields were filled in.
        assertEquals("-c 5 -s 64 -t 30 -q -D 10.211.0.40", activity.command.getText().toString());

        // An empty ttl field leaves -t out of the command.
        activity.timetolive.setText("");
        activity.timestamp.setChecked(false);
        activity.numofpackets.setText("2");
        // Generate-and-run hides the generator and starts the run at once, so the button already
        // shows ✕.
        activity.generateandrun.performClick();
        assertEquals(View.GONE, activity.generator.getVisibility());
        assertEquals("✕", activity.run.getText().toString());
        until(() -> activity.run.getText().toString().equals("❯"));
        assertTrue(activity.monitor.getText().toString(), activity.monitor.getText().toString().contains("2 packets transmitted, 2 received"));

        activity.clear.performClick();
        assertEquals("", activity.monitor.getText().toString());
        float size = activity.monitor.getTextSize();
        activity.increasefont.performClick();
        // Each font button changes the size by 5, so one step up and two down end 5 below the
        // start.
        assertEquals(size + 5, activity.monitor.getTextSize(), 0.01);
        activity.decreasefont.performClick();
        activity.decreasefont.performClick();
        assertEquals(size - 5, activity.monitor.getTextSize(), 0.01);
    }

    @Test
    public void speedTestMeasuresTheDownload() throws Exception {
        speedtest activity = Robolectric.buildActivity(speedtest.class).setup().get();
        assertEquals("Ping Toolkit  〉 Speed Test", activity.getSupportActionBar().getTitle());
        activity.start.performClick();
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        until(() -> activity.output.getText().length() > 0);
        String output = activity.output.getText().toString();
        // The size is fixed at 25.0 MB, while time and speed are printed with one decimal.
        assertTrue(output, output.matches("Size  : 25\\.0 MB\nTime  : \\d+\\.\\d s\nSpeed : \\d+\\.\\d Mbps"));
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        // A proxy that nobody serves makes the server unreachable.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            activity.start.performClick();
            until(() -> activity.progressBar.getVisibility() == View.INVISIBLE);
            assertEquals("Can't Reach Speed Test Server", activity.output.getText().toString());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        offline();
        activity.start.performClick();
        // With no network the message appears at once, without waiting on any thread.
        assertEquals("No Internet Connection", activity.output.getText().toString());
    }
}
