/*
 * Starts the two ping monitor services, PingNotif and PingNotifbelowOreo, under Robolectric and
 * checks the notification each posts under id 1: its colour band, the ping drawn into a bitmap
 * icon, the paused state and closing. The services ping on their own threads, so the tests poll
 * with Thread.sleep instead of idling the main looper, and most tests destroy a service once they
 * are done with it. The last test checks that the main screen's checkbox starts and stops
 * PingNotif and stores the choice.
 */
package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PingNotifTest {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Notification notification() {
        // Both services are read from id 1, so the latest post of whichever service runs replaces
        // the one before.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    // Waits until the monitor's loop has posted a notification in the given colour.
    static Notification waitForColor(int color) throws InterruptedException {
        // Polls for up to five seconds, 50 rounds of 100 ms; if the colour never comes, the last
        // notification is still returned, so the caller's assertion reports the colour that was
        // shown.
        for (int n = 0; n < 50 && (notification() == null || notification().color != context().getColor(color)); n++) {
            Thread.sleep(100);
        }
        return notification();
    }

    static <T extends Service> ServiceController<T> monitor(Class<T> service, boolean active, String server) {
        // active true starts the monitor paused, as pausedMonitorAndClose checks, and false starts
        // the ping loop for server.
        Intent intent = new Intent(context(), service).putExtra("active", active).putExtra("server", server);
        // create then startCommand with flags 0 and start id 1, as the system would deliver a
        // first start.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void monitorDrawsThePingIntoTheNotification() throws Exception {
        ServiceController<PingNotif> controller = monitor(PingNotif.class, false, "10.211.0.40");
        Notification notification = waitForColor(R.color.good);
        assertEquals(context().getColor(R.color.good), notification.color);
        // A bitmap small icon shows the ping was drawn into it rather than taken from resources.
        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        assertEquals("Server: 10.211.0.40", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // ping is the service's last reading as text; here it must parse as a number of ms.
        int ping = Integer.parseInt(controller.get().ping);
        assertTrue("ping " + ping, ping >= 38 && ping < 80);
        controller.destroy();
    }

    @Test
    public void colourBandsAndLostCodes() throws Exception {
        // Each server is checked in its own service, destroyed before the next starts, since all
        // post to the same id.
        ServiceController<PingNotif> controller = monitor(PingNotif.class, false, "10.211.0.120");
        assertEquals(context().getColor(R.color.acceptable), waitForColor(R.color.acceptable).color);
        controller.destroy();
        controller = monitor(PingNotif.class, false, "10.211.0.180");
        assertEquals(context().getColor(R.color.bad), waitForColor(R.color.bad).color);
        controller.destroy();
        // No reply is PL; a reply that rounds to 0 ms, as loopback's does, is DC.
        controller = monitor(PingNotif.class, false, "10.211.0.250");
        // ping stays null until the loop has taken its first reading, so this waits up to five
        // seconds for it.
        for (int n = 0; n < 50 && controller.get().ping == null; n++) {
            Thread.sleep(100);
        }
        assertEquals("PL", controller.get().ping);
        assertEquals(context().getColor(R.color.lost), waitForColor(R.color.lost).color);
        controller.destroy();
        ServiceController<PingNotifbelowOreo> below = monitor(PingNotifbelowOreo.class, false, "127.0.0.1");
        for (int n = 0; n < 50 && below.get().ping == null; n++) {
            Thread.sleep(100);
        }
        assertEquals("DC", below.get().ping);
        below.destroy();
    }

    @Test
    public void pausedMonitorAndClose() {
        ServiceController<PingNotif> controller = monitor(PingNotif.class, true, null);
        assertEquals("Monitor Paused", notification().extras.getString(Notification.EXTRA_TITLE));
        // A paused monitor takes no reading, so ping stays null.
        assertEquals(null, controller.get().ping);
        // A second start with the action "close" reaches the same instance, with start id 2, and
        // must make it stop itself.
        controller.withIntent(new Intent(context(), PingNotif.class).setAction("close")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        ServiceController<PingNotifbelowOreo> below = monitor(PingNotifbelowOreo.class, true, null);
        assertEquals("Monitor Paused", notification().extras.getString(Notification.EXTRA_TITLE));
        below.withIntent(new Intent(context(), PingNotifbelowOreo.class).setAction("close")).startCommand(0, 2);
        assertTrue(shadowOf(below.get()).isStoppedBySelf());
    }

    @Test
    public void belowOreoMonitorDrawsThePingIntoTheLargeIcon() throws Exception {
        ServiceController<PingNotifbelowOreo> controller = monitor(PingNotifbelowOreo.class, false, "10.211.0.40");
        Notification notification = waitForColor(R.color.good);
        assertEquals(context().getColor(R.color.good), notification.color);
        assertEquals(Icon.TYPE_BITMAP, notification.getLargeIcon().getType());
        controller.destroy();
    }

    // Once the running monitor has drawn a ping, starts it again paused, as the main screen does
    // when it comes back, and returns the title shown two seconds later.
    static String titleAfterPausing(ServiceController<? extends Service> controller) throws Exception {
        waitForColor(R.color.good);
        // The new intent carries only active true and no server.
        controller.withIntent(new Intent(context(), controller.get().getClass()).putExtra("active", true)).startCommand(0, 2);
        Thread.sleep(2000);
        String title = notification().extras.getString(Notification.EXTRA_TITLE);
        controller.destroy();
        return title;
    }

    @Test
    public void aLaterStartEndsTheRunningLoop() throws Exception {
        Intent intent = new Intent(context(), PingNotif.class).putExtra("active", false).putExtra("server", "10.211.0.40");
        ServiceController<PingNotif> controller = Robolectric.buildService(PingNotif.class, intent).create();
        // delay is shortened between create and startCommand, so the loop that startCommand begins
        // already uses it.
        controller.get().delay = 1000;
        assertEquals("Monitor Paused", titleAfterPausing(controller.startCommand(0, 1)));
        ServiceController<PingNotifbelowOreo> below = Robolectric.buildService(PingNotifbelowOreo.class,
                intent.setClass(context(), PingNotifbelowOreo.class)).create();
        below.get().delay = 1000;
        assertEquals("Monitor Paused", titleAfterPausing(below.startCommand(0, 1)));
    }

    @Test
    public void checkboxStopsAndStartsTheMonitor() throws Exception {
        MainActivity activity = MainActivityTest.start("10.211.0.40");
        // Launching the main screen starts PingNotif with active true, the paused state, and the
        // checkbox starts checked.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PingNotif.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("active", false));
        assertTrue(activity.pingmonitorservice.isChecked());
        activity.pingmonitorservice.setChecked(false);
        // Unchecking stops the service and stores service as false; checking again starts it and
        // stores true.
        assertEquals(PingNotif.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivityTest.settings().getBoolean("service", true));
        activity.pingmonitorservice.setChecked(true);
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PingNotif.class.getName(), started.getComponent().getClassName());
        assertTrue(MainActivityTest.settings().getBoolean("service", false));
        // Leaving the app hands the monitor the current server, no longer paused.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Drains the started-service queue so started holds the last start, the one sent as the
        // second screen is destroyed.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertFalse(started.getBooleanExtra("active", true));
        assertEquals("10.211.0.40", started.getStringExtra("server"));
    }
}
