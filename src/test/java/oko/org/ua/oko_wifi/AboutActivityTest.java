/*
 * Opens AboutActivity the way the start screen does: it clicks the about button and builds the
 * activity from the intent that click queued. It then checks the text of the four rows and the
 * VIEW intents started by tapping three of them. The version row is only read, never tapped.
 */
package oko.org.ua.oko_wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsFourRowsAndOpensTheirAddresses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_about).performClick();
        // getNextStartedActivity takes the queued intent; Robolectric records it instead of
        // launching the activity, so the activity is built here.
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Version\n1.0", text(about, R.id.textView_version));
        assertEquals("Manufacturer\nmanufacturer.example", text(about, R.id.textView_manuf_));
        assertEquals("Write a letter\nmail@manufacturer.example", text(about, R.id.textView_send_letter_));
        assertEquals("Facebook\nfacebook.example/manufacturer", text(about, R.id.textView_facebook));

        assertEquals("https://manufacturer.example", tap(about, R.id.textView_manuf_));
        assertEquals("mailto:mail@manufacturer.example", tap(about, R.id.textView_send_letter_));
        assertEquals("https://facebook.example/manufacturer", tap(about, R.id.textView_facebook));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The full data string is returned, so each caller checks the scheme as well as the rest
        // of the target.
        return view.getDataString();
    }
}
