package net.dalrilin.notification;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AlertServer;

/**
 * Runs the app against the stub server in stubs/, with this device at a known position.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final double LAT = 38.3540, LNG = 38.3100;
    static AlertServer server;
    static Path data;
    static int users;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempFile("data", ".json");
        Files.copy(Path.of("stubs/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new AlertServer(0, data);
        System.setProperty("net.dalrilin.notification.url", server.url());
    }

    @Before
    public void device() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAltitude(120);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Robolectric.setupContentProvider(InitializationProvider.class, "net.dalrilin.notification.androidx-startup");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
    }

    /** A new user on the server, with the given extra fields; returns its reply. */
    static String register(String type, Map<String, String> update) throws Exception {
        String name = "user" + (++users);
        JsonObject reply = server.handle("info_register", Map.of(), Map.of("user_name", name, "pass", "secret", "type", type)).getAsJsonObject();
        String id = reply.getAsJsonArray("result").get(0).getAsJsonObject().get("id").getAsString();
        if (!update.isEmpty()) reply = server.handle("info_update", Map.of("id", id), update).getAsJsonObject();
        return reply.toString();
    }

    /** What the server holds of a user. */
    static JsonObject user(String id) {
        return server.handle("info_show", Map.of("id", id), Map.of()).getAsJsonObject().getAsJsonArray("result").get(0).getAsJsonObject();
    }

    /** Stores a user in "my_settings" as Login and Settings do; returns its id. */
    static String signIn(String reply, String condition) {
        String id = reply.replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        prefs().edit().putString("id", id).putString("name", "Ada").putString("user_object", reply)
                .putString("condition", condition).apply();
        return id;
    }

    /** Runs the main looper until the condition holds, as replies from the server arrive. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Writes the server's data file: quakes and feed entries as JSON objects. */
    static void data(String quakes, String feed) throws java.io.IOException {
        Files.writeString(data, "{\"quakes\":[" + quakes + "],\"feed\":[" + feed + "],\"rescue_points\":[]}");
    }

    /** A feed entry at this latitude, dated the given minutes ago. */
    static String entry(String id, String category, double lat, int minutesAgo) {
        return "{\"id\":\"" + id + "\",\"category\":\"" + category + "\"," + when(minutesAgo) + ",\"tip\":\"Earthquake\","
                + "\"mesaj\":\"Message " + id + "\",\"enlem\":\"" + lat + "\",\"boylam\":\"" + LNG + "\",\"mesafe\":\"10\"}";
    }

    static String when(int minutesAgo) {
        LocalDateTime time = LocalDateTime.now().minusMinutes(minutesAgo);
        return "\"tarih\":\"" + time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "\",\"saat\":\""
                + time.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "\"";
    }

    /**
     * Runs the check while a server that answers every request with this status and no body (no
     * server at all for 0) stands at the stub's address; the stub then comes back, without users.
     */
    static void answering(int status, ThrowingRunnable check) throws Throwable {
        int port = URI.create(server.url()).getPort();
        server.stop();
        HttpServer other = status == 0 ? null : HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        if (other != null) {
            other.createContext("/", ex -> {
                ex.sendResponseHeaders(status, -1);
                ex.close();
            });
            other.start();
        }
        try {
            check.run();
        } finally {
            if (other != null) other.stop(0);
            server = new AlertServer(port, data);
        }
    }

    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
