/*
 * Robolectric tests of the background check in BackupService and of AlarmService, run against the
 * stub server in AppTest. start() shortens the check period to one second, so each test can
 * rewrite the data file and watch the next tick. ticks() lets more than two periods pass, so a
 * test can prove that something already reported is not posted again. The helpers read the posted
 * notifications, the intents their taps would open, and the count of live timer threads.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The background check and the alarm.
 */
public class BackgroundTest extends AppTest {

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static List<Intent> opened() {
        // Each notification's contentIntent holds the intent that a tap would start.
        return notifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent()).collect(Collectors.toList());
    }

    /** The live threads of java.util.Timer. */
    static long timers() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts live
        // timers.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private static ServiceController<BackupService> start() {
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();
        // Set between create and startCommand so the command already sees a one-second period.
        service.get().periodSeconds = 1;
        return service.startCommand(0, 1);
    }

    private static void ticks() throws InterruptedException {
        // 2500 ms is about two more one-second ticks. waitFor idles the main looper meanwhile, so
        // server replies are handled, and its 10 s limit (500 × 20 ms) is never reached.
        long end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void aTickSendsThePositionAndNotifiesAnAlertOnce() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        // Two alerts one minute old: "11" at the device latitude and "12" a degree north. Only
        // "11" is expected to raise the alert.
        data("", entry("11", "alert", LAT, 1) + "," + entry("12", "alert", LAT + 1, 1));
        ServiceController<BackupService> service = start();
        try {
            waitFor(() -> user(id).get("condition").getAsString().equals("3"));
            assertEquals(String.valueOf(LAT), user(id).get("last_lat").getAsString());
            // The altitude 120 set in AppTest reaches the server as "120.0".
            assertEquals("120.0", user(id).get("last_alt").getAsString());
            assertEquals("11", prefs().getString("last_alert_id", ""));
            // The alarm sound service starts together with the alert.
            assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            Intent alert = opened().get(0);
            assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
            assertEquals("11", alert.getStringExtra("event"));

            // The next tick: the alert's time has passed while the condition is still "3".
            waitFor(() -> prefs().getString("condition", "").equals("0"));
            assertEquals("0", user(id).get("condition").getAsString());
            assertEquals("11", server.events.get(id));
            // After two more ticks there is still one notification: alert "11", stored as
            // last_alert_id, is not posted again.
            ticks();
            assertEquals(1, notifications().size());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void infoAndAStrongQuakeNotifyOnce() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        // A quake five minutes old with magnitude 5.0, plus an info entry, should give exactly two
        // notifications.
        String when = when(5);
        data("{" + when + ",\"enlem\":\"38.4\",\"boylam\":\"27.1\",\"derinlik\":\"8\",\"tip\":\"ML\",\"buyukluk\":\"5.0\",\"yer\":\"Izmir\"}",
                entry("21", "info", LAT, 1));
        ServiceController<BackupService> service = start();
        try {
            // After the first two notifications appear, extra ticks must not repeat them.
            waitFor(() -> notifications().size() == 2);
            ticks();
            assertEquals(2, notifications().size());
            // The info opens Notifications, the quake opens home.
            int info = opened().get(0).getComponent().getClassName().equals(Notifications.class.getName()) ? 0 : 1;
            assertEquals(MainActivity.class.getName(), opened().get(1 - info).getComponent().getClassName());
            // when ends with "saat":"HH:mm:ss". Cutting the last quote and taking the 8 characters
            // before it gives the time; for example, a string ending "12:34:56" plus a quote gives
            // 12:34:56.
            String time = when.substring(when.length() - 9, when.length() - 1);
            assertEquals(app().getString(R.string.quake_notification_message).replace("[TIME]", time)
                    .replace("[PLACE]", "Izmir").replace("[INTENSITY]", "5.0"), shadowOf(notifications().get(1 - info)).getContentText());

            // A quake of 3.9 one minute ago adds no notification, while the 5.0 quake did.
            data("{" + when(1) + ",\"enlem\":\"38.4\",\"boylam\":\"27.1\",\"derinlik\":\"8\",\"tip\":\"ML\",\"buyukluk\":\"3.9\",\"yer\":\"Izmir\"}", "");
            ticks();
            assertEquals(2, notifications().size());

            // A strong quake from yesterday, at a later time of day than now, is not recent.
            data("{" + when(24 * 60 - 10) + ",\"enlem\":\"38.4\",\"boylam\":\"27.1\",\"derinlik\":\"8\",\"tip\":\"ML\",\"buyukluk\":\"5.1\",\"yer\":\"Izmir\"}", "");
            ticks();
            assertEquals(2, notifications().size());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void eachNotificationKeepsItsIntentAndAlertsTheirImportance() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        // One info entry and two alerts, each a minute apart, so three separate notifications are
        // expected.
        data("", entry("41", "info", LAT, 3) + "," + entry("42", "alert", LAT, 2) + "," + entry("43", "alert", LAT, 1));
        ServiceController<BackupService> service = start();
        try {
            waitFor(() -> notifications().size() == 3);
            NotificationManager manager = app().getSystemService(NotificationManager.class);
            for (Notification notification : notifications()) {
                // No content intent has been cancelled, so a later notification did not replace an
                // earlier one's intent.
                assertFalse(shadowOf(notification.contentIntent).isCanceled());
                // Only alert intents carry the "event" extra, and their channel must have maximum
                // importance.
                if (shadowOf(notification.contentIntent).getSavedIntent().hasExtra("event")) {
                    assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel(notification.getChannelId()).getImportance());
                }
            }
        } finally {
            service.destroy();
        }
    }

    @Test
    public void aSecondStartKeepsOneTimer() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        // A baseline, since timers from earlier tests may still be alive.
        long before = timers();
        ServiceController<BackupService> service = start();
        service.startCommand(0, 2);
        // Two start commands leave exactly one new timer thread.
        waitFor(() -> timers() == before + 1);
        service.destroy();
        // Destroying the service ends its timer, so the count returns to the baseline.
        waitFor(() -> timers() == before);
    }

    @Test
    public void removingTheTaskSchedulesARestart() {
        // Only create runs before onTaskRemoved; no start command is needed for the restart to be
        // scheduled.
        Robolectric.buildService(BackupService.class).create().get().onTaskRemoved(new Intent());
        PendingIntent restart = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // The alarm's PendingIntent targets a service, and the next check confirms that it is
        // BackupService.
        assertTrue(shadowOf(restart).isServiceIntent());
        assertEquals(BackupService.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmKeepsSoundingOnASecondStart() throws Exception {
        // Every media source reports a 1000 ms length and no preparation delay, so playback starts
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        waitFor(() -> alarm.get().mediaPlayer.isPlaying());
        Thread.sleep(200); // the thread that started the sound has ended by now
        alarm.startCommand(0, 2);
        // The second start command leaves the same player playing.
        assertTrue(alarm.get().mediaPlayer.isPlaying());
        Robolectric.buildActivity(Login.class).setup();
        // Opening Login stops the alarm service.
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
