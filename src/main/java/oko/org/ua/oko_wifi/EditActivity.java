/*
 * Edits one slot of the shared MainActivity.Sensor_Item_Array while talking to the sensor over the
 * sensor's own Wi-Fi network. The slot is either the one passed in the launching intent or a free
 * one chosen for a new sensor. onCreate fills the form from the slot, switches the phone to the
 * OKO-WiFi network and raises need_connect_to_sensor; the connectivity receiver then starts a
 * ClientThread once that SSID is connected, and br_tcp fills the form from the first configuration
 * reply the client broadcasts back. Commands travel to the client as local broadcasts carrying a
 * comma-separated command string. Saving sends the new settings, writes the slot and closes;
 * onPause drops the sensor link and rejoins the network that was active before, and onResume
 * repeats the whole connection after a pause.
 */
package oko.org.ua.oko_wifi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditActivity extends AppCompatActivity {
    /**
     * SSID of the sensor's access point. Every use wraps it in double quotes, the form in which
     * WifiConfiguration.SSID and WifiInfo.getSSID are compared here.
     */
    String networkSSID = "OKO-WiFi";
    /**
     * WPA pre-shared key for that network, also wrapped in double quotes before it goes into
     * preSharedKey.
     */
    String networkPass = "OKO-WiFi";

    /**
     * Slot index from the SENSOR_TAG extra. -1 means a new sensor, for which onCreate picks a slot
     * itself and hides the delete button.
     */
    private int tag = -1;

    /**
     * When true, sensor_test is shown and the Wi-Fi and connectivity steps append one line of
     * trace text to it for each step they take.
     */
    boolean test_mode = false;

    /**
     * Index of the slot being edited. Save and delete both write
     * MainActivity.Sensor_Item_Array[pos], so it must not change after onCreate has chosen it.
     */
    int pos = 0;
    String connected_wifi = "";

    /**
     * Advanced-view flag toggled by the menu_pro item. br_tcp also reads it on the first reply to
     * decide whether the spinners or the restore switch become visible.
     */
    private Boolean pro_mode        = false;
    /**
     * Set by the first DEVICE_DATA reply, so only that reply fills the form. Later replies,
     * including those after a reconnect from onResume, leave the user's edits alone, because
     * nothing resets it.
     */
    boolean first_load      = false;
    /**
     * Network id that was connected before switching to the sensor network. connectToOKOWIFI_3
     * stores it and onPause re-enables it; it stays -1 until the first store.
     */
    int     home_netID      = -1;
    /**
     * True once connectToOKOWIFI_3 has disabled a previous network. onPause rejoins home_netID
     * only when this is set, and nothing clears it afterwards.
     */
    boolean was_disconnect  = false;
    /**
     * Raised by connectToOKOWIFI_3 after it asks to join the sensor network. The connectivity
     * receiver starts a ClientThread only while this is true.
     */
    boolean need_connect_to_sensor = false;
    /**
     * Allows one ClientThread per connection attempt. The connectivity receiver sets it when it
     * starts a thread, and onResume clears it just before reconnecting after a pause.
     */
    boolean was_client_start = false;
    /** Set by onPause, which drops the replies and the sensor link, so onResume takes them up again. */
    boolean was_paused = false;

    /**
     * Sensor id, shown after SensorInfo and written back to the slot on save. The first reply from
     * the sensor replaces it.
     */
    private String SensorID     = "";
    /**
     * Text prefix shown before the id. The first reply rebuilds it as "HW:<type>, SW:<sw>, ID:".
     */
    private String SensorInfo   = "";
    /**
     * Type string. "4IN" turns on the four input-name fields and the six spinners, and makes save
     * build a six-digit CONFIG value.
     */
    private String SensorType   = "";
    /**
     * Stored configuration string. For 4IN its first six characters are the spinner positions read
     * by set_spinners. For every type, its first character decides the restore switch on the first
     * reply.
     */
    private String SensorConfig = "";

    /**
     * Current positions of spinner_1 through spinner_6. The listeners and set_spinners keep them
     * current, and save joins them as single digits into the CONFIG value.
     */
    private int position_spinner_1 = 0;
    private int position_spinner_2 = 0;
    private int position_spinner_3 = 0;
    private int position_spinner_4 = 0;
    private int position_spinner_5 = 0;
    private int position_spinner_6 = 0;

    EditText sensor_name;
    EditText sensor_name_in1;
    EditText sensor_name_in2;
    EditText sensor_name_in3;
    EditText sensor_name_in4;
    TextView TextSensorName_in1;
    TextView TextSensorName_in2;
    TextView TextSensorName_in3;
    TextView TextSensorName_in4;
    TextView TextSpinner_1;
    TextView TextSpinner_2;
    TextView TextSpinner_3;
    TextView TextSpinner_4;
    TextView TextSpinner_5;
    TextView TextSpinner_6;
    Spinner spinner_1;
    Spinner spinner_2;
    Spinner spinner_3;
    Spinner spinner_4;
    Spinner spinner_5;
    Spinner spinner_6;

    Button button_save_sensor;
    Button button_delete_sensor;
    Button button_load_sw;

    TextView sensor_id;
    TextView sensor_test;
    EditText wifi_ssid;
    EditText wifi_password;
    EditText sleep;
    Switch   switch_restore;
    TextView TextSleep;

    EditText wifi_ssid2;
    EditText wifi_password2;
    TextView TexWiFiSSID_2;
    TextView TexWiFiPassword_2;

    /**
     * Activity context captured in onCreate. The anonymous listeners and receivers use it for
     * broadcasts, dialogs, toasts and the WifiManager lookups.
     */
    Context mContext;
    /**
     * Receiver for ClientThread replies. onCreate registers it, onPause unregisters it, and
     * onResume registers it again when was_paused is set.
     */
    BroadcastReceiver br_tcp;

    /**
     * Binds the views, chooses the slot, fills the form, installs the spinner, button and reply
     * handlers, and then starts joining the sensor network. All of this runs inside one try, so an
     * exception part-way only prints a stack trace and leaves the later steps undone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        try{
            mContext = this;// save current context to variable

            Intent intent = getIntent();
            // A missing extra also yields -1, so the screen then behaves as if it were adding a
            // new sensor.
            tag = intent.getIntExtra("oko.org.ua.oko_wifi.SENSOR_TAG", -1);

            sensor_name = findViewById(R.id.sensor_name);
            sensor_name_in1 = findViewById(R.id.sensor_name_in1);
            sensor_name_in2 = findViewById(R.id.sensor_name_in2);
            sensor_name_in3 = findViewById(R.id.sensor_name_in3);
            sensor_name_in4 = findViewById(R.id.sensor_name_in4);
            TextSensorName_in1 = findViewById(R.id.TextSensorName_in1);
            TextSensorName_in2 = findViewById(R.id.TextSensorName_in2);
            TextSensorName_in3 = findViewById(R.id.TextSensorName_in3);
            TextSensorName_in4 = findViewById(R.id.TextSensorName_in4);
            TextSpinner_1 = findViewById(R.id.TextSpinner_1);
            TextSpinner_2 = findViewById(R.id.TextSpinner_2);
            TextSpinner_3 = findViewById(R.id.TextSpinner_3);
            TextSpinner_4 = findViewById(R.id.TextSpinner_4);
            TextSpinner_5 = findViewById(R.id.TextSpinner_5);
            TextSpinner_6 = findViewById(R.id.TextSpinner_6);
            spinner_1 = findViewById(R.id.spinner_1);
            spinner_2 = findViewById(R.id.spinner_2);
            spinner_3 = findViewById(R.id.spinner_3);
            spinner_4 = findViewById(R.id.spinner_4);
            spinner_5 = findViewById(R.id.spinner_5);
            spinner_6 = findViewById(R.id.spinner_6);

            // The spinners start disabled. br_tcp enables them only when a reply from the sensor
            // reports type 4IN.
            spinner_1.setEnabled(false);
            spinner_2.setEnabled(false);
            spinner_3.setEnabled(false);
            spinner_4.setEnabled(false);
            spinner_5.setEnabled(false);
            spinner_6.setEnabled(false);

            sensor_id = findViewById(R.id.sensor_id);
            sensor_test = findViewById(R.id.sensor_test);
            if(test_mode) sensor_test.setVisibility(View.VISIBLE);
            wifi_ssid = findViewById(R.id.wifi_ssid);
            wifi_password = findViewById(R.id.wifi_password);

            wifi_ssid2 = findViewById(R.id.wifi_ssid2);
            wifi_password2 = findViewById(R.id.wifi_password2);
            sleep = findViewById(R.id.sleep);
            switch_restore = findViewById(R.id.switch_restore);
            TextSleep = findViewById(R.id.TextSleep);
            TexWiFiSSID_2 = findViewById(R.id.TexWiFiSSID_2);
            TexWiFiPassword_2 = findViewById(R.id.TexWiFiPassword_2);

            button_save_sensor = findViewById(R.id.button_save_sensor);
            button_delete_sensor = findViewById(R.id.button_delete_sensor);
            button_load_sw = findViewById(R.id.button_load_sw);

            pos = 0;
            // In the new-sensor branch, a slot whose get_empty() is "0" counts as used;
            // AskDeleteSensor marks freed slots with "1".
            if(tag == -1){
                button_delete_sensor.setVisibility(View.INVISIBLE);
                Boolean all_empty = true;
                pos = 0;
                // all_empty stays true only when none of the 1000 slots reports "0". In that case
                // pos stays 0 and the first slot is used.
                for(int i=0; i<1000; i++) {if(MainActivity.Sensor_Item_Array[i].get_empty().equals("0")) all_empty = false; }
                // take the slot right after the last used one, or once the last slot is used the
                // first free one (999 when none is free)
                if(!all_empty) {pos = 999; for(int i=0; i<1000; i++) if (MainActivity.Sensor_Item_Array[999-i].get_empty().equals("0")) { pos = 1000 - i; break; }}
                // Worked example: with slots 0, 1 and 4 used, the backward scan finds slot 4 and
                // pos becomes 5. With slot 999 used, pos becomes 1000, so this forward scan takes
                // the lowest slot not marked "0", for example 2 when only 0 and 1 are used. If
                // every slot is used, the scan stops at 999.
                if(pos>=1000) for(pos = 0; pos<999 && MainActivity.Sensor_Item_Array[pos].get_empty().equals("0"); pos++);
            } else {
                pos = tag;
            }

            // The form is filled from the slot before any reply arrives. For a new slot these are
            // the values held by the empty item.
            String my_sensor_name = MainActivity.Sensor_Item_Array[pos].get_name();
            sensor_name.setText(my_sensor_name);
            sensor_name_in1.setText(MainActivity.Sensor_Item_Array[pos].get_name_in1());
            sensor_name_in2.setText(MainActivity.Sensor_Item_Array[pos].get_name_in2());
            sensor_name_in3.setText(MainActivity.Sensor_Item_Array[pos].get_name_in3());
            sensor_name_in4.setText(MainActivity.Sensor_Item_Array[pos].get_name_in4());

            SensorID = MainActivity.Sensor_Item_Array[pos].get_id();
            SensorInfo = MainActivity.Sensor_Item_Array[pos].get_info();
            SensorType = MainActivity.Sensor_Item_Array[pos].get_type();
            SensorConfig = MainActivity.Sensor_Item_Array[pos].get_config();

            // br_tcp repeats this show-or-hide choice once the sensor reports its real type,
            // because a new slot may not yet hold one.
            if(SensorType.equals("4IN")) {
                sensor_name_in1.setVisibility(View.VISIBLE);
                sensor_name_in2.setVisibility(View.VISIBLE);
                sensor_name_in3.setVisibility(View.VISIBLE);
                sensor_name_in4.setVisibility(View.VISIBLE);
                TextSensorName_in1.setVisibility(View.VISIBLE);
                TextSensorName_in2.setVisibility(View.VISIBLE);
                TextSensorName_in3.setVisibility(View.VISIBLE);
                TextSensorName_in4.setVisibility(View.VISIBLE);

            } else {
                sensor_name_in1.setVisibility(View.GONE);
                sensor_name_in2.setVisibility(View.GONE);
                sensor_name_in3.setVisibility(View.GONE);
                sensor_name_in4.setVisibility(View.GONE);
                TextSensorName_in1.setVisibility(View.GONE);
                TextSensorName_in2.setVisibility(View.GONE);
                TextSensorName_in3.setVisibility(View.GONE);
                TextSensorName_in4.setVisibility(View.GONE);
            }

            // Example: SensorInfo "HW:4IN, SW:12, ID:" followed by the id. The label is made
            // visible only when an id exists.
            sensor_id.setText(SensorInfo + SensorID);
            if(SensorID.length()>0) sensor_id.setVisibility(View.VISIBLE);
            String my_wifi_ssid = MainActivity.Sensor_Item_Array[pos].get_wifi_ssid();
            wifi_ssid.setText(my_wifi_ssid);
            // Visibility is forced on only for a non-empty value. An empty one leaves the field as
            // the layout declares it, and br_tcp shows it later when the sensor reports.
            if(my_wifi_ssid.length()>0) wifi_ssid.setVisibility(View.VISIBLE);
            String my_wifi_password = MainActivity.Sensor_Item_Array[pos].get_wifi_password();
            wifi_password.setText(my_wifi_password);
            if(my_wifi_password.length()>0) wifi_password.setVisibility(View.VISIBLE);

            wifi_ssid2.setText(MainActivity.Sensor_Item_Array[pos].get_wifi_ssid2());
            wifi_password2.setText(MainActivity.Sensor_Item_Array[pos].get_wifi_password2());
            sleep.setText(MainActivity.Sensor_Item_Array[pos].get_sleep());
            // A stored restore value of "1" checks the switch. Any other value, including an empty
            // one, unchecks it.
            if(MainActivity.Sensor_Item_Array[pos].get_restore().equals("1")) switch_restore.setChecked(true); else switch_restore.setChecked(false);

            // Ten delay choices at positions 0 to 9, so any position fits in one digit of the
            // CONFIG value.
            String data_1[] = {getString(R.string.set_0_sec), getString(R.string.set_10_sec), getString(R.string.set_20_sec),getString(R.string.set_30_sec), getString(R.string.set_40_sec), getString(R.string.set_50_sec), getString(R.string.set_60_sec), getString(R.string.set_70_sec), getString(R.string.set_80_sec), getString(R.string.set_90_sec) };
            ArrayAdapter<String> adapter_sound = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_1);
            adapter_sound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_1.setAdapter(adapter_sound);
            // Position 3 is the default for a slot without a six-character config;
            // position_spinner_1 is set to match so that save sees the same value.
            spinner_1.setSelection(3);
            position_spinner_1 = 3;
            // The listener only copies the chosen position. Nothing is sent until the save button
            // runs.
            spinner_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_1 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Two choices, positions 0 and 1.
            String data_2[] = {getString(R.string.set_normal), getString(R.string.set_proxodnoy) };
            ArrayAdapter<String> adapter_vibro = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_2);
            adapter_vibro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_2.setAdapter(adapter_vibro);
            spinner_2.setSelection(0);
            position_spinner_2 = 0;
            spinner_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_2 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Four choices, positions 0 to 3. spinner_4 uses the same list.
            String data_3[] = {getString(R.string.set_normal), getString(R.string.set_silent_24h), getString(R.string.set_24h), getString(R.string.set_silent) };
            ArrayAdapter<String> adapter_siren = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_3);
            adapter_siren.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_3.setAdapter(adapter_siren);
            spinner_3.setSelection(0);
            position_spinner_3 = 0;
            spinner_3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_3 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            String data_4[] = {getString(R.string.set_normal), getString(R.string.set_silent_24h), getString(R.string.set_24h), getString(R.string.set_silent) };
            ArrayAdapter<String> adapter_set4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_4);
            adapter_set4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_4.setAdapter(adapter_set4);
            spinner_4.setSelection(0);
            position_spinner_4 = 0;
            spinner_4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_4 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The same ten delay choices as spinner_1, also defaulting to position 3.
            String data_5[] = {getString(R.string.set_0_sec), getString(R.string.set_10_sec), getString(R.string.set_20_sec),getString(R.string.set_30_sec), getString(R.string.set_40_sec), getString(R.string.set_50_sec), getString(R.string.set_60_sec), getString(R.string.set_70_sec), getString(R.string.set_80_sec), getString(R.string.set_90_sec) };
            ArrayAdapter<String> adapter_set5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_5);
            adapter_set5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_5.setAdapter(adapter_set5);
            spinner_5.setSelection(3);
            position_spinner_5 = 3;
            spinner_5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_5 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Three modes, positions 0 to 2.
            String data_6[] = {getString(R.string.set_bistable), getString(R.string.set_impulse), getString(R.string.set_inverse) };
            ArrayAdapter<String> adapter_set6 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data_6);
            adapter_set6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_6.setAdapter(adapter_set6);
            spinner_6.setSelection(0);
            position_spinner_6 = 0;
            spinner_6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override

                public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                    position_spinner_6 = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // For a saved 4IN slot, the digits of its stored config replace the default positions
            // set above.
            if(SensorType.equals("4IN")){
                set_spinners();
            }

            // Sends the single command "60tiny,75" through the same local broadcast path that save
            // uses, then closes the screen without changing the slot. A failure to send is only
            // printed, and the screen still closes.
            button_load_sw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {try {
                    try {
                        // The client listens on CLIENT_BROADCAST_RECIEVE_COMMAND. The "command"
                        // extra carries the text and the "password" extra a fixed value that every
                        // command in this class sends.
                        Intent intentOne = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
                        String send_command = "60tiny" + ",75";
                        intentOne.putExtra("command",send_command);
                        intentOne.putExtra("password","1234");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentOne);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finish();
                } catch (Exception e) {e.printStackTrace();
                }}
            });

            // Save checks the text fields, sends the new settings to the sensor, writes the slot
            // and closes. When the check fails, a dialog is shown and the screen stays open.
            button_save_sensor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            try {
                // Rule: the name must be non-empty, and none of the nine text fields may contain
                // "/" or ";". The sleep field is not part of this check.
                if ((sensor_name.getText().toString().length() == 0) ||
                        sensor_name.getText().toString().contains("/") || sensor_name.getText().toString().contains(";") ||
                        sensor_name_in1.getText().toString().contains("/") || sensor_name_in1.getText().toString().contains(";") ||
                        sensor_name_in2.getText().toString().contains("/") || sensor_name_in2.getText().toString().contains(";") ||
                        sensor_name_in3.getText().toString().contains("/") || sensor_name_in3.getText().toString().contains(";") ||
                        sensor_name_in4.getText().toString().contains("/") || sensor_name_in4.getText().toString().contains(";") ||
                        wifi_ssid.getText().toString().contains("/") || wifi_ssid.getText().toString().contains(";") ||
                        wifi_password.getText().toString().contains("/") || wifi_password.getText().toString().contains(";") ||
                        wifi_ssid2.getText().toString().contains("/") || wifi_ssid2.getText().toString().contains(";") ||
                        wifi_password2.getText().toString().contains("/") || wifi_password2.getText().toString().contains(";")
                        )
                {
                    AlertDialog.Builder stop_dialog = new AlertDialog.Builder(mContext);
                    stop_dialog.setIcon(R.drawable.ic_warning_black_24dp);
                    stop_dialog.setCancelable(false);

                    // An empty name takes priority. The title then asks for a name and no field is
                    // cleared, even if others hold forbidden characters. Otherwise every offending
                    // field is emptied so the user has to type it again.
                    if (sensor_name.getText().toString().length() == 0) stop_dialog.setTitle(getString(R.string.enter_sensor_name)); else {
                        stop_dialog.setTitle(getString(R.string.forbidden_symbols));
                        if (sensor_name.getText().toString().contains("/") || sensor_name.getText().toString().contains(";")) sensor_name.setText("");
                        if (sensor_name_in1.getText().toString().contains("/") || sensor_name_in1.getText().toString().contains(";")) sensor_name_in1.setText("");
                        if (sensor_name_in2.getText().toString().contains("/") || sensor_name_in2.getText().toString().contains(";")) sensor_name_in2.setText("");
                        if (sensor_name_in3.getText().toString().contains("/") || sensor_name_in3.getText().toString().contains(";")) sensor_name_in3.setText("");
                        if (sensor_name_in4.getText().toString().contains("/") || sensor_name_in4.getText().toString().contains(";")) sensor_name_in4.setText("");
                        if (wifi_ssid.getText().toString().contains("/") || wifi_ssid.getText().toString().contains(";")) wifi_ssid.setText("");
                        if (wifi_password.getText().toString().contains("/") || wifi_password.getText().toString().contains(";")) wifi_password.setText("");
                        if (wifi_ssid2.getText().toString().contains("/") || wifi_ssid2.getText().toString().contains(";")) wifi_ssid2.setText("");
                        if (wifi_password2.getText().toString().contains("/") || wifi_password2.getText().toString().contains(";")) wifi_password2.setText("");
                   }

                    // The button only closes the dialog. Nothing is sent or saved.
                    stop_dialog.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

                    final AlertDialog alert = stop_dialog.create();
                    alert.show();

                } else {

                    // These are read before the inner try, so the slot update below still gets
                    // them when sending fails.
                    String sensor_name_w = sensor_name.getText().toString();
                    String sensor_name_in1_w = sensor_name_in1.getText().toString();
                    String sensor_name_in2_w = sensor_name_in2.getText().toString();
                    String sensor_name_in3_w = sensor_name_in3.getText().toString();
                    String sensor_name_in4_w = sensor_name_in4.getText().toString();
                    String wifi_ssid2_w = wifi_ssid2.getText().toString();
                    String wifi_password2_w = wifi_password2.getText().toString();
                    // These defaults survive only if an exception stops the inner try before the
                    // sleep field is read.
                    String send_sleep = "24";
                    if (SensorType.equals("4IN")) send_sleep = "02";
                    String restore_w = "0";
                    // Becomes "1" or "0" from the restore switch for most types, and six spinner
                    // digits for 4IN.
                    String config_w = "0";

                    try {
                        if (switch_restore.isChecked()) config_w = "1";

                        if (SensorType.equals("4IN")) {
                            // "300030" is what the default positions 3, 0, 0, 0, 3, 0 produce. The
                            // concatenation just below replaces it in every case.
                            config_w = "300030";

                            // Example: positions 5, 1, 2, 0, 3, 2 give "512032". Each list has at
                            // most ten entries, so every position is one digit and the result
                            // always has the six characters set_spinners needs.
                            config_w = String.valueOf(position_spinner_1)
                                    .concat(String.valueOf(position_spinner_2))
                                    .concat(String.valueOf(position_spinner_3))
                                    .concat(String.valueOf(position_spinner_4))
                                    .concat(String.valueOf(position_spinner_5))
                                    .concat(String.valueOf(position_spinner_6));
                        }

                        // Normalising, traced: "5" becomes "05". An empty field becomes "24", or
                        // "02" for 4IN. Two or more characters are kept as typed.
                        send_sleep = sleep.getText().toString();
                        if (send_sleep.length() == 1) send_sleep = "0" + send_sleep;
                        if (send_sleep.length() == 0) {
                            send_sleep = "24";
                            if ((SensorType.equals("4IN"))) send_sleep = "02";
                        }

                        String wifi_ssid_w_convert = wifi_ssid.getText().toString();
                        String wifi_pass_w_convert = wifi_password.getText().toString();

                        Intent intentOne = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
                        // Example: SSID "home", password "abc123", no second network, sleep "24",
                        // restore on gives "SSIDhome,PASSabc123,2SSID,2PASS,SLEEP24,CONFIG1,75".
                        // Field values are joined in without any escaping.
                        String send_command = "SSID" + wifi_ssid_w_convert + ",PASS" + wifi_pass_w_convert + ",2SSID" + wifi_ssid2_w + ",2PASS" + wifi_password2_w + ",SLEEP" + send_sleep + ",CONFIG" + config_w + ",75";
                        intentOne.putExtra("command", send_command);
                        intentOne.putExtra("password", "1234");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentOne);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // The slot is written even when the broadcast above threw. Marking it "0"
                    // makes the new-sensor slot search treat it as used.
                    MainActivity.Sensor_Item_Array[pos].set_empty("0");
                    MainActivity.Sensor_Item_Array[pos].set_name(sensor_name_w);
                    MainActivity.Sensor_Item_Array[pos].set_name_in1(sensor_name_in1_w);
                    MainActivity.Sensor_Item_Array[pos].set_name_in2(sensor_name_in2_w);
                    MainActivity.Sensor_Item_Array[pos].set_name_in3(sensor_name_in3_w);
                    MainActivity.Sensor_Item_Array[pos].set_name_in4(sensor_name_in4_w);
                    // Id, info and type come from the fields br_tcp may have replaced with the
                    // sensor's own report, so a new slot takes on the sensor's identity.
                    MainActivity.Sensor_Item_Array[pos].set_id(SensorID);
                    MainActivity.Sensor_Item_Array[pos].set_wifi_ssid(wifi_ssid.getText().toString());
                    MainActivity.Sensor_Item_Array[pos].set_wifi_password(wifi_password.getText().toString());
                    MainActivity.Sensor_Item_Array[pos].set_info(SensorInfo);
                    MainActivity.Sensor_Item_Array[pos].set_type(SensorType);
                    MainActivity.Sensor_Item_Array[pos].set_config(config_w);

                    MainActivity.Sensor_Item_Array[pos].set_wifi_ssid2(wifi_ssid2.getText().toString());
                    MainActivity.Sensor_Item_Array[pos].set_wifi_password2(wifi_password2.getText().toString());
                    // The stored sleep is the normalised two-character value, the same one placed
                    // in the command.
                    MainActivity.Sensor_Item_Array[pos].set_sleep(send_sleep);

                    // The restore flag is saved from the switch for every type, even for 4IN,
                    // where the switch is hidden once the sensor reports.
                    if (switch_restore.isChecked()) restore_w = "1"; else restore_w = "0";
                    MainActivity.Sensor_Item_Array[pos].set_restore(restore_w);

                    // Closing triggers onPause, which drops the sensor link and rejoins the
                    // previous network.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            });

            // The button is hidden for a new sensor. It only opens the confirmation built by
            // AskDeleteSensor.
            button_delete_sensor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            try {
                AlertDialog ask_delete = AskDeleteSensor();
                ask_delete.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
                }
            });

            // Handles replies broadcast by ClientThread. PARAM_TYPE selects the kind of reply:
            // STATUS_CONNECTION is ignored, and DEVICE_DATA carries JSON whose "config" array
            // describes the sensor.
            br_tcp= new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String s_type = intent.getStringExtra(ClientThread.PARAM_TYPE);
                    String s_data = intent.getStringExtra(ClientThread.PARAM_DATA);

                    if(ClientThread.STATUS_CONNECTION.equals(s_type)) { // connection status, nothing to do
                    }

                    if(ClientThread.DEVICE_DATA.equals(s_type)) { // sensor configuration received
                        try {
                        // A null or empty payload only shows a "No data" toast.
                        if (s_data != null && !s_data.isEmpty()) {
                            try {
                                JSONObject jsonRootObject = new JSONObject(s_data);
                                JSONArray jsonArray = jsonRootObject.getJSONArray("config");
                                // Every element must carry all the keys read below, because
                                // getString throws on a missing key and the catch then drops the
                                // rest of the reply. The values of STATE, PAUSE, 1SER and 2SER are
                                // discarded, but a missing one still throws.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String j_ID = jsonObject.getString("ID");
                                    String j_SSID = jsonObject.getString("SSID");
                                    String j_PASS = jsonObject.getString("PASS");
                                    String j_TYPE = jsonObject.getString("TYPE");
                                    jsonObject.getString("STATE");
                                    String j_SW = jsonObject.getString("SW");
                                    jsonObject.getString("PAUSE");
                                    jsonObject.getString("1SER");
                                    jsonObject.getString("2SER");
                                    String j_2SSID = jsonObject.getString("2SSID");
                                    String j_2PASS = jsonObject.getString("2PASS");
                                    String j_SLEEP = jsonObject.getString("SLEEP");
                                    String j_CONFIG = jsonObject.getString("CONFIG");

                                    // first_load is set before the form is filled. An exception
                                    // part-way, such as an empty CONFIG making substring fail, is
                                    // therefore never retried by a later reply.
                                    if (!first_load) {

                                        first_load = true;

                                            // Example: TYPE "4IN" and SW "12" give "HW:4IN, SW:12,
                                            // ID:".
                                            String s_option = "HW:" + j_TYPE + ", SW:" + j_SW + ", ID:";

                                            SensorID = j_ID;
                                            SensorInfo = s_option;
                                            SensorType = j_TYPE;
                                            SensorConfig = j_CONFIG;

                                            sensor_id.setText(s_option + j_ID);
                                            sensor_id.setVisibility(View.VISIBLE);
                                            wifi_ssid.setText(j_SSID);
                                            // Each field is enabled and filled here once real
                                            // values come from the sensor, overwriting whatever
                                            // the slot supplied.
                                            wifi_ssid.setEnabled(true);
                                            wifi_ssid.setVisibility(View.VISIBLE);
                                            wifi_ssid2.setText(j_2SSID);
                                            wifi_ssid2.setEnabled(true);
                                            wifi_password.setText(j_PASS);
                                            wifi_password.setEnabled(true);
                                            wifi_password.setVisibility(View.VISIBLE);
                                            wifi_password2.setText(j_2PASS);
                                            wifi_password2.setEnabled(true);
                                            sleep.setText(j_SLEEP);
                                            sleep.setEnabled(true);
                                            switch_restore.setEnabled(true);

                                            // The first character of CONFIG sets the restore
                                            // switch for every type. For 4IN this is spinner_1's
                                            // digit, but the switch is hidden for that type just
                                            // below.
                                            if(j_CONFIG.substring(0,1).equals("1")) switch_restore.setChecked(true);
                                            else switch_restore.setChecked(false);

                                            // set_spinners reads the SensorConfig just assigned
                                            // from the reply, so the spinners show the sensor's
                                            // current settings.
                                            if(SensorType.equals("4IN")) {
                                                set_spinners();
                                                switch_restore.setVisibility(View.GONE);
                                                sensor_name_in1.setVisibility(View.VISIBLE);
                                                sensor_name_in2.setVisibility(View.VISIBLE);
                                                sensor_name_in3.setVisibility(View.VISIBLE);
                                                sensor_name_in4.setVisibility(View.VISIBLE);
                                                TextSensorName_in1.setVisibility(View.VISIBLE);
                                                TextSensorName_in2.setVisibility(View.VISIBLE);
                                                TextSensorName_in3.setVisibility(View.VISIBLE);
                                                TextSensorName_in4.setVisibility(View.VISIBLE);

                                                spinner_1.setEnabled(true);
                                                spinner_2.setEnabled(true);
                                                spinner_3.setEnabled(true);
                                                spinner_4.setEnabled(true);
                                                spinner_5.setEnabled(true);
                                                spinner_6.setEnabled(true);

                                                // Outside pro mode the spinners are enabled but keep
                                                // their current visibility. The menu item shows them
                                                // later.
                                                if(pro_mode) {
                                                    TextSpinner_1.setVisibility(View.VISIBLE);
                                                    TextSpinner_2.setVisibility(View.VISIBLE);
                                                    TextSpinner_3.setVisibility(View.VISIBLE);
                                                    TextSpinner_4.setVisibility(View.VISIBLE);
                                                    TextSpinner_5.setVisibility(View.VISIBLE);
                                                    TextSpinner_6.setVisibility(View.VISIBLE);
                                                    spinner_1.setVisibility(View.VISIBLE);
                                                    spinner_2.setVisibility(View.VISIBLE);
                                                    spinner_3.setVisibility(View.VISIBLE);
                                                    spinner_4.setVisibility(View.VISIBLE);
                                                    spinner_5.setVisibility(View.VISIBLE);
                                                    spinner_6.setVisibility(View.VISIBLE);
                                                }

                                            } else {
                                                // For other types the spinners are hidden and
                                                // disabled. Save ignores their positions for these
                                                // types anyway.
                                                if(pro_mode) switch_restore.setVisibility(View.VISIBLE);

                                                sensor_name_in1.setVisibility(View.GONE);
                                                sensor_name_in2.setVisibility(View.GONE);
                                                sensor_name_in3.setVisibility(View.GONE);
                                                sensor_name_in4.setVisibility(View.GONE);
                                                TextSensorName_in1.setVisibility(View.GONE);
                                                TextSensorName_in2.setVisibility(View.GONE);
                                                TextSensorName_in3.setVisibility(View.GONE);
                                                TextSensorName_in4.setVisibility(View.GONE);

                                                TextSpinner_1.setVisibility(View.GONE);
                                                TextSpinner_2.setVisibility(View.GONE);
                                                TextSpinner_3.setVisibility(View.GONE);
                                                TextSpinner_4.setVisibility(View.GONE);
                                                TextSpinner_5.setVisibility(View.GONE);
                                                TextSpinner_6.setVisibility(View.GONE);
                                                spinner_1.setVisibility(View.GONE);
                                                spinner_2.setVisibility(View.GONE);
                                                spinner_3.setVisibility(View.GONE);
                                                spinner_4.setVisibility(View.GONE);
                                                spinner_5.setVisibility(View.GONE);
                                                spinner_6.setVisibility(View.GONE);

                                                spinner_1.setEnabled(false);
                                                spinner_2.setEnabled(false);
                                                spinner_3.setEnabled(false);
                                                spinner_4.setEnabled(false);
                                                spinner_5.setEnabled(false);
                                                spinner_6.setEnabled(false);

                                            }

                                    }

                                }
                            } catch (Exception e) {e.printStackTrace();}
                        } else Toast.makeText(mContext,"No data", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {e.printStackTrace();
                    }}

                }
            };

            // This listens for replies from the client. It is unregistered in onPause and registered
            // again in onResume.
            IntentFilter filter_one = new IntentFilter(ClientThread.TCP_BROADCAST_TO_START_ACTION);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(br_tcp, filter_one);

            // permitAll lifts all StrictMode thread-policy checks for the main thread, so disk or
            // network calls made on it are neither flagged nor penalised.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);

            // This only asks the system to switch networks. The client thread is started later by
            // the connectivity receiver, which onResume registers after onCreate returns.
            connectToOKOWIFI_3();
        } catch (Exception e) {e.printStackTrace(); }
    }

    /**
     * Registers the connectivity receiver on every resume, paired with the unregister in onPause.
     * After a pause it also registers br_tcp again, clears was_client_start and repeats the
     * network switch, because onPause dropped the link and rejoined the previous network.
     */
    @Override
    public void onResume() {
        super.onResume();
            Log.d("ContentValues", "EditActivity onResume");
            try{
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(broadcastReceiver, intentFilter);
                if (was_paused) {
                    was_paused = false;
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(br_tcp, new IntentFilter(ClientThread.TCP_BROADCAST_TO_START_ACTION));
                    was_client_start = false;
                    connectToOKOWIFI_3();
                }
            }catch (Exception e){e.printStackTrace();
            }
    }

    /**
     * Releases in this order: stop taking replies, queue the "75" command, ask the client to close
     * its socket, wait, flag MainActivity, rejoin the previous network, and finally stop watching
     * connectivity.
     */
    @Override
    public void onPause() {
            super.onPause();
            Log.d("ContentValues", "EditActivity onPause");
            try {
                // Replies are no longer needed until the screen resumes. The command and the
                // close_socket request follow in this order.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_tcp);
                was_paused = true;

                //закрываем подключение к устройству
                Intent intentOne = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
                intentOne.putExtra("command","75");
                intentOne.putExtra("password","1234");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentOne);
                //закрываем сокет (рассылку)
                Intent intentTwo = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
                intentTwo.putExtra("command", "");
                intentTwo.putExtra("close_socket", true);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentTwo);

                // Holds the main thread for 500 ms between queuing the two commands and the Wi-Fi
                // switch below.
                try{Thread.sleep(500);} catch(InterruptedException e) {e.printStackTrace();}

                // Raised for MainActivity on every pause. This class never clears it.
                MainActivity.needSendTokenSensor = true;

                // was_disconnect stays true after this, so every later pause rejoins home_netID
                // again. The reconnect in onResume disables it once more.
                if (was_disconnect) {
                    final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(home_netID, true);
                    wifiManager.reconnect();
                    if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "enable prev WiFi network\n");
                }

                unregisterReceiver(broadcastReceiver);

            } catch (Exception e) {e.printStackTrace(); }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ContentValues", "EditActivity onDestroy");
    }

    /**
     * menu_edit supplies the menu_pro item handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The item's own checked state decides the direction. Turning pro off hides the second
        // network, sleep, restore and spinner views for every type. Turning it on shows the second
        // network and sleep fields, plus the spinners for 4IN or the restore switch otherwise.
        // Only visibility changes: hidden fields still go into the saved command and slot.
        if (id == R.id.menu_pro) {

            if(item.isChecked()) {

                item.setChecked(false);

                pro_mode = false;

                wifi_ssid2.setVisibility(View.GONE);
                wifi_password2.setVisibility(View.GONE);
                sleep.setVisibility(View.GONE);
                switch_restore.setVisibility(View.GONE);

                TextSleep.setVisibility(View.GONE);
                TexWiFiPassword_2.setVisibility(View.GONE);
                TexWiFiSSID_2.setVisibility(View.GONE);

                TextSpinner_1.setVisibility(View.GONE);
                TextSpinner_2.setVisibility(View.GONE);
                TextSpinner_3.setVisibility(View.GONE);
                TextSpinner_4.setVisibility(View.GONE);
                TextSpinner_5.setVisibility(View.GONE);
                TextSpinner_6.setVisibility(View.GONE);
                spinner_1.setVisibility(View.GONE);
                spinner_2.setVisibility(View.GONE);
                spinner_3.setVisibility(View.GONE);
                spinner_4.setVisibility(View.GONE);
                spinner_5.setVisibility(View.GONE);
                spinner_6.setVisibility(View.GONE);

            } else {

                item.setChecked(true);

                pro_mode = true;

                wifi_ssid2.setVisibility(View.VISIBLE);
                wifi_password2.setVisibility(View.VISIBLE);
                sleep.setVisibility(View.VISIBLE);
                if(SensorType.equals("4IN")) {

                    TextSpinner_1.setVisibility(View.VISIBLE);
                    TextSpinner_2.setVisibility(View.VISIBLE);
                    TextSpinner_3.setVisibility(View.VISIBLE);
                    TextSpinner_4.setVisibility(View.VISIBLE);
                    TextSpinner_5.setVisibility(View.VISIBLE);
                    TextSpinner_6.setVisibility(View.VISIBLE);
                    spinner_1.setVisibility(View.VISIBLE);
                    spinner_2.setVisibility(View.VISIBLE);
                    spinner_3.setVisibility(View.VISIBLE);
                    spinner_4.setVisibility(View.VISIBLE);
                    spinner_5.setVisibility(View.VISIBLE);
                    spinner_6.setVisibility(View.VISIBLE);
                } else {
                    switch_restore.setVisibility(View.VISIBLE);
                }
                TextSleep.setVisibility(View.VISIBLE);
                TexWiFiPassword_2.setVisibility(View.VISIBLE);
                TexWiFiSSID_2.setVisibility(View.VISIBLE);

            }
            return true;
        }



        // Items other than menu_pro fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the delete confirmation without showing it. Yes replaces the slot with a fresh
     * Sensor_Item marked free ("1"), not silent, with the two default server names, then closes
     * the screen. No only dismisses. Nothing is sent to the sensor in either case.
     */
    private AlertDialog AskDeleteSensor(){
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.confirm_delete))
                .setIcon(R.drawable.ic_delete_black_24dp)
                .setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {

                        try {
                            // Replacing the object rather than clearing fields resets every other
                            // field to Sensor_Item's own defaults.
                            MainActivity.Sensor_Item_Array[pos] = new Sensor_Item();
                            MainActivity.Sensor_Item_Array[pos].set_empty("1");
                            MainActivity.Sensor_Item_Array[pos].set_silent("0");
                            MainActivity.Sensor_Item_Array[pos].set_server("server1.example");
                            MainActivity.Sensor_Item_Array[pos].set_server2("server2.example");

                            finish();
                        } catch (Exception e) {e.printStackTrace();}

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .create();
    }

    /**
     * Needs a config of at least six characters; a shorter one leaves the spinners untouched. Each
     * of the first six characters is parsed as one digit and applied to both the spinner and its
     * position field, so "512032" selects 5, 1, 2, 0, 3, 2. A non-digit throws
     * NumberFormatException, which is caught after the earlier spinners have already been set.
     */
    private void set_spinners() {
        try {
            if (SensorConfig.length() > 5) {

                spinner_1.setSelection(Integer.valueOf(SensorConfig.substring(0, 1)));
                position_spinner_1 = Integer.valueOf(SensorConfig.substring(0, 1));
                spinner_2.setSelection(Integer.valueOf(SensorConfig.substring(1, 2)));
                position_spinner_2 = Integer.valueOf(SensorConfig.substring(1, 2));
                spinner_3.setSelection(Integer.valueOf(SensorConfig.substring(2, 3)));
                position_spinner_3 = Integer.valueOf(SensorConfig.substring(2, 3));
                spinner_4.setSelection(Integer.valueOf(SensorConfig.substring(3, 4)));
                position_spinner_4 = Integer.valueOf(SensorConfig.substring(3, 4));
                spinner_5.setSelection(Integer.valueOf(SensorConfig.substring(4, 5)));
                position_spinner_5 = Integer.valueOf(SensorConfig.substring(4, 5));
                spinner_6.setSelection(Integer.valueOf(SensorConfig.substring(5, 6)));
                position_spinner_6 = Integer.valueOf(SensorConfig.substring(5, 6));

            }
        } catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Adds the sensor network with priority 40 on every call, then uses the first configured entry
     * with the quoted SSID. If Wi-Fi is on and the current SSID differs, it disconnects, enables
     * that entry and reconnects. It then starts a ClientThread at once, without waiting for the
     * connection and even when already on the network. With Wi-Fi off it does nothing beyond
     * adding the network.
     */
    private void connectToOKOWIFI() {

        try{

        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = "\"" + networkSSID + "\"";
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.priority = 40;

        Log.v("rht", "Configuring WPA");
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.preSharedKey = "\"" + networkPass + "\"";

        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int res = wifiManager.addNetwork(wc);
        Log.v("rht", "Add result " + res);

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        // The loop stops at the first matching entry because of the break below.
        for( WifiConfiguration existingConfig : list ) {
            if(existingConfig.SSID != null && existingConfig.SSID.equals("\"" + networkSSID + "\"")) {
                Log.v("rht", "WifiConfiguration SSID " + existingConfig.SSID);

                boolean isDisconnected = false;
                boolean isEnabled = false;
                boolean isReconnected = false;

                if (wifiManager.isWifiEnabled()) {
                    String currentSSID = "";
                    try {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                        currentSSID = wifiInfo.getSSID();

                    } catch (Exception e) {e.printStackTrace();
                    }

                    // getSSID returns the name in quotes, so it is compared with the quoted
                    // wc.SSID.
                    if(!currentSSID.equals(wc.SSID)) {

                        isDisconnected = wifiManager.disconnect();
                        Log.v("rht", "isDisconnected : " + isDisconnected);

                        isEnabled = wifiManager.enableNetwork(existingConfig.networkId, true);
                        Log.v("rht", "isEnabled : " + isEnabled);

                        isReconnected = wifiManager.reconnect();
                        Log.v("rht", "isReconnected : " + isReconnected);
                    }

                        new Thread(new ClientThread(this)).start();
                }

                break;
            }
        }

        } catch (Exception ex) {ex.printStackTrace();
        }
    }

    /**
     * Looks up WifiManager's getWifiApConfiguration and setWifiApConfiguration by name at run time
     * and writes ssid and pass, unquoted, into the device's own hotspot configuration. It then
     * starts a ClientThread and shows a toast. Any exception, such as a missing method, a refused
     * permission or a null configuration, makes it return false.
     */
    public boolean connectToOKOWIFI_2(Context context, String ssid, String pass) {

        try {
            WifiManager wimanager = (WifiManager)   context.getSystemService(Context.WIFI_SERVICE);

            Method method = wimanager.getClass().getMethod("getWifiApConfiguration");
            WifiConfiguration wificonfiguration = (WifiConfiguration) method.invoke(wimanager);
            wificonfiguration.SSID = ssid;
            wificonfiguration.preSharedKey = pass;
            method = wimanager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            method.invoke(wimanager, wificonfiguration);

            new Thread(new ClientThread(this)).start();
            Toast.makeText(mContext,"test ok", Toast.LENGTH_SHORT).show();

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
        
    /**
     * Joins the sensor network without waiting for the result. It turns Wi-Fi on if needed, reuses
     * or adds the network entry, remembers and disables the current network, and then asks the
     * system to connect. The connectivity receiver finishes the job once the connection is
     * reported.
     */
    private void connectToOKOWIFI_3() {

        try{
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"" + networkSSID + "\"";
            wc.status = WifiConfiguration.Status.ENABLED;
            Log.v("rht", "Configuring WPA");
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            wc.preSharedKey = "\"" + networkPass + "\"";

            if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "Старт\n");

            WifiManager wManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // setWifiEnabled returns before Wi-Fi is actually on. The steps below run straight
            // after it in any case.
            if (!(wManager.isWifiEnabled())) {
                wManager.setWifiEnabled(true);
                if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "WiFi был выключен - пробуем включить\n");
            }

            // Reusing an existing entry keeps repeated calls, one per resume after a pause, from
            // adding duplicate configurations.
            int netId = getExistingNetworkId(wc.SSID);
            if (netId == -1) {//if a new connection
                netId = wManager.addNetwork(wc);
                if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "Добавляем сеть OKO-WiFi\n");
            }
            if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "Код сети: " + netId + "\n");

            try{

                WifiInfo currentConnection = wManager.getConnectionInfo();

                // getSSID reports "<unknown ssid>" when no network is joined. Only a real
                // connection is remembered in home_netID and disabled, so the system does not pick
                // it again while the switch is in progress.
                if (currentConnection != null && !((currentConnection.getSSID()).equalsIgnoreCase("<unknown ssid>"))) {
                    home_netID = currentConnection.getNetworkId();
                    was_disconnect = true;
                    wManager.disableNetwork(home_netID);
                    if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "Отключаемся от сети " + currentConnection.getSSID() + "\n");
                }

            } catch(Exception ex){ex.printStackTrace();}

            wManager.disconnect();

            // Passing true as the second argument disables all other configured networks, so the
            // system attempts only the sensor network.
            wManager.enableNetwork(netId, true);
            wManager.reconnect();

            if (test_mode) sensor_test.setText(sensor_test.getText().toString() + "Команда реконнект на сеть OKO-WiFi\n");
            // The connection completes asynchronously. This flag tells the connectivity receiver
            // to start the client when the sensor's SSID is reported as connected.
            need_connect_to_sensor = true;

        } catch (Exception ex) {ex.printStackTrace();
        }
    }

    /**
     * Compares the SSID strings exactly, so the caller must pass the quoted form. The first match
     * wins. A null list, or no match, gives -1, which the caller treats as an entry still to be
     * added.
     */
    private int getExistingNetworkId(String SSID) {
        WifiManager wManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredNetworks = wManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID.equals(SSID)) {
                    return existingConfig.networkId;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the current SSID only when the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR. Every other case returns "" and shows a toast naming the reason, including
     * "<unknown ssid>", Wi-Fi being off, or an exception.
     */
    public static String getWifiName(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager.isWifiEnabled()) {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                if (wifiInfo != null) {
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                    // OBTAINING_IPADDR counts as connected, so a network still receiving its
                    // address is already reported.
                    if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        String SSID = wifiInfo.getSSID();
                        if(SSID.equalsIgnoreCase("<unknown ssid>")){
                            SSID = "";
                            Toast.makeText(context, "You are connected to mobile data", Toast.LENGTH_SHORT).show();
                        }
                        return SSID;
                    } else {Toast.makeText(context, "WIFI not connected", Toast.LENGTH_SHORT).show();return "";}
                } else {Toast.makeText(context, "No WIFI Information", Toast.LENGTH_SHORT).show(); return "";}
            } else {Toast.makeText(context, "WIFI not enabled", Toast.LENGTH_SHORT).show();return "";}
        }
        catch (Exception io){
            Toast.makeText(context, io.getMessage().toString(), Toast.LENGTH_SHORT).show();
            return "";
        }
    } 
    
    /**
     * Watches CONNECTIVITY_ACTION between onResume and onPause and starts the sensor client once
     * Wi-Fi reports a connection to the sensor's SSID. When test_mode is on, every branch also
     * logs to sensor_test.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {

                if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                {if(test_mode) sensor_test.setText(sensor_test.getText().toString() + "CONNECTIVITY_ACTION\n");

                    // A missing EXTRA_NETWORK_TYPE gives -1, which is treated the same as a
                    // non-Wi-Fi event.
                    int type = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

                    if(type == ConnectivityManager.TYPE_WIFI)
                    {
                        NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                        if(networkInfo != null)
                        {
                            if (networkInfo.isConnected()) {

                                WifiManager wifiManager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String ssid = wifiInfo.getSSID();
                                if(test_mode) sensor_test.setText(sensor_test.getText().toString() + "WiFi is connected to " + ssid + "\n");

                                // All three conditions must hold. A connection back to the
                                // previous network does not start a client because its SSID
                                // differs, and a repeated event for the same sensor connection is
                                // skipped because was_client_start is already set.
                                if((need_connect_to_sensor)&&(!was_client_start)&&(ssid.equals("\"" + networkSSID + "\""))) {

                                    was_client_start = true;

                                    // The thread gets the activity context. Its replies return
                                    // through br_tcp, which must already be registered by then.
                                    new Thread(new ClientThread(mContext)).start();

                                    if(test_mode) sensor_test.setText(sensor_test.getText().toString() + "Подключаемся к датчику\n");

                                }

                            } else {
                                if(test_mode) sensor_test.setText(sensor_test.getText().toString() + "WiFi is not connected\n");
                            }
                        }
                    } else if(test_mode) sensor_test.setText(sensor_test.getText().toString() + "not TYPE_WIFI\n");

                }

            } catch (Exception e) {e.printStackTrace();}
        }
    };

    
}
