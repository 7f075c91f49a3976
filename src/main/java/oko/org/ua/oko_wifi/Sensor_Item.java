/*
 * Holds one sensor's settings as strings, one field per value the edit screen shows or sends, with
 * a plain getter and setter for most of them. Every field starts as "" rather than null, so
 * callers can compare values with equals without null checks.
 */
package oko.org.ua.oko_wifi;

/**
 * One slot of MainActivity.Sensor_Item_Array: a saved sensor when empty is "0", a free slot when
 * it is "1". Every field is "" until set.
 */
public class Sensor_Item {
    /**
     * "0" marks a saved sensor and "1" a free slot; a fresh instance keeps "", which the start
     * screen's list skips just like a free slot.
     */
    private String empty = "";
    private String name = "";
    /**
     * Names for the four inputs; the edit screen shows these fields for the "4IN" type.
     */
    private String name_in1 = "";
    private String name_in2 = "";
    private String name_in3 = "";
    private String name_in4 = "";
    private String id = "";
    /**
     * Device text such as "HW:4IN, SW:12, ID:"; the edit screen shows it with id appended.
     */
    private String info = "";
    private String type = "";
    /**
     * A digit string with one digit per spinner of the edit screen, for example "210131".
     */
    private String config = "";
    private String wifi_ssid = "";
    private String wifi_password = "";
    /**
     * The second network pair, sent as 2SSID and 2PASS alongside the first pair.
     */
    private String wifi_ssid2 = "";
    private String wifi_password2 = "";
    /**
     * Kept as two digits, such as "05", in the form sent in the SLEEP field.
     */
    private String sleep = "";
    /**
     * Holds "0" when the restore switch is off.
     */
    private String restore = "";
    private String silent = "";
    private String server = "";
    private String server2 = "";

    public String get_empty() { return empty; }
    public void set_empty(String empty) { this.empty = empty; }

    public String get_name() { return name; }
    public void set_name(String name) { this.name = name; }

    public String get_name_in1() { return name_in1; }
    public void set_name_in1(String name_in1) { this.name_in1 = name_in1; }

    public String get_name_in2() { return name_in2; }
    public void set_name_in2(String name_in2) { this.name_in2 = name_in2; }

    public String get_name_in3() { return name_in3; }
    public void set_name_in3(String name_in3) { this.name_in3 = name_in3; }

    public String get_name_in4() { return name_in4; }
    public void set_name_in4(String name_in4) { this.name_in4 = name_in4; }

    public String get_id() { return id; }
    public void set_id(String id) { this.id = id; }

    public String get_info() { return info; }
    public void set_info(String info) { this.info = info; }

    public String get_type() { return type; }
    public void set_type(String type) { this.type = type; }

    public String get_config() { return config; }
    public void set_config(String config) { this.config = config; }

    public String get_wifi_ssid() { return wifi_ssid; }
    public void set_wifi_ssid(String wifi_ssid) { this.wifi_ssid = wifi_ssid; }

    public String get_wifi_password() { return wifi_password; }
    public void set_wifi_password(String wifi_password) { this.wifi_password = wifi_password; }

    public String get_wifi_ssid2() { return wifi_ssid2; }
    public void set_wifi_ssid2(String wifi_ssid2) { this.wifi_ssid2 = wifi_ssid2; }

    public String get_wifi_password2() { return wifi_password2; }
    public void set_wifi_password2(String wifi_password2) { this.wifi_password2 = wifi_password2; }

    public String get_sleep() { return sleep; }
    public void set_sleep(String sleep) { this.sleep = sleep; }

    public String get_restore() { return restore; }
    public void set_restore(String restore) { this.restore = restore; }

    public void set_silent(String silent) { this.silent = silent; }

    public void set_server(String server) { this.server = server; }

    public void set_server2(String server2) { this.server2 = server2; }
}
