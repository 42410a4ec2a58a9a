package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The background check and the alarm.
 */
public class BackgroundTest extends AppTest {

    @Test
    public void alarmKeepsSoundingOnASecondStart() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        waitFor(() -> alarm.get().mediaPlayer.isPlaying());
        Thread.sleep(200); // the thread that started the sound has ended by now
        alarm.startCommand(0, 2);
        assertTrue(alarm.get().mediaPlayer.isPlaying());
        Robolectric.buildActivity(Login.class).setup();
        assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
