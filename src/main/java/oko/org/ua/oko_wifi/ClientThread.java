/*
 * Keeps one TCP connection from the phone to the device over Wi-Fi and relays what it reads to the
 * activities by local broadcast. run registers a receiver that either forwards a command to the
 * socket or stops everything, starts a helper thread, connects, then loops reading lines. Each
 * line clears the reply countdown and is broadcast as connection status plus device data, while a
 * failed or empty read triggers Connect_to_server. The helper thread sends a query every
 * PERIODIC_QUERY seconds and counts connection_alive_second down, closing the socket when no reply
 * comes, which makes the blocked read fail and the loop reconnect. Both threads share the socket,
 * the stop flags and the countdown, which they update under the instance lock.
 */
package oko.org.ua.oko_wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientThread implements Runnable{
    /**
     * Half the reply deadline in seconds; Send_To_Server arms the countdown with twice this, which
     * is 24 ticks of the one-second helper loop.
     */
    public static final int WAIT_SERVER_ANSWER = 12;
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_DATA = "data";
    public static final String STATUS_CONNECTION = "0";// return to activities - data - onnection or no connection
    public static final String DEVICE_DATA = "1";// return to activities - data - data from sensor
    public static final String CLIENT_BROADCAST_RECIEVE_COMMAND = "oko.org.ua.oko_wifi.clientreceivecommand";// broadcast to clien thread for "send command"
    public static final String TCP_BROADCAST_TO_START_ACTION = "oko.org.ua.oko_wifi.servicebackbroadcasttostart";// broadcast to start activity for data from client thread
    public static final String CONNECT_NO = "0";// return broadcast from client thread to activities - No connection
    public static final String CONNECT_TO_SERVER = "1";// return broadcast from client thread to activities - connect to server
    public static final String CONNECT_TO_DEVISE = "2";// return broadcast from client thread to activities - connect to device
    /**
     * Counted in seconds, since the helper thread sleeps one second per cycle: after 30 cycles it
     * sends the query and restarts the count.
     */
    public static final int PERIODIC_QUERY = 30;// Periodic send query to device
    public static final int SERVERPORT = 8888;// server port
    /**
     * Number of one-second sleeps between failed connection attempts, so attempts are about 3
     * seconds apart plus any connect timeout.
     */
    public static final int TRY_CONNECTION_TIMEOUT = 3;// //timeout sec  for connection retry
    /**
     * Prefix the phone's own Wi-Fi address must have before Connect_to_server binds and connects;
     * with any other address the attempt is skipped.
     */
    public static final String LOCAL_IP_START = "192.168.4.";// local ip for test connection to device and not connection to station
    static final String LOG_TAG = "myLogs";
    /**
     * Static so the receiver registered in run can be unregistered at its end; a second
     * ClientThread would replace it.
     */
    public static BroadcastReceiver br_client;
    /**
     * Application context rather than the caller's, so it can outlive the activity that created
     * the thread; static and shared by all instances.
     */
    private static Context mContext;
    private static final int max_data_queue_size = 100;// max queue len
    private static BlockingQueue<String[]>alive_queue = new LinkedBlockingQueue<>(max_data_queue_size);
    public static volatile boolean StartActivity_Started = false;
    /**
     * Set true only after a connection completes and back to false at the start of each reconnect;
     * Send_To_Server drops commands while it is false.
     */
    private static volatile boolean socket_opened = false; // select socket is opened
    /**
     * Replaced in the constructor by the saved server_ip preference, falling back to SERVER_INI.
     */
    private static String ServerIP = "192.168.4.1";
    public static final String SERVER_INI = "192.168.4.1";
    /**
     * Seconds left to wait for a reply, 0 meaning no wait is pending: Send_To_Server arms it, a
     * received line clears it, the helper thread counts it down.
     */
    int connection_alive_second = 0;
    /**
     * Two flags so the reader loop and the helper thread can be stopped together by the
     * close_socket broadcast, or the helper separately at the end of run.
     */
    private volatile boolean stopThread_client = false,stopThread_periodic=false;
    private Socket socket = new Socket();
    /**
     * Set by readData when a read throws; the loop then treats the read as failed even if text
     * came back, until Connect_to_server clears it.
     */
    private volatile boolean socket_timeout=false;
    private int sever_reconnection_count=0;
    /**
     * Created anew after each connection from the new socket's input stream; readData reads lines
     * through it.
     */
    BufferedReader reader_socket=null;

    private int sendNotificationPause=0, mainPause=0, serverConnectPause=0;

    public ClientThread(Context ctx){
        mContext = ctx.getApplicationContext();
        ServerIP = mContext.getSharedPreferences("oko.org.ua.oko_wifi", Context.MODE_PRIVATE).getString("server_ip", SERVER_INI);
        Log.v(this.getClass().getName(), mContext.toString());
    }

    @Override
    public void run() {
        try {
            Log.d(LOG_TAG, "Client thread start");
            br_client = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    try {
                        String command = intent.getStringExtra("command");
                        String password = intent.getStringExtra("password");
                        Boolean close_socket=intent.getBooleanExtra("close_socket", false);
                        Log.d(LOG_TAG, "Client br_onReceive: command = " + command+", close_socket= "+close_socket);
                        // close_socket wins over any command: both stop flags go up and the socket
                        // is closed with a short timeout, which makes the pending readLine throw
                        // so run can leave its loop.
                        if (close_socket){
                            stopThread_client=true;
                            stopThread_periodic=true;
                            socket.setSoTimeout(100);
                            socket.close();
                        }else {
                            Send_To_Server(command, password);
                        }
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Client br_onReceive falure");

                    }
                }
            };
            IntentFilter intFilt = new IntentFilter(CLIENT_BROADCAST_RECIEVE_COMMAND);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(br_client, intFilt);

            // The helper thread starts before the first connection, so its countdown and periodic
            // sends run even while Connect_to_server blocks; those sends are ignored until
            // socket_opened is true.
            periodic_query(mContext);
            Connect_to_server();//connect to server

            int timeout_event=0;
            while (!stopThread_client ) {
                try {
                    // readLine returns null at end of stream; str.length() then throws and the
                    // catch below reconnects, while an empty line takes the else branch and
                    // reconnects too.
                    String str = readData();

                    if (str.length()>0 && !stopThread_client && !socket_timeout) {

                        // Any received line proves the link is alive, so the countdown is cleared
                        // under the same lock the helper thread uses.
                        synchronized (this) { connection_alive_second = 0; }

                        Log.d(LOG_TAG, "Socket received data: "+str );

                        try {
                            // Two broadcasts per line under TCP_BROADCAST_TO_START_ACTION: first
                            // status CONNECT_TO_SERVER, then the raw line as DEVICE_DATA, each
                            // carried in the type and data extras.
                            Intent intent = new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION);
                            intent.putExtra(ClientThread.PARAM_TYPE, ClientThread.STATUS_CONNECTION);
                            intent.putExtra(ClientThread.PARAM_DATA, ClientThread.CONNECT_TO_SERVER);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Intent intent = new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION);
                            intent.putExtra(ClientThread.PARAM_TYPE, ClientThread.DEVICE_DATA);
                            intent.putExtra(ClientThread.PARAM_DATA, str);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else {
                        Log.d(LOG_TAG, "Socket failure");
                        if (!stopThread_client){
                            timeout_event++;
                            Log.d(LOG_TAG, "Socket timeout event #"+timeout_event );
                            Connect_to_server();
                        }
                    }

                } catch (Exception e) {
                    Log.d(LOG_TAG, "Read Socket failure");
                    if (!stopThread_client ) {
                        Connect_to_server();
                    }
                }
            }
            // Reached only after a stop flag is set; marks the socket unusable before closing so a
            // late Send_To_Server call does nothing.
            socket_opened = false;
            if (socket.isConnected()){
                socket.close();
                Log.d(LOG_TAG, "Socket closed");
            }
        } catch (UnknownHostException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_client);
            Log.d(LOG_TAG, "unregister Client_Receiver in Client thread");
        }catch (Exception e){}

        // Both MainActivity flags are raised and stopThread_periodic is set, so the helper thread
        // ends on its next one-second tick even if the receiver never fired.
        MainActivity.Client_Thread_stop =true;
        Log.d(LOG_TAG, "Client thread closed");
        stopThread_periodic=true;
        MainActivity.Periodic_Thread_stop=true;
    }

    /**
     * WifiInfo keeps the IPv4 address in an int with the first octet in the low byte, so bytes are
     * printed lowest first: 0x04030201 gives 1.2.3.4.
     */
    private String getIpAddress(final WifiManager wifiManager) {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final int ipAddr = wifiInfo.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d",
                (ipAddr & 0xff),
                (ipAddr >> 8 & 0xff),
                (ipAddr >> 16 & 0xff),
                (ipAddr >> 24 & 0xff));
    }

    /**
     * Loops until a connection succeeds or stopThread_client is set, so it can block indefinitely
     * while the phone is off the device network.
     */
    private void Connect_to_server() {

        boolean connected = false;
        int count = 0;
        InetAddress server = null;
        socket_opened = false;
        sever_reconnection_count++;

        while (!connected && !stopThread_client) {

            try {
                // Resolved on each attempt so a name that fails once can still resolve later; on
                // failure server keeps its previous value.
                server = InetAddress.getByName(ServerIP);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            try {
                if (socket.isConnected()){
                    socket.close();
                    Log.d(LOG_TAG, "Socket closed");
                }
                ++count;
                Log.d(LOG_TAG, "Try open socket, #"+count);
                // notice device wifi is interrupt
                try {
                    // Each attempt first reports CONNECT_NO to the activities, so the screen shows
                    // no connection during retries.
                    Intent intent = new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION);
                    intent.putExtra(ClientThread.PARAM_TYPE, ClientThread.STATUS_CONNECTION);
                    intent.putExtra(ClientThread.PARAM_DATA, ClientThread.CONNECT_NO);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // open the socket
                try {
                    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        InetSocketAddress endPoint = new InetSocketAddress(server, SERVERPORT);
                        // A fresh Socket per attempt, since a closed or failed socket cannot be
                        // connected again.
                        socket = new Socket();

                        String local_ip = getIpAddress(wifiManager);
                        // connect only when the phone has an address in the device's own network
                        if (local_ip.startsWith(LOCAL_IP_START)) {
                            // Binding to the Wi-Fi address with port 0, any free port, sends the
                            // connection out over that interface; connect then waits up to 8
                            // seconds.
                            socket.bind(new InetSocketAddress(local_ip, 0));
                            try {
                                Intent intent = new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION);
                                intent.putExtra(ClientThread.PARAM_TYPE, ClientThread.STATUS_CONNECTION);
                                intent.putExtra(ClientThread.PARAM_DATA, local_ip);
                            } catch (Exception er) {
                                er.printStackTrace();
                            }
                            socket.connect(endPoint, 8000);//timeout
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Off the device network or refused: not connected, so the pause below comes first.
                connected = socket.isConnected();
            } catch (InterruptedIOException e) {
                System.err.println("Remote host timed out during read operation: " + e);
                Log.d(LOG_TAG, "Error during connection to server: " + e);
         }catch (UnknownHostException e) {
                System.err.println("Error during connection to server: " + e);
         } catch (IOException e) {
                System.err.println("Network I/O error - " + e);
                Log.d(LOG_TAG, "Error during connection to server: " + e);
        }
            if (!connected && !stopThread_client) {
                //try again
                try {
                    // Sleeps in one-second steps and checks the stop flag each time, so a stop
                    // request cuts the wait short.
                    for (int cicle = 0; cicle < TRY_CONNECTION_TIMEOUT; cicle++) {
                        if (!stopThread_client) Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!stopThread_client) {
            socket_opened = true;
            socket_timeout=false;
            try {
                // A read waiting longer than 132 seconds throws, which readData turns into
                // socket_timeout and the loop into a reconnect; this is well above the 30 second
                // query period.
                socket.setSoTimeout(132000);// read timeout
                reader_socket=new BufferedReader(new InputStreamReader(socket.getInputStream()));
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
           // Sends the same query the helper thread sends, so the reply countdown is armed right
           // after connecting.
           Send_To_Server("70", "1234");// first data connection

            if (socket.isConnected()) {
                Log.d(LOG_TAG, "Socket opened: "+sever_reconnection_count );
            }
        }
        return ;
    }

    /**
     * Returns an empty string if the read throws, with socket_timeout set, so the caller
     * reconnects; a null from readLine at end of stream is returned as is.
     */
    private String readData() throws IOException {
        /**
         * read the server's response code and strings
         */
        String line = "";
        try {
            socket.setSoTimeout(132000);//read timeout
            line = reader_socket.readLine();
        } catch (Exception e) {
            e.printStackTrace();
            socket_timeout=true;
            System.err.println("Socket reading error - " + e);
        }
        return line;
    }

    /**
     * Folds the digits left to right, ignoring case: for 1f, 1 then 16*1+15 = 31.
     */
    private int hex2decimal(String s) {
        try {
            String digits = "0123456789ABCDEF";
            s = s.toUpperCase();
            int val = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int d = digits.indexOf(c);
                val = 16 * val + d;
            }
            return val;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Builds COMMAND: followed by password, command and a carriage return, or just COMMAND: and
     * the carriage return for an empty command, and writes it with println, which appends the line
     * separator after it. Does nothing while socket_opened is false.
     */
    private void Send_To_Server(String command,String password) {
        try {
            String command_tcp = "COMMAND:";
        if (socket_opened) {
            PrintWriter out = null;
            if ("".equals(command)) {
                command_tcp = command_tcp + "\r";
            } else {
                command_tcp = command_tcp + password + command + "\r";
            }
            // Starts the 24 s countdown only when none is running, so further sends do not extend
            // the deadline. Locked like the periodic countdown, so a timeout's reset cannot undo it.
            synchronized (this) { if (connection_alive_second==0)connection_alive_second=2*WAIT_SERVER_ANSWER; }
            // Autoflush is on, so println sends at once; each call wraps the same socket output
            // stream in a new writer.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),true);
            out.println(command_tcp);
        }
    }catch (UnknownHostException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    }
        return ;
    }

    private void periodic_query(final Context context){

         new Thread(new Runnable() {
             @Override
             public void run() {
                 int cycle_count=0;
                 try {
                     while (!stopThread_periodic) {

                         try {
                             Thread.sleep(1000);
                             // Counts one-second cycles; the 30th sends the query and restarts the
                             // count.
                             if (++cycle_count == PERIODIC_QUERY) {
                                 cycle_count = 0;
                                 if (!stopThread_periodic) {
                                     Send_To_Server("70", "1234");
                                 }
                             }
                             // no answer within the expected time: close the socket so the reader reconnects
                             // Locked, so a reply's reset is not lost between the read and the write.
                             synchronized (ClientThread.this) {
                                 // Example: armed at 24, the countdown reaches 1 after 23 silent
                                 // seconds, which is below 2, so the socket is closed and the
                                 // countdown cleared; the reader's readLine then throws and it
                                 // reconnects.
                                 if (connection_alive_second>0){
                                     connection_alive_second--;
                                     if (connection_alive_second<2){
                                         socket.setSoTimeout(100);
                                         socket.close();
                                         connection_alive_second=0;
                                     }
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                     Log.d(LOG_TAG, "Periodic query thread closed");
                 } catch(Exception e){
                     e.printStackTrace();
                 }
                 // Set when the loop ends, whether by the stop flag or by an exception escaping
                 // it.
                 MainActivity.Periodic_Thread_stop =true;
             }
         }).start();
    }
    /**
     * Looks up a string resource by its name in this package; getIdentifier returns 0 for an
     * unknown name, and getString then throws Resources.NotFoundException.
     */
    private static String byIdName(Context context, String id) {
        Resources res = context.getResources();
        return res.getString(res.getIdentifier(id, "string", context.getPackageName()));
    }
}
