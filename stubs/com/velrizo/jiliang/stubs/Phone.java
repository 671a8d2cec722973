package com.velrizo.jiliang.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velrizo.jiliang.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the phone, and the app's start command: MainActivity under Robolectric with
 * Bluetooth on, its permissions granted, and a LevelMeter (DRKJ-01) and a Relay (ESP32-RELAY) in
 * range. main() reads page calls from standard input, one a line with its arguments
 * ("connect AA:BB:CC:DD:EE:01 DRKJ-01"; the last argument takes the rest of the line), calls the
 * Bridge method of that name as the page's script would, lets the main looper run its due and
 * delayed work, and prints each return value ("=") and each onNative event the page gets.
 * "gps LAT LNG" gives the phone a last known fix. End of input ends the run.
 */
public class Phone {
    public static final String METER = "AA:BB:CC:DD:EE:01";
    public static final String RELAY = "AA:BB:CC:DD:EE:02";
    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    public final LevelMeter meter = new LevelMeter(adapter, METER, "DRKJ-01");
    public final Relay relay = new Relay(adapter, RELAY, "ESP32-RELAY");
    public MainActivity.Bridge bridge;

    public Phone() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        meter.setLevel(1523);
        meter.setTemperature(235);
        Page.events.clear();
    }

    /** Starts MainActivity and takes the Bridge that it hands its page. */
    public MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(page).getJavascriptInterface("Android");
        run();
        return activity;
    }

    /** Runs what is due, lets both devices answer any scan, then runs the delayed work, and the work it posts, to its end. */
    public void run() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        meter.advertise(adapter.getBluetoothLeScanner());
        relay.advertise(adapter.getBluetoothLeScanner());
        while (!looper.getNextScheduledTaskTime().isZero()) looper.runToEndOfTasks();
    }

    public void gps(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** One line of input: a Bridge call or gps; returns what the call returns. */
    public Object call(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("gps")) {
            String[] at = rest.split("\\s+");
            gps(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            return null;
        }
        for (Method method : MainActivity.Bridge.class.getMethods()) {
            if (!method.getName().equals(words[0])) continue;
            Class<?>[] types = method.getParameterTypes();
            String[] given = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String value = i < given.length ? given[i] : "";
                args[i] = types[i] == int.class ? Integer.parseInt(value) : types[i] == double.class ? Double.parseDouble(value) : types[i] == boolean.class ? Boolean.parseBoolean(value) : value;
            }
            try {
                Object result = method.invoke(bridge, args);
                run();
                return result;
            } catch (InvocationTargetException e) {
                throw (Exception) e.getCause();
            }
        }
        throw new IllegalArgumentException("no such call: " + words[0]);
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The session that main() runs inside Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Page.class)
    public static class Session {
        private int printed;

        @Test
        public void run() throws Exception {
            Phone phone = new Phone();
            phone.start();
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().isEmpty()) continue;
                System.out.println("> " + line.trim());
                try {
                    Object result = phone.call(line);
                    if (result != null) System.out.println("= " + result);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                print();
            }
        }

        private void print() {
            for (; printed < Page.events.size(); printed++) System.out.println(Page.events.get(printed)[0] + " " + Page.events.get(printed)[1]);
        }
    }
}
