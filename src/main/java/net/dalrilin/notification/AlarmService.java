package net.dalrilin.notification;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Plays the looping alarm sound from a worker thread for as long as this service exists. The
 * background check starts it as a foreground service, on the alert notifications' channel.
 */
public class AlarmService extends Service {
    MediaPlayer mediaPlayer;
    private final Thread alarmThread = new AlarmThread();

    @Override
    public void onCreate() {
        super.onCreate();
        InitAlert();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1, new NotificationCompat.Builder(this, BackupService.ALERT_NOTIFY_ID)
                .setSmallIcon(R.drawable.icon_bell).build());
        // The thread is started only once: a finished Thread can't be started again, so a repeated
        // start command leaves it as it is.
        if (alarmThread.getState() == Thread.State.NEW) {
            alarmThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        StopAlert();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void InitAlert() {
        mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(100, 100);
    }

    public void StartAlert() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
        Log.d("myLogs", "start alarm service");
    }

    /**
     * Stopping, releasing and ending the service happen only while the sound is playing; otherwise
     * this does nothing.
     */
    public void StopAlert() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            stopSelf();
            super.onDestroy();
            Log.d("myLogs", "stop alarm service");
        }
    }

    private class AlarmThread extends Thread {
        @Override
        public void run() {
            StartAlert();
        }
    }
}
