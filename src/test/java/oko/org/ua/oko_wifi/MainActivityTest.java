/*
 * Checks under Robolectric that MainActivity lists only the sensor slots whose empty flag is "0",
 * and that its list clicks and buttons start the expected screens with the expected extras. The
 * slot array is static and shared, so it is reset before each test. The slots are filled before
 * the activity is built, so the list sees them.
 */
package oko.org.ua.oko_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void freeAllSlots() {
        // Each slot gets a fresh Sensor_Item so items left by earlier tests can't change the list
        // count; the loop needs the array to hold at least 1000 slots.
        for (int i = 0; i < 1000; i++) MainActivity.Sensor_Item_Array[i] = new Sensor_Item();
    }

    @Test
    public void listsSavedSensorsAndOpensEachScreen() {
        MainActivity.Sensor_Item_Array[7].set_empty("0");
        MainActivity.Sensor_Item_Array[7].set_name("Garage");
        // Slot 8 is flagged "1", so it must be left out: the list shows one entry, not two.
        MainActivity.Sensor_Item_Array[8].set_empty("1");
        MainActivity.Sensor_Item_Array[8].set_name("Deleted");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.sensor_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garage", list.getAdapter().getItem(0));

        // Position 0 maps back to slot 7, not to index 0, as the SENSOR_TAG check shows.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("oko.org.ua.oko_wifi.SENSOR_TAG", -1));

        // A long click sends the sensor's name rather than its slot.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventLog.class.getName(), events.getComponent().getClassName());
        assertEquals("Garage", events.getStringExtra("oko.org.ua.oko_wifi.SENSOR_NAME"));

        activity.findViewById(R.id.button_add_sensor).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), add.getComponent().getClassName());
        // Adding sends no slot tag, unlike editing, which sent 7.
        assertFalse(add.hasExtra("oko.org.ua.oko_wifi.SENSOR_TAG"));

        activity.findViewById(R.id.button_events).performClick();
        // The events button sends an empty name, unlike the long click, which sent "Garage".
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra("oko.org.ua.oko_wifi.SENSOR_NAME"));

        activity.findViewById(R.id.button_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
