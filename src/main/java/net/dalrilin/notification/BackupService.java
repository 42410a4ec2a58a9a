/*
 * Runs as a sticky background service that, for a user whose id is stored in the "my_settings"
 * preferences, polls a server every periodSeconds seconds and raises local notifications. Each
 * timer tick posts to the main looper. There GetAlert reports the device position, fetches alerts
 * and filters them by distance and by timestamps saved earlier, and then GetQuake checks only the
 * newest quake against a magnitude threshold and a 40-minute window. The preferences are the
 * shared state: they hold the user id, the current condition and the last alert, info and quake
 * objects, so a repeat of something already notified is skipped. createNotification picks the
 * target screen and channel by type. When the app's task is removed, an alarm starts the service
 * again one second later.
 */
package net.dalrilin.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrilin.notification.utils.GPSTracker;
import net.dalrilin.notification.utils.NetworkClient;
import net.dalrilin.notification.utils.NetworkUtils;
import net.dalrilin.notification.utils.RetrofitInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BackupService extends Service {
    /**
     * Used twice: as the channel passed to the builder, and as the display name of both channels
     * created on Android 8.0 and above.
     */
    private static final String CHANNEL_ID = "Alert Service Channel";
    /**
     * Channel id for every non-alert notification, which means info items and quakes.
     */
    private static final String NOTIFY_ID = "101";
    /** Alerts have a channel of their own, as a channel keeps the importance it was created with. */
    static final String ALERT_NOTIFY_ID = "102";
    /**
     * Read only inside startTimer, so a new value takes effect at the next startTimer call.
     */
    int periodSeconds = 30;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Serves both as the PendingIntent request code and as the notification id. It is raised after
     * each notify, so ids run 10, 11, 12 and so on, and they start again at 10 whenever a new
     * service instance is created.
     */
    private int notifyCounter = 10;
    private GPSTracker gps;
    private RetrofitInterface retrofitInterface;
    private String userID;
    /**
     * These keep their previous values on a tick without a location fix, and they are 0.0 until
     * the first fix.
     */
    private double currLat, currLng;
    /**
     * Stays null until the first tick on which gps.canGetLocation() is true.
     */
    private String currAlt;
    private String userCondition;
    private SharedPreferences mSettings;
    /**
     * Captured before the alert request is sent, so the callback compares alert times with the
     * moment of the request rather than the moment of the reply.
     */
    private String currentTime;
    private String lastEventID;
    /**
     * Every tick's work runs on this main-thread handler, so the fields above are read and written
     * from a single thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        // The user id is read only once here, so a later change to "id" is seen only after the
        // service is created again.
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
        mSettings = getSharedPreferences("my_settings", MODE_PRIVATE);
        userID = mSettings.getString("id", "");
        gps = new GPSTracker(getApplicationContext());
        Log.d("myLogs",  "AlarmCheckService onCreate() user id " + userID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("myLogs", "onStartCommand()");
        super.onStartCommand(intent, flags, startId);
        // Without a stored id no timer starts, but START_STICKY is still returned, so the system
        // may recreate the service, which then stays idle.
        if (!userID.equals("")) {
            startTimer();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer here stops further ticks once the service is destroyed.
        stopTimerTask();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    public void startTimer() {
        //set a new Timer in place of a running one
        stopTimerTask();
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 5000ms the TimerTask will run every periodSeconds seconds
        timer.schedule(timerTask, 5000,  periodSeconds * 1000);
    }

    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // A cancelled Timer cannot schedule again, which is why startTimer always builds a new
            // one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A TimerTask can be scheduled only once, so each startTimer needs a fresh instance, created
     * here.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // GetAlert runs first. Posting to the main looper keeps these field updates off
                // the Timer thread.
                handler.post(() -> {
                    GetAlert();
                    GetQuake();
                });
            }
        };
    }

    /**
     * Sends the position first, then snapshots the condition, the time and the last alert id
     * before the request. The callback compares against these snapshots even after it rewrites the
     * same preferences within the loop.
     */
    private void GetAlert() {

        if (gps.canGetLocation()) { //set last known location
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
            // If reading the altitude throws, currAlt stays "0" rather than keeping the previous
            // altitude.
            currAlt = "0";
            try {
                currAlt = String.valueOf(gps.getLocation().getAltitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The position is posted on every tick, even without a fix, in which case the previous or
        // zero coordinates are sent.
        SendRelocation(String.valueOf(currLat), String.valueOf(currLng), currAlt);

        userCondition = mSettings.getString("condition", "");
        currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        lastEventID = mSettings.getString("last_alert_id", "");
        Log.d("myLogs", "BackupService GetAlert() current condition: " + userCondition);

        retrofitInterface.GetAlert().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // A failed status is dropped without logging, and the next tick simply tries
                // again.
                if (!response.isSuccessful()) {
                    return;
                }

                if (response.body() != null && !response.body().toString().equals("")) {
                    try {
                        // The Gson array is turned into text and parsed again with org.json, which
                        // the rest of this loop relies on.
                        JSONArray alerts = new JSONArray(response.body().toString());
                        for (int i = 0; i < alerts.length(); i++) {
                            JSONObject jsonobject = alerts.getJSONObject(i);
                            double alertLat = jsonobject.getDouble("enlem");
                            double alertLng = jsonobject.getDouble("boylam");
                            double alertRadius = jsonobject.getDouble("mesafe");

                            //distance in kilometers
                            float[] results = new float[3];
                            Location.distanceBetween(currLat, currLng, alertLat, alertLng, results);
                            // results[0] is in metres, so for example 12,500 m becomes 12.5 km.
                            double distance = results[0] / 1000.0F;

                            String alertId = jsonobject.getString("id");
                            String alertCat = jsonobject.getString("category"); //alert or info
                            String alertDate = jsonobject.getString("tarih");
                            String alertType = jsonobject.getString("tip");
                            String alertHeading = alertDate + " " + jsonobject.getString("mesaj");

                            SimpleDateFormat localTimeAlert = new SimpleDateFormat("HH:mm:ss");
                            Date alertTime = localTimeAlert.parse(jsonobject.getString("saat"));
                            Date date = localTimeAlert.parse(currentTime);
                            // Only the time of day is compared, not the date. For example,
                            // 14:10:00 is after 14:05:00 and gives true, but an alert at 23:59:00
                            // checked at 00:01:00 gives false.
                            boolean validTime = Objects.requireNonNull(date).after(alertTime); //true if alert has just come

                            SimpleDateFormat localDatetimeAlert = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                            Date alertDatetime = localDatetimeAlert.parse(alertDate + " " + jsonobject.getString("saat"));
                            // With no saved last_alert_date, every alert in range counts as new.
                            boolean validAlert = true; //alert is newer then last notified object
                            if (!mSettings.getString("last_alert_date", "").equals("")) {
                                Date lastNotifiedTime = localDatetimeAlert.parse(mSettings.getString("last_alert_date", "" ) + " " + mSettings.getString("last_alert_time", ""));
                                // after() is strict, so an alert whose date and time equal the
                                // saved ones is not raised again.
                                validAlert = alertDatetime.after(lastNotifiedTime);
                            }

                            // Info items are tracked apart from alerts, against the date and time
                            // fields of the saved notify_object.
                            boolean validInfo = true; //info is newer then last notified object
                            if (!mSettings.getString("notify_object", "").equals("")) {
                                Date lastNotifiedInfoTime = localDatetimeAlert.parse(NetworkUtils.getJsonField(mSettings.getString("notify_object", ""), "tarih") + " " + NetworkUtils.getJsonField(mSettings.getString("notify_object", ""), "saat"));
                                validInfo = alertDatetime.after(lastNotifiedInfoTime);
                            }

                            // mesafe is compared with kilometres. For example, a distance of 12.5
                            // with a mesafe of 20 passes, and with a mesafe of 10 it is skipped.
                            if (distance <= alertRadius) {
                                if (alertCat.equals("info")) {
                                    if( validInfo) {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        // The whole object is saved, and its date and time become
                                        // the baseline for validInfo on later ticks.
                                        editor.putString("notify_object", jsonobject.toString());
                                        editor.apply();
                                        createNotification(alertType, alertHeading, alertCat, alertId); //without actions. Open Notification page when clicked
                                    }
                                } else {
                                    if (validAlert) {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putString("last_alert_id", alertId);           //real alert ID
                                        editor.putString("last_alert_date", jsonobject.getString("tarih"));
                                        editor.putString("last_alert_time", jsonobject.getString("saat"));
                                        editor.putString("last_object", jsonobject.toString());
                                        // Condition "3" is set locally at once, but SendCondition
                                        // replaces it with the server's value when a reply body
                                        // arrives.
                                        editor.putString("condition", "3");
                                        editor.apply();

                                        Log.d("myLogs", "BackupService GetAlert() save to preference condition 3");

                                        // Starts AlarmService as a foreground service before the
                                        // condition is sent and before this notification is
                                        // posted.
                                        ContextCompat.startForegroundService(BackupService.this, new Intent(BackupService.this, AlarmService.class));
                                        SendCondition(alertId, String.valueOf(currLat), String.valueOf(currLng), currAlt, "3");
                                        createNotification(alertType, alertHeading, alertCat, alertId);
                                    }
                                    // lastEventID and userCondition are the snapshots taken before
                                    // the request. On the tick that first stores an alert, they
                                    // still hold the older values, so the resend to "0" happens
                                    // only on a later tick while the same alert stays in range.
                                    if (lastEventID.equals(alertId) && userCondition.equals("3") && validTime ) {
                                        SendCondition(alertId, String.valueOf(currLat), String.valueOf(currLng), currAlt, "0");
                                        Log.d("myLogs","BackupService GetAlert() resend condition");
                                    }
                                }

                            }
                        }
                    } catch (JSONException | ParseException e) {
                        // The try block wraps the whole loop, so one bad field or date skips every
                        // alert after it in this response.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                Log.d("myLogs",  "getAlert() in BackupService call error: " + t.getMessage());
            }
        });
    }

    /*
     * GetQuake
     * Called by the timer.
     * Fetches the list of latest earthquakes.
     */
    private void GetQuake() {

        // Runs right after GetAlert on the same tick, but the two requests complete independently
        // of each other.
        retrofitInterface.GetQuake().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs",  "BackupService GetQuake message: " + response.message() + "; code: " + response.code());
                    return;
                }
                // Hands on the raw array text, and GetQuakeList parses it again.
                if (response.body() != null) GetQuakeList(response.body().toString());
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                Log.d("myLogs",  "BackupService GetQuake error: " + t.getMessage());
            }
        });

    }

    /**
     * Looks only at element 0. An empty array makes getJSONObject(0) throw JSONException, which is
     * caught below, so nothing is notified.
     */
    private void GetQuakeList(String quakeList) {

        if (quakeList != null && !quakeList.equals("")) {

            try {

                JSONArray quakes = new JSONArray(quakeList);
                JSONObject jsonobject = quakes.getJSONObject(0);
                // Fetches the same "my_settings" preferences again before reading the threshold
                // and the last quake.
                mSettings = getSharedPreferences("my_settings", MODE_PRIVATE);

                // With no saved threshold the default is 4, so for example a quake of magnitude
                // 4.2 seen 25 minutes after its time is notified.
                int maxDegree = mSettings.getInt("max_degree", 4);
                String lastLocalQuake = mSettings.getString("quake_object", "");

                // Duplicates are found by comparing the whole object as text, so any change in a
                // field's value makes the same quake count as new.
                final String quakeObject = jsonobject.toString();
                String quakeTime = jsonobject.getString("saat");

                SimpleDateFormat localTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                Date quakeDate = localTime.parse(jsonobject.getString("tarih") + " " + jsonobject.getString("saat"));
                Date now = new Date();

                // Date and time of day both count, so a quake from an earlier day is never recent.
                // For example, 12:30:00 minus 12:05:00 on the same day is 1,500,000 ms, which
                // gives 25 minutes.
                int minute_diff = (int) ((now.getTime() - Objects.requireNonNull(quakeDate).getTime()) / (60 * 1000));
                String notifyText = getString(R.string.quake_notification_message);
                double quakePower = jsonobject.getDouble("buyukluk");
                Log.d("myLogs", "BackupService quake intensity: " + quakePower + "; minute " + minute_diff);

                // A quake time ahead of now gives a negative minute_diff, which also passes the
                // 40-minute check.
                if ( minute_diff <= 40 && quakePower >= maxDegree ) {

                    if (!lastLocalQuake.equals(quakeObject) ) {
                        Log.d("myLogs", "send notify");
                        // The [TIME], [PLACE] and [INTENSITY] placeholders in the string resource
                        // are filled from the quake's saat, yer and buyukluk fields.
                        notifyText = notifyText.replace("[TIME]", quakeTime);
                        notifyText = notifyText.replace("[PLACE]", jsonobject.getString("yer"));
                        notifyText = notifyText.replace("[INTENSITY]", String.valueOf(quakePower));

                        // The type "quake" opens MainActivity at default importance, and the event
                        // id "0" is not used on that path.
                        createNotification(jsonobject.getString("yer") + " " + quakePower, notifyText, "quake", "0");
                        SharedPreferences.Editor editor = mSettings.edit();
                        // The object is saved only after notifying, so a quake that fails the
                        // checks is looked at again on the next tick.
                        editor.putString("quake_object", quakeObject);
                        editor.apply();
                    }

                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts lat, lng and last_alt under the user id. The outcome is only logged, and nothing is
     * retried.
     */
    private void SendRelocation( String lat, String lng, String alt) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("lat", lat);
        jsonParams.put("lng", lng);
        jsonParams.put("last_alt", alt);
        retrofitInterface.SendRelocate(userID, jsonParams).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs",  "BackupService SendRelocation message (" + userID + ";"+jsonParams + ") : " + response.message() + "; code: " + response.code());
                }
                // Logged for every reply, successful or not.
                Log.d("myLogs", "BackupService send relocation: " + jsonParams);
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Log.d("myLogs",  "BackupService SendRelocation error: " + t.getMessage());
            }
        });
    }

    /**
     * Reports a condition for one alert together with the last known position. When a reply body
     * arrives, the server's condition is saved over the local one.
     */
    private void SendCondition(String alertID, String lat, String lng, String alt, String condition) {

        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("condition",condition);
        jsonParams.put("last_lat", lat);
        jsonParams.put("last_lng", lng);
        jsonParams.put("last_alt", alt);

        retrofitInterface.SendNotify(userID, alertID, jsonParams).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs",  "BackupService SendCondition() error code: " + response.code());
                }
                Log.d("myLogs", "BackupService SendCondition(): " + jsonParams);
                // Retrofit gives a null body for non-2xx replies, so in practice only a successful
                // reply updates the saved condition.
                if (response.body() != null) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    // The saved condition becomes whatever NetworkUtils.getArrayField extracts
                    // from the reply under "condition".
                    editor.putString("condition", NetworkUtils.getArrayField( response.body().toString(), "condition" )) ;
                    editor.apply();
                    Log.d("myLogs", "BackupService SendCondition() condition after save: " + mSettings.getString("condition", ""));
                }

            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Log.d("myLogs",  "BackupService SendCondition() error message: " + t.getMessage());
            }
        });


    }

    private void createNotification(String title, String text, String type, String eventID) {
        // Points to the raw earthquake_sound resource, which is used both by the builder and by
        // the channel.
        Uri notificationSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.earthquake_sound);
        // By default a tap opens MainActivity. An alert opens Alert with its event id, and an info
        // item opens Notifications.
        Intent notificationIntent = new Intent(this, MainActivity.class);

        if (type.equals("alert")) {
            notificationIntent = new Intent(this, Alert.class);
            notificationIntent.putExtra("event", eventID);
        }
        if (type.equals("info")){
            notificationIntent = new Intent(this, Notifications.class);
        }
        // Starts the screen in a new task and clears any activities above an existing instance of
        // it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification's own id is its request code, so FLAG_CANCEL_CURRENT leaves the
        // PendingIntents of earlier notifications in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifyCounter, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        //build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        builder.setSmallIcon(R.drawable.icon_bell);       //notification icon
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher)); //BIG icon
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
        builder.setContentIntent(pendingIntent);
        // A tap removes the notification, which is the only way an alert goes away, because alerts
        // are made ongoing below.
        builder.setAutoCancel(true);
        builder.setSound(notificationSound);

        if (type.equals("alert")) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.red_mid));
            // An ongoing alert cannot be swiped away by the user.
            builder.setOngoing(true);
        }
        else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //SDK 26 and above
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // Alerts get IMPORTANCE_MAX on channel ALERT_NOTIFY_ID, and everything else gets
            // IMPORTANCE_DEFAULT on NOTIFY_ID.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = NOTIFY_ID;

            if (type.equals("alert")) {
                importance = NotificationManager.IMPORTANCE_MAX;
                channelId = ALERT_NOTIFY_ID;
            }

            // The channel id is NOTIFY_ID, or ALERT_NOTIFY_ID for alerts, and its display name is
            // CHANNEL_ID. Once a channel exists, later calls keep its first importance and sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    CHANNEL_ID,
                    importance
            );
            notificationChannel.setSound(notificationSound, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());

            // This overrides the CHANNEL_ID given to the builder on Android 8.0 and above, so the
            // notification goes to channel "101" or "102".
            builder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        //create unique ID. Every new notification creates by order
        notificationManager.notify(notifyCounter++, builder.build());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT makes the PendingIntent fire once to start this same
        // service class.
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //Restart the service once it has been killed android
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot but does not wake the device, so the restart
        // comes 1000 ms later, or at the next wake if the device is asleep.
        alarmService.set(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime()+1000,restartServicePI);
        super.onTaskRemoved(rootIntent);
    }
}
