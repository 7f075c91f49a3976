package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an OKO-WiFi sensor, a device that can't be had here: a TCP server on the address and
 * port it is given. Each line "COMMAND:<password>70" is answered with its current config as one
 * JSON line {"config":[{...}]}; a command of tagged fields such as
 * "SSIDhome,PASSpw,2SSID,2PASS,SLEEP24,CONFIG1,75" changes that config. Every line it gets is kept
 * in order, without its "\r", in commands.
 */
public class SensorStandIn implements Closeable {
    private static final String[] FIELDS = {"2SSID", "2PASS", "SSID", "PASS", "SLEEP", "CONFIG"};

    /** ID, SSID, PASS, TYPE, STATE, SW, PAUSE, 1SER, 2SER, 2SSID, 2PASS, SLEEP and CONFIG. */
    private final Map<String, String> config = new LinkedHashMap<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final AtomicInteger accepted = new AtomicInteger();
    public final AtomicInteger open = new AtomicInteger();
    /** While false, queries go unanswered, as from a sensor that has gone quiet. */
    public volatile boolean answering = true;

    private final String password;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public SensorStandIn(String address, int port, String password, Map<String, String> config) throws IOException {
        this.password = password;
        this.config.putAll(config);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread acceptor = new Thread(this::accept, "sensor stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                accepted.incrementAndGet();
                open.incrementAndGet();
                Thread reader = new Thread(() -> serve(client), "sensor stand-in client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // close() ends the server
        }
    }

    private void serve(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replace("\r", "");
                commands.add(line);
                String prefix = "COMMAND:" + password;
                if (!line.startsWith(prefix)) continue;
                String command = line.substring(prefix.length());
                if (!command.equals("70")) take(command);
                else if (answering) out.println(answer());
            }
        } catch (Exception gone) {
            // the phone closed the link
        } finally {
            open.decrementAndGet();
        }
    }

    private synchronized String answer() throws Exception {
        return new JSONObject().put("config", new JSONArray().put(new JSONObject(config))).toString();
    }

    private synchronized void take(String command) {
        for (String part : command.split(",")) {
            for (String field : FIELDS) {
                if (part.startsWith(field)) {
                    config.put(field, part.substring(field.length()));
                    break;
                }
            }
        }
    }

    /** The value of one field of the current config. */
    public synchronized String get(String field) {
        return config.get(field);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }
}
