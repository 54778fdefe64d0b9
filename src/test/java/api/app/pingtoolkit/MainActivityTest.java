package api.app.pingtoolkit;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheFourMainButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("DNS Servers", ((Button) activity.findViewById(R.id.dnsbutton)).getText().toString());
        assertEquals("Games Servers", ((Button) activity.findViewById(R.id.gamesbutton)).getText().toString());
        assertEquals("Tools+", ((Button) activity.findViewById(R.id.advancedbutton)).getText().toString());
        assertEquals("About", ((Button) activity.findViewById(R.id.aboutbutton)).getText().toString());
    }
}
