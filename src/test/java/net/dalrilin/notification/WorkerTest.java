package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkerTest extends AppTest {

    @Test
    public void theWorkerEnqueuedAtStartChecksLikeTheService() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        data("", entry("31", "alert", LAT, 1));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> user(id).get("condition").getAsString().equals("3") && !BackgroundTest.notifications().isEmpty());
        assertEquals(String.valueOf(LAT), user(id).get("last_lat").getAsString());
        assertEquals("31", BackgroundTest.opened().get(0).getStringExtra("event"));
        assertEquals("31", server.events.get(id));
    }
}
