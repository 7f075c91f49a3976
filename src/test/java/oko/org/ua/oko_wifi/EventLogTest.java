/*
 * Seeds the shared preferences with a ring of event slots named events_0 to events_999 plus a
 * pointer, each event holding time, sensor and text on separate lines. It then opens EventLog from
 * the start screen and checks that rows come out newest first, coloured by their text. One test
 * lists the events of all sensors; the other lists only those of the sensor that was long-tapped.
 */
package oko.org.ua.oko_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private MainActivity main;

    @Before
    public void storeEvents() {
        // the ring's newest entry is events_1: then 0, 999, 998 (empty) ... 2
        RuntimeEnvironment.getApplication().getSharedPreferences("oko.org.ua.oko_wifi", Context.MODE_PRIVATE).edit()
                .putInt("events_pointer", 2)
                .putString("events_1", "skipped\n12:00\nHouse\nDisarmed")
                .putString("events_0", "11:00\nGarage\nALARM input 1")
                .putString("events_999", "10:00\nHouse\n220V on")
                .putString("events_2", "09:00\nGarage\nBattery low")
                .commit();
        // Slot 0 holds Garage, so Garage is list row 0 for the long-tap test.
        for (int i = 0; i < 1000; i++) MainActivity.Sensor_Item_Array[i] = new Sensor_Item();
        MainActivity.Sensor_Item_Array[0].set_empty("0");
        MainActivity.Sensor_Item_Array[0].set_name("Garage");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listsAllEventsNewestFirstInTheirColours() {
        main.findViewById(R.id.button_events).performClick();
        LinearLayout rows = open(shadowOf(main).getNextStartedActivity());
        // Slots 998 down to 3 are empty and make no rows, which leaves four.
        assertEquals(4, rows.getChildCount());
        assertRow(rows, 0, "12:00", "House", "Disarmed", "#ffaa15");
        assertRow(rows, 1, "11:00", "Garage", "ALARM input 1", "#FF5050");
        assertRow(rows, 2, "10:00", "House", "220V on", "#44bb44");
        assertRow(rows, 3, "09:00", "Garage", "Battery low", "#ffaa15");
        // the sensor name is optional: without it every event is listed too
        assertEquals(4, open(new Intent(main, EventLog.class)).getChildCount());
    }

    @Test
    public void showsOnlyTheEventsOfTheSensorLongTapped() {
        ListView list = main.findViewById(R.id.sensor_list);
        // Calls the listener directly; the handler uses only the position, so the view can be
        // null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        LinearLayout rows = open(shadowOf(main).getNextStartedActivity());
        // Only the two Garage events remain, still newest first.
        assertEquals(2, rows.getChildCount());
        assertRow(rows, 0, "11:00", "Garage", "ALARM input 1", "#FF5050");
        assertRow(rows, 1, "09:00", "Garage", "Battery low", "#ffaa15");
    }

    private LinearLayout open(Intent intent) {
        Activity log = Robolectric.buildActivity(EventLog.class, intent).setup().get();
        // Runs 100 ms of posted work so loading finishes and the dialog EventLog showed has been
        // dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return log.findViewById(R.id.notificationLayout);
    }

    private static void assertRow(LinearLayout rows, int index, String time, String sensor, String text, String colour) {
        TextView event = rows.getChildAt(index).findViewById(R.id.notification_event);
        assertEquals(time, ((TextView) rows.getChildAt(index).findViewById(R.id.notification_time)).getText().toString());
        assertEquals(sensor, ((TextView) rows.getChildAt(index).findViewById(R.id.sensor_name)).getText().toString());
        assertEquals(text, event.getText().toString());
        // The colour is read from the event text view and compared with the parsed int value.
        assertEquals(Color.parseColor(colour), event.getCurrentTextColor());
    }
}
