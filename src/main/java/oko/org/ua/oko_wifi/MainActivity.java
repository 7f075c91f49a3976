/*
 * Builds the start screen from a static array of 1000 Sensor_Item slots that other screens read
 * and write directly. Each onResume rescans the array and rebuilds the adapter's names and
 * sensor_slots in one pass, so list row n always maps to slot sensor_slots[n]. A tap sends that
 * slot index to EditActivity, and a long tap sends the slot's name to EventLog. The static fields
 * belong to the class, so their values carry over between screens and between instances of this
 * activity.
 */
package oko.org.ua.oko_wifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Start screen: lists the saved sensors (slots of Sensor_Item_Array whose empty is "0") by name.
 * A tap edits the sensor, a long tap shows its events.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The index into this array identifies a sensor across screens; the static block below fills
     * every slot, so lookups never meet null.
     */
    public static Sensor_Item[] Sensor_Item_Array = new Sensor_Item[1000];
    /**
     * Volatile, so a write on one thread is seen by reads on another without locking.
     */
    public static volatile boolean Client_Thread_stop = false;
    public static volatile boolean Periodic_Thread_stop = false;
    public static boolean needSendTokenSensor = false;

    static {
        // every slot starts free, filled as EditActivity's delete fills one
        for (int i = 0; i < 1000; i++) {
            // Runs once when the class loads, so anything that later replaces these objects also
            // drops these defaults.
            Sensor_Item_Array[i] = new Sensor_Item();
            Sensor_Item_Array[i].set_empty("1");
            Sensor_Item_Array[i].set_silent("0");
            Sensor_Item_Array[i].set_server("server1.example");
            Sensor_Item_Array[i].set_server2("server2.example");
        }
    }

    Context mContext;
    ListView sensor_list;
    /** The slot of each row of sensor_list. */
    ArrayList<Integer> sensor_slots = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        sensor_list = findViewById(R.id.sensor_list);
        sensor_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, EditActivity.class);
                // The cast unboxes the Integer, so the int overload of putExtra is chosen and the
                // receiver can read the extra as an int.
                intent.putExtra("oko.org.ua.oko_wifi.SENSOR_TAG", (int) sensor_slots.get(position));
                startActivity(intent);
            }
        });
        sensor_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showEvents(Sensor_Item_Array[sensor_slots.get(position)].get_name());
                // Returning true consumes the long press, so the click handler does not also open
                // the edit screen.
                return true;
            }
        });

        findViewById(R.id.button_add_sensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No SENSOR_TAG extra is put here; that is how the edit screen is opened for a new
                // sensor.
                startActivity(new Intent(mContext, EditActivity.class));
            }
        });
        findViewById(R.id.button_events).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEvents("");
            }
        });
        findViewById(R.id.button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, AboutActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // an edit screen may have saved or deleted a sensor
        sensor_slots.clear();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // Only "0" counts as saved; both "1" and an untouched "" are skipped. Example: slots 3
            // and 7 saved give rows 0 and 1 with sensor_slots [3, 7].
            if (Sensor_Item_Array[i].get_empty().equals("0")) {
                sensor_slots.add(i);
                names.add(Sensor_Item_Array[i].get_name());
            }
        }
        sensor_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    /** An empty name shows the events of all sensors. */
    private void showEvents(String sensor_name) {
        Intent intent = new Intent(mContext, EventLog.class);
        intent.putExtra("oko.org.ua.oko_wifi.SENSOR_NAME", sensor_name);
        startActivity(intent);
    }
}
