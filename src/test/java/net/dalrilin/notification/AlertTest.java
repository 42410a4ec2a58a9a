/*
 * Robolectric tests that run the Alert screen against the stub server set up in AppTest. Each test
 * signs a user in with condition "3", opens Alert, and checks the server's user record, the stored
 * settings and the activity started next. The tests cover three cases: reporting safe with a
 * rescue point nearby, reporting safe with none nearby, and a user the server no longer knows.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Map;


import org.junit.Test;
import org.robolectric.Robolectric;

public class AlertTest extends AppTest {

    /**
     * signIn stores the name "Ada", so once the name changes Alert has loaded the user's record
     * (named "Bea") from the server.
     */
    private static Alert open(String event) throws Exception {
        Alert alert = Robolectric.buildActivity(Alert.class, new Intent(app(), Alert.class).putExtra("event", event)).setup().get();
        waitFor(() -> !prefs().getString("name", "").equals("Ada"));
        return alert;
    }

    @Test
    public void safeReportsTheConditionAndOpensDirections() throws Exception {
        String id = signIn(register("", Map.of("name", "Bea", "defect", "None", "pass", "secret")), "3");
        // Tells the server about event "7" for this user before Alert opens; the test later
        // expects event "7" to be recorded for the user.
        server.handle("info_notify", Map.of("id", id, "event", "7"), Map.of("condition", "3"));
        Alert alert = open("7");
        assertEquals("Bea", prefs().getString("name", ""));
        assertEquals("3", prefs().getString("condition", ""));

        alert.findViewById(R.id.safe).performClick();
        // Tapping safe stops AlarmService at once, before any server reply.
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null && user(id).get("condition").getAsString().equals("1"));
        Intent map = next();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The destination comes from the stub's rescue point data, not from the device position
        // (LAT, LNG).
        assertEquals("https://www.google.com/maps/dir//38.355,38.312", map.getDataString());
        assertTrue(alert.isFinishing());
        assertEquals("7", server.events.get(id));
        // The device latitude reaches the server, so the safe report carries the position.
        assertEquals(String.valueOf(LAT), user(id).get("last_lat").getAsString());
    }

    @Test
    public void withoutARescuePointNearbyItSaysSo() throws Exception {
        String saved = Files.readString(data);
        // Moves the rescue point one degree north, about 111 km, by editing the data file's text.
        // finally restores the file for the other tests.
        Files.writeString(data, saved.replace("38.3550", "39.3550"));
        try {
            String id = signIn(register("", Map.of("name", "Bea", "defect", "Sight")), "3");
            Alert alert = open("8");
            alert.findViewById(R.id.safe).performClick();
            TextView info = alert.findViewById(R.id.notify_info);
            // Without a nearby point the condition becomes "2" instead of "1".
            waitFor(() -> info.getText().length() > 0 && user(id).get("condition").getAsString().equals("2"));
            assertEquals(alert.getString(R.string.map_point_not), info.getText().toString());
        } finally {
            Files.writeString(data, saved);
        }
    }

    @Test
    public void unknownUserGoesBackToLogin() throws Exception {
        String id = signIn(register("", Map.of("name", "Bea")), "3");
        // Deletes the user on the server while the id is still stored on the device.
        server.handle("info_remove", Map.of("id", id), Map.of());
        Robolectric.buildActivity(Alert.class).setup();
        // Alert clears all stored settings once the server does not know the id.
        waitFor(() -> prefs().getAll().isEmpty());
        assertEquals(Login.class.getName(), next().getComponent().getClassName());
    }
}
