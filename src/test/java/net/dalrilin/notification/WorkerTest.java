/*
 * Checks the background work end to end in a single test. A user is registered and signed in, the
 * feed is seeded with two entries and MainActivity is built, then the test waits until the user's
 * stored condition reads "3" and two notifications exist. The notification carrying an "event"
 * extra must point at entry 31 on a maximum-importance channel. A second MainActivity launch must
 * start a new run of the unique work without raising the timer count. The test then lets six
 * seconds pass while replies come back with no body.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkerTest extends AppTest {

    /**
     * Blocks on the WorkManager future and keeps the ids of "BackupWorker" runs that succeeded.
     * Checked exceptions are rethrown unchecked so the helper fits inside waitFor lambdas.
     */
    private static Set<UUID> succeeded() {
        try {
            return WorkManager.getInstance(app()).getWorkInfosForUniqueWork("BackupWorker").get().stream()
                    .filter(info -> info.getState() == WorkInfo.State.SUCCEEDED).map(WorkInfo::getId).collect(Collectors.toSet());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One test, as WorkManager stays with the application that it first started with. */
    @Test
    public void theWorkerEnqueuedAtStartChecksLikeTheService() throws Throwable {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        data("", entry("30", "info", LAT, 2) + "," + entry("31", "alert", LAT, 1));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions must hold at the same check, so the condition report and both
        // notifications are in place before the asserts below run.
        waitFor(() -> user(id).get("condition").getAsString().equals("3") && BackgroundTest.notifications().size() == 2);
        assertEquals(String.valueOf(LAT), user(id).get("last_lat").getAsString());
        // The alert is the notification whose content intent carries an "event" extra;
        // findFirst().get() throws, and so fails the test, when none does.
        Notification alert = BackgroundTest.notifications().stream()
                .filter(notification -> shadowOf(notification.contentIntent).getSavedIntent().hasExtra("event")).findFirst().get();
        assertEquals("31", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("event"));
        // The server must have recorded event 31 for this user, the same id the notification
        // opens.
        assertEquals("31", server.events.get(id));
        assertEquals(NotificationManager.IMPORTANCE_MAX,
                app().getSystemService(NotificationManager.class).getNotificationChannel(alert.getChannelId()).getImportance());

        // A later worker replaces the timer of the last one.
        waitFor(() -> !succeeded().isEmpty());
        // Any finished run serves as the baseline; the wait below needs a succeeded run with
        // another id, which the second launch must produce.
        UUID first = succeeded().iterator().next();
        // Equal counts before and after the second launch show that the new run's timer took the
        // old one's place instead of being added.
        long timers = BackgroundTest.timers();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> succeeded().stream().anyMatch(work -> !work.equals(first)));
        Thread.sleep(200); // a timer that was cancelled has ended by now
        assertEquals(timers, BackgroundTest.timers());

        // Its first tick gets replies with no body.
        answering(204, () -> {
            // The deadline is fixed once outside the lambda, so every poll compares the clock
            // against the same instant six seconds ahead.
            long end = System.currentTimeMillis() + 6000;
            waitFor(() -> System.currentTimeMillis() > end);
        });
    }
}
