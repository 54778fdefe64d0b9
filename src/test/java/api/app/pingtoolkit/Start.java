package api.app.pingtoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start where Robolectric is its host (the README's start command runs it; the test run
 * does not): stores the server given as -Dserver in the app's own setting, creates MainActivity as
 * Android would, and lets it run ten of its two-second ticks, printing what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server", System.getProperty("server", "10.211.0.40")).commit();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tick = 1; tick <= 10; tick++) {
            // The ping and the public IP lookup run in real time on the app's own threads.
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            System.out.println("tick " + tick + ": ping " + app.ping.getText()
                    + (app.ms.getVisibility() == View.VISIBLE ? " " + app.ms.getText() : "")
                    + " | stability " + app.stability.getText() + " | packet loss " + app.packetloss.getText()
                    + " | type " + app.type.getText() + " | signal " + app.signal.getText()
                    + " | ip " + app.ip.getText() + " | public ip " + app.globalip.getText()
                    + " | server " + app.server.getText());
        }
    }
}
