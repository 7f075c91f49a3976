/*
 * Drives EditActivity through Robolectric against a SensorStandIn that listens on loopback at
 * ClientThread.SERVERPORT. The activity's real client thread talks TCP to it, while the wifi state
 * is faked through the WifiManager shadow. Each test resets the static MainActivity state, points
 * server_ip at loopback and reports the phone as on a saved Home network. Helpers open the edit
 * screen through the start screen's own handlers and then report the sensor network the activity
 * enabled. Replies reach the screen as broadcasts on the main looper, so waitFor polls while
 * idling that looper.
 */
package oko.org.ua.oko_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * The command sent when the link is made and on each poll; tests that expect nothing saved
     * check that every logged command equals it.
     */
    private static final String QUERY = "COMMAND:123470";

    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;
    private int homeId;
    private ActivityController<MainActivity> main;
    private ActivityController<EditActivity> edit;
    private SensorStandIn sensor;

    @Before
    public void setUp() throws Exception {
        // New instances hold "" rather than the "1" the static block sets, so no slot is listed,
        // and slots never written still read "" later, as the refusal test checks.
        for (int i = 0; i < 1000; i++) MainActivity.Sensor_Item_Array[i] = new Sensor_Item();
        // The leaving test ends with both flags true, so they are cleared before any screen opens.
        MainActivity.Client_Thread_stop = false;
        MainActivity.Periodic_Thread_stop = false;
        // Points server_ip at loopback, where each SensorStandIn listens.
        app.getSharedPreferences("oko.org.ua.oko_wifi", Context.MODE_PRIVATE).edit().putString("server_ip", "127.0.0.1").commit();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Home's id is kept to check that it is disabled while the sensor network is in use and
        // enabled again on leaving.
        homeId = wifi.addNetwork(network("Home"));
        onNetwork("Home", homeId, "192.168.1.20");
        // setup runs create, start and resume, so the list and its click handlers exist before a
        // test clicks them.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        if (edit != null) leave();
        if (sensor != null) {
            // Waits until the client has stopped, or until no link was ever accepted, before
            // closing the SensorStandIn.
            waitFor(() -> MainActivity.Client_Thread_stop || sensor.accepted.get() == 0);
            sensor.close();
        }
    }

    @Test
    public void addsFourInputSensorFromItsConfig() throws Exception {
        // A network named OKO-WiFi is already saved, so the screen must enable that entry: the
        // enabled id equals it and the number of saved networks does not grow.
        int savedOkoId = wifi.addNetwork(network("OKO-WiFi"));
        int networks = wifi.getConfiguredNetworks().size();
        EditActivity activity = addAndConnect(config("4IN", "513262"));

        assertEquals(savedOkoId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals(networks, wifi.getConfiguredNetworks().size());
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
        // The info line joins TYPE, SW and ID from the config map.
        assertEquals("HW:4IN, SW:12, ID:A1B2", text(activity, R.id.sensor_id));
        assertEquals("home", text(activity, R.id.wifi_ssid));
        assertEquals("secret", text(activity, R.id.wifi_password));
        // Each spinner position is one digit of CONFIG, in order: "513262" gives 5, 1, 3, 2, 6, 2.
        assertSpinners(activity, 5, 1, 3, 2, 6, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensor_name_in1).getVisibility());

        type(activity, R.id.sensor_name, "Office");
        type(activity, R.id.sensor_name_in1, "Door");
        type(activity, R.id.sensor_name_in4, "Gate");
        activity.findViewById(R.id.button_save_sensor).performClick();
        // Save sends every field in one command after the code the SensorStandIn was built with:
        // the values read from the sensor (home, secret, spare, spare-pw, SLEEP 24) and the CONFIG
        // digits rebuilt from the spinners.
        String command = "COMMAND:1234SSIDhome,PASSsecret,2SSIDspare,2PASSspare-pw,SLEEP24,CONFIG513262,75";
        waitFor(() -> sensor.commands.contains(command));
        assertTrue(activity.isFinishing());

        // With every slot reset, the new sensor lands in slot 0, with its type and config taken
        // from the sensor and the input names typed here.
        Sensor_Item saved = MainActivity.Sensor_Item_Array[0];
        assertEquals("0", saved.get_empty());
        assertEquals("Door", saved.get_name_in1());
        assertEquals("Gate", saved.get_name_in4());
        assertEquals("4IN", saved.get_type());
        assertEquals("513262", saved.get_config());
        assertEquals("Office", listed(0));
    }

    @Test
    public void addsOtherSensorWithRestoreSwitchAndSleep() throws Exception {
        MainActivity.Sensor_Item_Array[3].set_empty("0");
        MainActivity.Sensor_Item_Array[3].set_name("Old");
        // Slot 3 already holds a sensor, so the new one goes to slot 4 and not to the free slots 0
        // to 2, as checked below.
        EditActivity activity = addAndConnect(config("PIR", "1"));

        Switch restore = activity.findViewById(R.id.switch_restore);
        // For a type other than 4IN the restore switch starts checked and the input-name fields
        // are hidden.
        assertTrue(restore.isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.sensor_name_in1).getVisibility());
        restore.setChecked(false);
        // A one-digit sleep is padded to two digits: "5" is sent as SLEEP05, and the SensorStandIn
        // then reports "05".
        type(activity, R.id.sleep, "5");
        type(activity, R.id.sensor_name, "Hall");
        activity.findViewById(R.id.button_save_sensor).performClick();
        waitFor(() -> sensor.commands.contains("COMMAND:1234SSIDhome,PASSsecret,2SSIDspare,2PASSspare-pw,SLEEP05,CONFIG0,75"));
        assertEquals("05", sensor.get("SLEEP"));

        assertEquals("Hall", MainActivity.Sensor_Item_Array[4].get_name());
        assertEquals("0", MainActivity.Sensor_Item_Array[4].get_restore());
        // Rows follow slot order, so slot 3 comes before slot 4.
        assertEquals("Old", listed(0));
        assertEquals("Hall", listed(1));
    }

    @Test
    public void refusesToSaveWithoutNameOrWithForbiddenSymbols() throws Exception {
        EditActivity activity = addAndConnect(config("PIR", "0"));

        activity.findViewById(R.id.button_save_sensor).performClick();
        // An empty name stops the save with an alert titled enter_sensor_name.
        assertEquals(activity.getString(R.string.enter_sensor_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        type(activity, R.id.sensor_name, "Hall");
        // A ';' in a field stops the save; the password field is cleared while the SSID keeps its
        // value.
        type(activity, R.id.wifi_password, "se;cret");
        activity.findViewById(R.id.button_save_sensor).performClick();
        assertEquals(activity.getString(R.string.forbidden_symbols), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", text(activity, R.id.wifi_password));
        assertEquals("home", text(activity, R.id.wifi_ssid));

        // Idling the looper lets any posted finish or send run before the checks that nothing was
        // saved and only queries were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("", MainActivity.Sensor_Item_Array[0].get_empty());
        for (String command : sensor.commands) assertEquals(QUERY, command);
    }

    @Test
    public void editsSavedSensorFromTheList() throws Exception {
        // Slots 0 and 1 are not "0", so slot 2 becomes row 0. No SensorStandIn is started: the
        // edit writes straight into this object.
        Sensor_Item stored = MainActivity.Sensor_Item_Array[2];
        stored.set_empty("0");
        stored.set_name("Porch");
        stored.set_type("4IN");
        // The screen shows info with id appended, giving "HW:4IN, SW:12, ID:C3".
        stored.set_info("HW:4IN, SW:12, ID:");
        stored.set_id("C3");
        stored.set_wifi_ssid("home");
        stored.set_config("210131");
        stored.set_sleep("02");
        EditActivity activity = openListed(0);

        assertEquals("Porch", text(activity, R.id.sensor_name));
        assertEquals("HW:4IN, SW:12, ID:C3", text(activity, R.id.sensor_id));
        assertEquals("home", text(activity, R.id.wifi_ssid));
        // These are the digits of "210131".
        assertSpinners(activity, 2, 1, 0, 1, 3, 1);

        type(activity, R.id.sensor_name, "Back porch");
        ((Spinner) activity.findViewById(R.id.spinner_6)).setSelection(2);
        // Idling delivers the spinner's selection callback before the save, which replaces the
        // last CONFIG digit: "210131" becomes "210132".
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_save_sensor).performClick();
        assertEquals("Back porch", stored.get_name());
        assertEquals("210132", stored.get_config());
        assertEquals("Back porch", listed(0));
    }

    @Test
    public void deletesOnlyAfterYes() throws Exception {
        MainActivity.Sensor_Item_Array[1].set_empty("0");
        MainActivity.Sensor_Item_Array[1].set_name("Porch");
        EditActivity activity = openListed(0);

        activity.findViewById(R.id.button_delete_sensor).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // "No" only dismisses the dialog; the slot stays saved and the screen stays open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertEquals("0", MainActivity.Sensor_Item_Array[1].get_empty());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_delete_sensor).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_delete), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Yes" marks the slot free with "1" and closes the screen; after a resume the list is
        // empty.
        assertEquals("1", MainActivity.Sensor_Item_Array[1].get_empty());
        assertTrue(activity.isFinishing());
        main.pause().resume();
        assertEquals(0, ((ListView) main.get().findViewById(R.id.sensor_list)).getCount());
    }

    @Test
    public void proModeShowsAndHidesTheFieldsOfTheSensorType() throws Exception {
        MainActivity.Sensor_Item_Array[0].set_empty("0");
        MainActivity.Sensor_Item_Array[0].set_type("4IN");
        MainActivity.Sensor_Item_Array[1].set_empty("0");
        MainActivity.Sensor_Item_Array[1].set_type("PIR");
        EditActivity fourInputs = openListed(0);
        RoboMenu menu = new RoboMenu(fourInputs);
        // The menu is built and its items are dispatched by hand through the activity's own
        // callbacks.
        fourInputs.onCreateOptionsMenu(menu);
        MenuItem pro = menu.findItem(R.id.menu_pro);
        assertTrue(pro.isCheckable());

        fourInputs.onOptionsItemSelected(pro);
        assertTrue(pro.isChecked());
        // For 4IN, pro mode shows the second network, sleep, the spinners and their labels but not
        // the restore switch; unchecking hides them again.
        for (int id : new int[]{R.id.wifi_ssid2, R.id.wifi_password2, R.id.sleep, R.id.spinner_1, R.id.spinner_6, R.id.TextSpinner_3})
            assertEquals(View.VISIBLE, fourInputs.findViewById(id).getVisibility());
        assertEquals(View.GONE, fourInputs.findViewById(R.id.switch_restore).getVisibility());
        fourInputs.onOptionsItemSelected(pro);
        assertFalse(pro.isChecked());
        for (int id : new int[]{R.id.wifi_ssid2, R.id.wifi_password2, R.id.sleep, R.id.spinner_1, R.id.spinner_6, R.id.TextSpinner_3})
            assertEquals(View.GONE, fourInputs.findViewById(id).getVisibility());
        // The first screen is paused before the second opens, so only one client runs.
        leave();

        EditActivity other = openListed(1);
        // A bare item carrying only the menu id is enough to switch pro mode; for this other type
        // it shows the restore switch and not the spinners.
        other.onOptionsItemSelected(new RoboMenuItem(R.id.menu_pro));
        assertEquals(View.VISIBLE, other.findViewById(R.id.switch_restore).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.spinner_1).getVisibility());
    }

    @Test
    public void loadSoftwareSendsTheCommandAndCloses() throws Exception {
        EditActivity activity = addAndConnect(config("PIR", "0"));
        // The screen closes at once and the command reaches the SensorStandIn afterwards, so the
        // wait comes after the finishing check.
        activity.findViewById(R.id.button_load_sw).performClick();
        assertTrue(activity.isFinishing());
        waitFor(() -> sensor.commands.contains("COMMAND:123460tiny,75"));
    }

    @Test
    public void leavingEndsTheClientAndReturnsToTheHomeNetwork() throws Exception {
        addAndConnect(config("PIR", "0"));
        // Pausing stops both threads, sends a last command, closes the link, enables Home again
        // and sets needSendTokenSensor.
        leave();
        waitFor(() -> MainActivity.Client_Thread_stop && MainActivity.Periodic_Thread_stop);
        assertEquals("COMMAND:123475", sensor.commands.get(sensor.commands.size() - 1));
        waitFor(() -> sensor.open.get() == 0);
        assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertTrue(MainActivity.needSendTokenSensor);
    }

    @Test
    public void unansweredLinkIsDroppedAndQueriedAgain() throws Exception {
        // The SensorStandIn accepts links but never replies.
        sensor = new SensorStandIn("127.0.0.1", ClientThread.SERVERPORT, "1234", config("PIR", "0"));
        sensor.answering = false;
        openAdd();
        onSensorNetwork();
        // the query is sent on connecting, again on reconnecting after ~23 s of silence, and every 30 s
        waitFor(() -> sensor.commands.size() >= 3);
        // There are two accepts, the first link and one reconnect, and all traffic is queries
        // because nothing answered.
        assertEquals(2, sensor.accepted.get());
        for (String command : sensor.commands) assertEquals(QUERY, command);
    }

    @Test
    public void refusedLinkIsReportedAndTriedAgainAfterAPause() throws Exception {
        List<String> status = new CopyOnWriteArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only connection-status broadcasts are kept, recorded by their PARAM_DATA value.
                if (ClientThread.STATUS_CONNECTION.equals(intent.getStringExtra(ClientThread.PARAM_TYPE)))
                    status.add(intent.getStringExtra(ClientThread.PARAM_DATA));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter(ClientThread.TCP_BROADCAST_TO_START_ACTION));
        EditActivity activity = openAdd();
        onSensorNetwork();
        // no sensor listens yet: one refused try, told to the screens, then a pause
        waitFor(() -> status.contains(ClientThread.CONNECT_NO));
        // After a further second with the looper idled there is still one status, so the client
        // waits before its next try.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, status.size());

        // The SensorStandIn starts only now; the client's later retry links to it once, and the
        // reply fills the form.
        sensor = new SensorStandIn("127.0.0.1", ClientThread.SERVERPORT, "1234", config("PIR", "0"));
        waitFor(() -> activity.findViewById(R.id.sensor_id).getVisibility() == View.VISIBLE);
        assertEquals(1, sensor.accepted.get());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    @Test
    public void resumedScreenTakesUpTheRepliesAndTheSensorLinkAgain() throws Exception {
        // the display goes off and on before the sensor network is up, and again once linked
        EditActivity activity = openAdd();
        // This is the network the screen enabled when it opened.
        int okoId = shadowOf(wifi).getLastEnabledNetwork().first;
        edit.pause();
        // Home is reported while the screen is paused; on resume the screen enables its own
        // network again and keeps Home disabled.
        onNetwork("Home", homeId, "192.168.1.20");
        edit.resume();
        assertEquals(okoId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        assertFalse(shadowOf(wifi).isNetworkEnabled(homeId));
        sensor = new SensorStandIn("127.0.0.1", ClientThread.SERVERPORT, "1234", config("PIR", "0"));
        onSensorNetwork();
        waitFor(() -> activity.findViewById(R.id.sensor_id).getVisibility() == View.VISIBLE);

        edit.pause();
        // Pausing after the link is made ends the client and closes its link.
        waitFor(() -> MainActivity.Client_Thread_stop && sensor.open.get() == 0);
        // The flag stays set after that pause; it is cleared here, as setUp does, before the
        // screen resumes.
        MainActivity.Client_Thread_stop = false;
        onNetwork("Home", homeId, "192.168.1.20");
        edit.resume();
        onSensorNetwork();
        // A second accept followed by a fresh query shows the link was made again; the save then
        // goes over that new link.
        waitFor(() -> sensor.accepted.get() == 2 && sensor.commands.get(sensor.commands.size() - 1).equals(QUERY));
        type(activity, R.id.sensor_name, "Hall");
        activity.findViewById(R.id.button_save_sensor).performClick();
        waitFor(() -> sensor.commands.contains("COMMAND:1234SSIDhome,PASSsecret,2SSIDspare,2PASSspare-pw,SLEEP24,CONFIG0,75"));
    }

    @Test
    public void connectsUnderALocaleWithOtherDigits() throws Exception {
        Locale locale = Locale.getDefault();
        // Egyptian Arabic formats numbers with Arabic-Indic digits by default, so linking must not
        // depend on locale-formatted digits. The default locale is restored in finally so later
        // tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            addAndConnect(config("PIR", "0"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void getWifiNameGivesTheQuotedSsidOnlyWhenConnected() throws Exception {
        onNetwork("OKO-WiFi", 1, "192.168.4.2");
        // The SSID comes back in quotes; with wifi off the result is "" and a toast reports it.
        assertEquals("\"OKO-WiFi\"", EditActivity.getWifiName(app));
        wifi.setWifiEnabled(false);
        assertEquals("", EditActivity.getWifiName(app));
        assertEquals("WIFI not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectToOkoWifi2RewritesTheHotspotAndStartsTheClient() throws Exception {
        sensor = new SensorStandIn("127.0.0.1", ClientThread.SERVERPORT, "1234", config("PIR", "0"));
        EditActivity activity = openAdd();
        onNetwork("OKO-WiFi", 1, "192.168.4.2");
        // An empty hotspot configuration is set first, so the checks below see only values the
        // method wrote.
        wifi.setWifiApConfiguration(new WifiConfiguration());

        // The method returns true, writes the hotspot SSID and key, shows a toast and starts a
        // client that sends the query.
        assertTrue(activity.connectToOKOWIFI_2(activity, "MyHotspot", "hotspot-pw"));
        assertEquals("MyHotspot", wifi.getWifiApConfiguration().SSID);
        assertEquals("hotspot-pw", wifi.getWifiApConfiguration().preSharedKey);
        assertEquals("test ok", ShadowToast.getTextOfLatestToast());
        waitFor(() -> sensor.commands.contains(QUERY));
    }

    /** Leaving the screen ends its client. */
    private void leave() {
        edit.pause();
        // Cleared so tearDown does not pause the same controller twice.
        edit = null;
    }

    private EditActivity openAdd() {
        main.get().findViewById(R.id.button_add_sensor).performClick();
        // The click only queues an intent; a new controller is built from it and set up through
        // resume.
        edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return edit.get();
    }

    private EditActivity openListed(int row) {
        // The list is rebuilt on resume, so its rows reflect the array as the test left it; row is
        // a list position, not a slot.
        main.pause().resume();
        ListView list = main.get().findViewById(R.id.sensor_list);
        list.performItemClick(null, row, 0);
        edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        return edit.get();
    }

    /** Adds a sensor from the main screen; the phone joins OKO-WiFi and the form fills from the stand-in. */
    private EditActivity addAndConnect(Map<String, String> config) throws Exception {
        sensor = new SensorStandIn("127.0.0.1", ClientThread.SERVERPORT, "1234", config);
        EditActivity activity = openAdd();
        onSensorNetwork();
        // The info line becomes visible once the sensor's reply has been shown, which marks the
        // form as filled.
        waitFor(() -> activity.findViewById(R.id.sensor_id).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The phone reports that it is on the network EditActivity enabled, with an address in it. */
    private void onSensorNetwork() throws Exception {
        // Reports a connection to whatever network id the screen last enabled, then sends the
        // connectivity broadcast the screen reacts to.
        onNetwork("OKO-WiFi", shadowOf(wifi).getLastEnabledNetwork().first, "192.168.4.2");
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    private void onNetwork(String ssid, int networkId, String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        // COMPLETED makes the shadow's connection info count as connected.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private static WifiConfiguration network(String ssid) {
        WifiConfiguration network = new WifiConfiguration();
        // Saved SSIDs are quoted, as WifiConfiguration stores them.
        network.SSID = "\"" + ssid + "\"";
        return network;
    }

    private static Map<String, String> config(String type, String config) {
        // A LinkedHashMap keeps the fields in the listed order. ID appears in the info line,
        // 2SSID, 2PASS and SLEEP come back in the save command, and CONFIG sets the spinners.
        Map<String, String> values = new LinkedHashMap<>();
        String[][] fields = {{"ID", "A1B2"}, {"SSID", "home"}, {"PASS", "secret"}, {"TYPE", type}, {"STATE", "0"},
                {"SW", "12"}, {"PAUSE", "0"}, {"1SER", "server1.example"}, {"2SER", "server2.example"},
                {"2SSID", "spare"}, {"2PASS", "spare-pw"}, {"SLEEP", "24"}, {"CONFIG", config}};
        for (String[] field : fields) values.put(field[0], field[1]);
        return values;
    }

    private String listed(int row) {
        // Resuming rebuilds the list, so the row shows the array as it is now.
        main.pause().resume();
        return (String) ((ListView) main.get().findViewById(R.id.sensor_list)).getAdapter().getItem(row);
    }

    private static String text(EditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(EditActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Expects one position per spinner; passing fewer than six throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void assertSpinners(EditActivity activity, int... positions) {
        int[] ids = {R.id.spinner_1, R.id.spinner_2, R.id.spinner_3, R.id.spinner_4, R.id.spinner_5, R.id.spinner_6};
        for (int i = 0; i < 6; i++)
            assertEquals(positions[i], ((Spinner) activity.findViewById(ids[i])).getSelectedItemPosition());
    }

    /** Runs the main looper, where the client's broadcasts arrive, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 60 s. Each pass idles the main looper so the client's broadcasts are
        // delivered, then sleeps 20 ms so the client thread can run.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
