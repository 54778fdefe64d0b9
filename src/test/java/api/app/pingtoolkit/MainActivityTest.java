/*
 * Runs the main screen under Robolectric and checks what the user sees: the live ping of the
 * stored server and its colour, the stability and packet-loss verdicts, the signal line, the
 * server dialog, the tools menu, the permission prompt and the rating prompt. start puts the
 * screen in a known state by storing a server, faking a connected wifi network and building the
 * activity, and tick drives its two-second ping cycle by advancing the main looper's clock and
 * then blocking on the activity's executor. Preferences written in one test stay visible to every
 * activity that test builds, which the permission and rating tests rely on.
 */
package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the main screen on wifi at -55 dBm with the given server stored, as a user left it.
    static MainActivity start(String server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the server synchronously, before the activity reads it during setup.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server", server).commit();
        // An active, connected wifi network, so the screen shows a ping rather than Disconnected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // -55 dBm is the strength the first test expects to see labelled as High.
        shadowOf(wifi).setRssi(-55);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // setup takes the activity through create, start and resume, as a launch does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocking on a no-op submitted now waits until the executor gets to it, behind the work
        // the launch queued.
        activity.executorService.submit(() -> { }).get();
        return activity;
    }

    // Runs the screen's next two-second ticks, each time waiting for the ping it started.
    static void tick(MainActivity activity, int ticks) throws Exception {
        for (int n = 0; n < ticks; n++) {
            // idleFor moves the main looper's clock on by two seconds and runs what falls due,
            // which starts the next ping; the no-op then waits for that ping to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity.executorService.submit(() -> { }).get();
        }
    }

    static String labels(MainActivity activity) {
        // Joining the four button texts lets one assertion check which mode the menu is in.
        return activity.dns.getText() + " / " + activity.games.getText() + " / " + activity.tools.getText() + " / " + activity.about.getText();
    }

    static int color(int id) {
        // Resolves a colour resource to the ARGB value that getCurrentTextColor returns.
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    @Test
    public void showsTheLivePingOfTheStoredServer() throws Exception {
        MainActivity activity = start("10.211.0.40");
        assertEquals("DNS Servers / Games Servers / Tools+ / About", labels(activity));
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
        // The loss must read as a share from 10.0% to 99.9% with one decimal, e.g. 50.0%; 100.0%
        // or a single-digit share would not match.
        assertTrue(activity.packetloss.getText().toString(), activity.packetloss.getText().toString().matches("[1-9][0-9]\\.[0-9]%"));
        assertEquals(color(R.color.bad), activity.packetloss.getCurrentTextColor());
    }

    @Test
    public void fastAndSlowRepliesInOneWindowAreNotStable() throws Exception {
        MainActivity activity = start("10.211.0.20");
        // The second ten-tick window holds five replies of about 20 ms and five of about 120 ms.
        for (int n = 0; n < 19; n++) {
            // Even rounds ping the .20 address and odd rounds the .120 one, swapping serverip
            // directly between ticks without going through the dialog.
            activity.serverip = n % 2 == 0 ? "10.211.0.20" : "10.211.0.120";
            tick(activity, 1);
        }
        String verdict = activity.stability.getText().toString();
        // Either verdict is accepted, as both mean the window was not judged Stable.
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

    // Opens the server dialog from the edit button, types the text and presses the button.
    static void serverDialog(MainActivity activity, String text, int button) {
        activity.editserver.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.customserver)).setText(text);
        dialog.findViewById(button).performClick();
        // Apply and Cancel alike must close the dialog, whatever the text.
        assertFalse(dialog.isShowing());
    }

    static String storedServer() {
        // Null when the screen has never stored a server.
        return settings().getString("server", null);
    }

    @Test
    public void appliedServerIsPingedAndStored() throws Exception {
        MainActivity activity = start("10.211.0.40");
        // Apply updates the label and the stored value at once, before any tick.
        serverDialog(activity, "10.211.0.120", R.id.dialog_apply);
        assertEquals("10.211.0.120", activity.server.getText().toString());
        assertEquals("10.211.0.120", storedServer());
        // The first tick shows the reply to the old server, which was still on its way.
        tick(activity, 2);
        int ping = Integer.parseInt(activity.ping.getText().toString());
        assertTrue("ping " + ping, ping >= 118 && ping < 150);
        assertEquals(color(R.color.acceptable), activity.ping.getCurrentTextColor());
    }

    @Test
    public void emptyApplyAndCancelKeepTheServer() throws Exception {
        MainActivity activity = start("10.211.0.40");
        // An empty entry is applied but changes nothing: label and stored value keep the old
        // server.
        serverDialog(activity, "", R.id.dialog_apply);
        assertEquals("10.211.0.40", activity.server.getText().toString());
        assertEquals("10.211.0.40", storedServer());
        serverDialog(activity, "10.211.0.120", R.id.dialog_cancel);
        assertEquals("10.211.0.40", activity.server.getText().toString());
        // serverip is the address the ticks ping, so Cancel must leave it alone too.
        assertEquals("10.211.0.40", activity.serverip);
    }

    @Test
    public void changeActionOpensTheServerDialog() {
        // An intent with the action "change" makes the screen open the server dialog at launch;
        // any shown dialog holding the server field counts.
        Robolectric.buildActivity(MainActivity.class, new Intent("change")).setup();
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog.isShowing() && dialog.findViewById(R.id.customserver) != null));
    }

    // Clicks the button and returns the screen it opened.
    static Intent opened(MainActivity activity, Button button) {
        button.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the screen
        // its own click opened.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void toolsMenuSwitchesWhatTheButtonsOpen() throws Exception {
        MainActivity activity = start("10.211.0.40");
        Intent dns = opened(activity, activity.dns);
        assertEquals(servers.class.getName(), dns.getComponent().getClassName());
        assertEquals("DNS Servers", dns.getStringExtra("title"));
        assertEquals(R.drawable.dns, dns.getIntExtra("icon", 0));
        assertEquals(games.class.getName(), opened(activity, activity.games).getComponent().getClassName());
        assertEquals(about.class.getName(), opened(activity, activity.about).getComponent().getClassName());

        // In the tools menu the same four buttons are relabelled and open the tool screens
        // instead.
        activity.tools.performClick();
        assertEquals(View.VISIBLE, activity.closemenu.getVisibility());
        assertEquals("DNS Lookup / GeoLocation / Terminal / Speed Test", labels(activity));
        assertEquals(dnslookup.class.getName(), opened(activity, activity.dns).getComponent().getClassName());
        assertEquals(geolocation.class.getName(), opened(activity, activity.games).getComponent().getClassName());
        assertEquals(advanced.class.getName(), opened(activity, activity.tools).getComponent().getClassName());
        assertEquals(speedtest.class.getName(), opened(activity, activity.about).getComponent().getClassName());

        activity.closemenu.performClick();
        assertEquals(View.GONE, activity.closemenu.getVisibility());
        assertEquals("DNS Servers / Games Servers / Tools+ / About", labels(activity));
        activity.tools.performClick();
        // With the menu open, back closes it and keeps the screen; only a second back finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Tools+", activity.tools.getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void permissionPromptCancelIsRemembered() throws Exception {
        MainActivity activity = start("10.211.0.40");
        assertTrue(activity.permissionFragment.isAdded());
        // Cancel stores RequestPermission as false, so a later launch creates no prompt at all.
        activity.permissionFragment.getView().findViewById(R.id.cancel_permission).performClick();
        assertFalse(settings().getBoolean("RequestPermission", true));
        assertNull(start("10.211.0.40").permissionFragment);
    }

    @Test
    public void permissionPromptAllowAsksAndAGrantDismissesIt() throws Exception {
        MainActivity activity = start("10.211.0.40");
        activity.permissionFragment.getView().findViewById(R.id.allow_permission).performClick();
        assertEquals("android.permission.READ_PHONE_STATE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A refusal keeps the prompt for the next launch; a grant dismisses it and clears the flag.
        activity.onRequestPermissionsResult(0, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(settings().getBoolean("RequestPermission", true));
        activity.onRequestPermissionsResult(0, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Removing the prompt is posted, so the main looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.permissionFragment.isAdded());
        assertFalse(settings().getBoolean("RequestPermission", true));
    }

    // Launches the main screen and returns its rating prompt, or null when none is shown.
    static RateDialog launch() {
        // Each launch is a fresh activity, so the rating counters carry over only through
        // preferences.
        return prompt(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static RateDialog prompt(MainActivity activity) {
        return (RateDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof RateDialog).findFirst().orElse(null);
    }

    @Test
    public void ratingPromptComesOnTheFourthLaunchUntilRated() {
        assertNull(launch());
        assertNull(launch());
        assertNull(launch());
        RateDialog dialog = launch();
        dialog.getView().findViewById(R.id.ratedialog_later).performClick();
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("RateDialog", Context.MODE_PRIVATE);
        // Later restarts the count at 1, after which the prompt returns on the third launch, the
        // seventh overall.
        assertEquals(1, rate.getInt("appOpenCount", 0));
        assertNull(launch());
        assertNull(launch());
        // Never marks the app as rated, which ends the prompt for good.
        launch().getView().findViewById(R.id.ratedialog_never).performClick();
        assertTrue(rate.getBoolean("rated", false));
        assertNull(launch());
    }

    @Test
    public void rateOpensTheStoreAndStopsThePrompt() {
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("RateDialog", Context.MODE_PRIVATE);
        // The counters are seeded directly instead of launching the screen several times.
        rate.edit().putInt("showRateDialogAt", 3).putInt("appOpenCount", 2).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt of the next launch, with Rate tapped as soon as it shows, before the last
        // buttons have been revealed.
        activity.RateDialog();
        // Advancing the main looper by 1.1 s runs the work RateDialog() posted, so the prompt is
        // attached by the time it is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        RateDialog dialog = prompt(activity);
        dialog.getView().findViewById(R.id.ratedialog_rate).performClick();
        assertTrue(rate.getBoolean("rated", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store page is opened by its web address, built from the package name.
        assertEquals("https://play.google.com/store/apps/details?id=api.app.pingtoolkit", store.getDataString());
        // Dismissal is delayed, so another second is run before the prompt is expected gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isAdded());
    }
}
