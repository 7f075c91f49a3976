/*
 * Shows the stored event log as rows, newest first, optionally limited to one sensor. onCreate
 * reads the sensor name from the intent, shows a progress dialog and posts getData 50 ms later.
 * getData takes the 1000 slots from loadArray, splits each non-empty entry into time, sensor and
 * text, inflates a row for entries that pass the filter, colors its text by keywords and dismisses
 * the dialog.
 */
package oko.org.ua.oko_wifi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class EventLog extends AppCompatActivity {

    ListView listview;
    Context mContext;
    FrameLayout mFrameLayoutNotifications;
    LinearLayout notificationLayout;
    /**
     * Empty, also when the intent extra is missing, means no filter.
     */
    String sensor_name_filtr;
    Boolean was_start =false;

    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        mContext=this;

        try {
            sensor_name_filtr = getIntent().getStringExtra("oko.org.ua.oko_wifi.SENSOR_NAME");
            if (sensor_name_filtr == null) sensor_name_filtr = "";

            notificationLayout = findViewById(R.id.notificationLayout);
            mFrameLayoutNotifications = findViewById(R.id.FrameLayout_notification_list);

            progress=ProgressDialog.show(mContext,getString(R.string.gettingData),getString(R.string.waitForResult),true,true);
            // getData then runs on the main thread after onCreate returns, so the dialog is shown
            // before the rows are built.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getData();
                }
            }, 50);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!was_start) was_start =true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void getData() {
        try {
            String[] addr_notification =loadArray("events",mContext );
            String notification,notification_time,notification_sensor_name;

            notificationLayout.removeAllViews();
            LayoutInflater inflater = this.getLayoutInflater();
            int event_count=0;
            // loadArray always returns 1000 slots, so this walks all of them and skips the empty
            // ones.
            for (int cnt_array=0;cnt_array<1000;cnt_array++){
                if (!addr_notification[cnt_array].equals("")){

                    notification="";
                    notification_time="";
                    notification_sensor_name="";
                    // Three-line entries are time, sensor and text; four-line entries skip the
                    // first line and use the next three. Any other count leaves all three empty,
                    // and such an entry still shows as a blank row when no filter is set.
                    if (addr_notification[cnt_array].split("\n").length==3){
                        notification = addr_notification[cnt_array].split("\n")[2];
                        notification_sensor_name = addr_notification[cnt_array].split("\n")[1];
                        notification_time = addr_notification[cnt_array].split("\n")[0];
                    }
                    if (addr_notification[cnt_array].split("\n").length == 4) {
                        notification = addr_notification[cnt_array].split("\n")[3];
                        notification_sensor_name = addr_notification[cnt_array].split("\n")[2];
                        notification_time = addr_notification[cnt_array].split("\n")[1];
                    }

                    // The sensor name is the second-to-last line, shown in R.id.sensor_name. An
                    // empty filter shows every entry.
                    if (sensor_name_filtr.equals("")|| sensor_name_filtr.equals(notification_sensor_name)){// noly filter sensor
                        View vi = inflater.inflate(R.layout.notification_item, notificationLayout, false);

                        TextView time_notification = vi.findViewById(R.id.notification_time);
                        TextView sensor_name_notification = vi.findViewById(R.id.sensor_name);
                        TextView tv_notification = vi.findViewById(R.id.notification_event);

                        sensor_name_notification.setText(notification_sensor_name);
                        time_notification.setText(notification_time);
                        tv_notification.setText(notification);

                        // Red for the alarm keywords, escaped Cyrillic words and ALARM. The three
                        // color checks run in order and each later match calls setTextColor again,
                        // so the last matching group sets the color.
                        if ((notification.toUpperCase().contains("\u041d\u0410\u0420\u0423\u0428\u0415\u041d\u0418\u0415")) ||
                            (notification.toUpperCase().contains("\u041f\u041e\u0420\u0423\u0428\u0415\u041d\u041d\u042f")) ||
                            (notification.toUpperCase().contains("\u0422\u0420\u0418\u0412\u041e\u0413\u0410")) ||
                            (notification.toUpperCase().contains("\u0422\u0420\u0415\u0412\u041e\u0413\u0410")) ||
                            (notification.toUpperCase().contains("ALARM"))
                            ) {
                            tv_notification.setTextColor(Color.parseColor("#FF5050"));
                        }

                        if ((notification.toUpperCase().contains("\u0421\u041d\u042f\u0422\u0418\u0415")) ||
                            (notification.toUpperCase().contains("\u0417\u041d\u042f\u0422\u0422\u042f")) ||
                            (notification.toUpperCase().contains("DISARMED")) ||
                            (notification.toUpperCase().contains("220\u0412 \u0412\u042b\u041a\u041b")) ||
                            (notification.toUpperCase().contains("220\u0412 \u0412\u0418\u041c\u041a\u041d\u0423\u0422\u041e")) ||
                            (notification.toUpperCase().contains("220V OFF")) ||
                            (notification.toLowerCase().contains("\u0440\u0430\u0437\u0440\u044f\u0434")) ||
                            (notification.toLowerCase().contains("low")) ||
                            (notification.toLowerCase().contains("\u0432\u0456\u0434\u0441\u0443\u0442\u043d\u0456 \u043f\u0435\u0440\u0456\u043e\u0434\u0438\u0447\u043d\u0456 \u0434\u0430\u043d\u0456")) ||
                            (notification.toLowerCase().contains("\u043d\u0435\u0442 \u043f\u0435\u0440\u0438\u043e\u0434\u0438\u0447\u0435\u0441\u043a\u0438\u0445 \u0434\u0430\u043d\u043d\u044b\u0445")) ||
                            (notification.toLowerCase().contains("no periodic data"))
                            ) {
                            tv_notification.setTextColor(Color.parseColor("#ffaa15"));
                        }

                        // DISARMED is removed before looking for ARMED, so a disarmed entry does
                        // not match here: SYSTEM DISARMED matches only the orange group and stays
                        // orange.
                        if ((notification.toUpperCase().contains("\u041f\u041e\u0421\u0422\u0410\u041d\u041e\u0412\u041a\u0410")) ||
                             (notification.toUpperCase().replace("DISARMED", "").contains("ARMED")) ||
                             (notification.toUpperCase().contains("220\u0412 \u0412\u041a\u041b")) ||
                             (notification.toUpperCase().contains("220\u0412 \u0412\u0412\u0406\u041c\u041a\u041d\u0415\u041d\u041e")) ||
                             (notification.toUpperCase().contains("220V ON")) ||
                             (notification.toLowerCase().contains("\u0432\u0456\u0434\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u044f")) ||
                             (notification.toLowerCase().contains("\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435")) ||
                             (notification.toLowerCase().contains("restore"))
                            ) {
                            tv_notification.setTextColor(Color.parseColor("#44bb44"));
                        }

                        // Rows are inflated without attaching to the parent, so the width is
                        // forced to fill the list before the row is added.
                        vi.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                        notificationLayout.addView(vi);
                        ++event_count;
                        // With a filter the list stops after 501 matching rows, when the count
                        // exceeds 500; unfiltered, every non-empty slot is shown.
                        if (!sensor_name_filtr.equals("")&&(event_count>500)) break;
                    }
                }
            }
            if (progress != null) progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries live in the app's shared preferences as keys name_0 to name_999, with name_pointer
     * saying where the newest ends; missing keys read as empty strings.
     */
    private String[] loadArray(String name, Context mContext) {
        String value_array[]=new String[1000];
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    "oko.org.ua.oko_wifi", Context.MODE_PRIVATE);
            int array_cnt = prefs.getInt(name + "_pointer", 0);
            int i=1;
            // newest entries first: from the pointer back to 0, then from the end down to the pointer
            if (array_cnt>0){
                // Example: pointer 3 fills slots 0 to 2 from keys 2, 1, 0, then the second loop
                // fills slots 3 to 999 from keys 999 down to 3. With pointer 0 only the second
                // loop runs, reading 999 down to 0.
                for (int cnt_array = array_cnt - 1; cnt_array >= 0; cnt_array--) {
                    value_array[i-1]= prefs.getString(name + "_" + String.valueOf(cnt_array), "");
                    i++;
                }
            }
            for (int cnt_array = 1000-1; cnt_array >= array_cnt; cnt_array--) {
                value_array[i-1]= prefs.getString(name + "_" + String.valueOf(cnt_array), "");
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If reading fails partway, later slots stay null, and getData's equals call on them
        // throws into its catch.
        return value_array;
    }
}
