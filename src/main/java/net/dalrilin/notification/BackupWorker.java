/*
 * Polls a server while a user id is stored, reporting the device location, raising notifications
 * for nearby alerts and info messages, and raising one for a recent strong quake. doWork reads the
 * id and prepares the Retrofit interface, the "my_settings" preferences and the GPS tracker, then
 * starts a static java.util.Timer. Each tick posts GetAlert and GetQuake to the main thread, and
 * each of them only enqueues requests whose callbacks do the work. The callbacks dedupe against
 * records kept in the preferences, update the stored condition, and call createNotification.
 * Because the Timer is static, starting or stopping it from any instance affects the timer that
 * every instance shares.
 */
package net.dalrilin.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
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

public class BackupWorker extends Worker {
    /**
     * Context from the constructor, used for the preferences, intents, resources and the
     * notification manager.
     */
    private final Context context;
    private GPSTracker gps;
    private String userID;
    /**
     * Last known position; if the tracker cannot give a location, the previous values (0.0 at
     * first) are kept and still reported.
     */
    private double currLat, currLng;
    /**
     * Snapshots taken in GetAlert before its request and read in the callback, so the callback
     * sees whatever the latest GetAlert call stored.
     */
    private String currAlt, currentTime, lastEventID, userCondition;
    /**
     * Seconds between ticks; startTimer multiplies it by 1000 for the Timer.
     */
    int periodSeconds = 30;
    /**
     * Channel ids on Android O and later: the default channel and the separate high-importance
     * alert channel.
     */
    private static final String NOTIFY_ID = "101";
    private static final String ALERT_NOTIFY_ID = "102";
    /**
     * Used as the channel name on O and later, and as the builder's channel id until setChannelId
     * replaces it.
     */
    private static final String CHANNEL_ID = "Alert Service Channel";
    /**
     * Serves as both notification id and PendingIntent request code, and is incremented per
     * notification. A new worker instance starts again at 10, so its first notifications reuse ids
     * 10, 11, ... and replace earlier ones with those ids.
     */
    private int notifyCounter = 10;
    private RetrofitInterface retrofitInterface;
    private SharedPreferences mSettings;
    /**
     * Static, so one timer exists across all worker instances.
     */
    private static Timer timer;
    private TimerTask timerTask;
    /**
     * Bound to the main looper, so both checks and the preference edits they make run on the main
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    static boolean isStopped;

    public BackupWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        isStopped = false;
    }

    @Override
    public Result doWork() {
        // Must be set before startTimer, as every request made by the ticks goes through it.
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
        mSettings = context.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        userID = mSettings.getString("id", "");
        gps = new GPSTracker(getApplicationContext());
        Log.d("myLogs", "AlarmCheckService onCreate() user id " + userID);
        // The stored id defaults to "", so with no saved user no polling starts.
        if (!userID.equals("")) startTimer();
        // Returns at once. The Timer thread keeps firing after doWork returns, until stopTimerTask
        // cancels it: in onStopped, or when the next worker starts its own.
        return Result.success();
    }

    /**
     * Cancels the shared timer, which stops polling no matter which instance started it.
     */
    public void onStopped() {
        stopTimerTask();
        super.onStopped();
    }

    public void startTimer() {
        //set a new Timer in place of a running one
        stopTimerTask();
        timer = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, first run after 5 seconds, then every periodSeconds
        timer.schedule(timerTask, 5000, periodSeconds * 1000);
    }

    public void stopTimerTask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            // Cancelling stops further ticks, but runnables already posted to the handler still
            // run.
            timer.cancel();
            timer = null;
        }
    }

    public void initializeTimerTask() {
        // Replaced on each startTimer; only the schedule call uses it.
        timerTask = new TimerTask() {
            public void run() {
                //use a handler to run the checks on the main thread
                handler.post(() -> {
                    GetAlert();
                    GetQuake();
                });
            }
        };
    }

    /**
     * Reports the position, takes snapshots of the stored condition, the current clock time and
     * the last alert id, then fetches alerts and handles each one in the callback.
     */
    private void GetAlert() {
        if (gps.canGetLocation()) {
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
            // Stays "0" when getLocation or getAltitude throws, for example when no fix is
            // available.
            currAlt = "0";
            try {
                currAlt = String.valueOf(gps.getLocation().getAltitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent on every tick, whether or not a fresh location was read.
        SendRelocation(String.valueOf(currLat), String.valueOf(currLng), currAlt);
        userCondition = mSettings.getString("condition", "");
        // Time of day only, so later comparisons ignore the date.
        currentTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
        lastEventID = mSettings.getString("last_alert_id", "");
        Log.d("myLogs", "BackupService GetAlert() current condition: " + userCondition);
        //get alerts
        retrofitInterface.GetAlert().enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // A failed HTTP status is dropped without a log; the next tick tries again.
                if (!response.isSuccessful()) {
                    return;
                }
                if (response.body() != null && !response.body().toString().equals("")) {
                    try {
                        // A JSONException or ParseException on any item leaves the loop, so items
                        // after a malformed one are not handled on this tick.
                        JSONArray alerts = new JSONArray(response.body().toString());
                        for (int i = 0; i < alerts.length(); i++) {
                            JSONObject jsonObject = alerts.getJSONObject(i);
                            double alertLat = jsonObject.getDouble("enlem");
                            double alertLng = jsonObject.getDouble("boylam");
                            // Compared with distanceKm below, so the radius is taken to be in
                            // kilometres.
                            double maxDistance = jsonObject.getDouble("mesafe");
                            //distance to event
                            float[] distance = new float[3];
                            Location.distanceBetween(currLat, currLng, alertLat, alertLng, distance);
                            // Float division of metres by 1000, e.g. 12500 m gives 12.5 km.
                            double distanceKm = distance[0] / 1000;
                            //event id
                            String currEventID = jsonObject.getString("id");
                            String jsonCategory = jsonObject.getString("category");
                            String jsonDate = jsonObject.getString("tarih");
                            String jsonTip = jsonObject.getString("tip");
                            String jsonMesaj = jsonDate + " " + jsonObject.getString("mesaj");
                            //get dates
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                            // Both times are parsed without a date, so this compares clock times
                            // only: an event at 23:50 and a current time of 00:10 the next day
                            // give eventBeforeCurr false.
                            Date eventTime = simpleDateFormat.parse(jsonObject.getString("saat"));
                            Date currTime = simpleDateFormat.parse(currentTime);
                            boolean eventBeforeCurr = Objects.requireNonNull(currTime).after(eventTime);
                            SimpleDateFormat simpleDateFullFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                            // Full date and time in the form dd.MM.yyyy HH:mm:ss, used to order
                            // this event against saved records.
                            Date jsonSavedEventDate = simpleDateFullFormat.parse(jsonDate + " " + jsonObject.getString("saat"));
                            //check against last alert date
                            boolean dateAfterLast = true;
                            // With no saved alert date, every alert in range counts as new.
                            if (!mSettings.getString("last_alert_date", "").equals("")) {
                                String lastAlertDateTime = mSettings.getString("last_alert_date", "") + " " + mSettings.getString("last_alert_time", "");
                                Date dateLastAlert = simpleDateFullFormat.parse(lastAlertDateTime);
                                // Strictly after, so an alert with the same timestamp as the saved
                                // one is not treated as new.
                                dateAfterLast = jsonSavedEventDate.after(dateLastAlert);
                            }
                            //check compare last info
                            boolean dateAfterLastInfo = true;
                            // notify_object holds the JSON of the last info message that was
                            // notified; its tarih and saat give its timestamp.
                            if (!mSettings.getString("notify_object", "").equals("")) {
                                String dateTimeLastInfo = NetworkUtils.getJsonField(mSettings.getString("notify_object", ""), "tarih")
                                        + " " + NetworkUtils.getJsonField(mSettings.getString("notify_object", ""), "saat");
                                Date dateLastInfo = simpleDateFullFormat.parse(dateTimeLastInfo);
                                dateAfterLastInfo = jsonSavedEventDate.after(dateLastInfo);
                            }
                            // Items outside their own radius are skipped entirely, including the
                            // condition resend below.
                            if (distanceKm <= maxDistance) {
                                // Only "info" takes this branch; every other category follows the
                                // alert path.
                                if (jsonCategory.equals("info")) {
                                    //save latest info object
                                    if(dateAfterLastInfo) {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putString("notify_object", jsonObject.toString());
                                        editor.apply();
                                        createNotification(jsonTip, jsonMesaj, jsonCategory, currEventID);
                                    }
                                } else {
                                    // apply() updates the in-memory preferences at once, so later
                                    // items in the same response are compared with the alert saved
                                    // here.
                                    if (dateAfterLast) {
                                        SharedPreferences.Editor editor = mSettings.edit();
                                        editor.putString("last_alert_id", currEventID);
                                        editor.putString("last_alert_date", jsonObject.getString("tarih"));
                                        editor.putString("last_alert_time", jsonObject.getString("saat"));
                                        editor.putString("last_object", jsonObject.toString());
                                        // Set locally before the server replies; SendCondition's
                                        // callback later overwrites it with the condition the
                                        // server returns.
                                        editor.putString("condition", "3");
                                        editor.apply();
                                        Log.d("myLogs", "BackupService GetAlert() save to preference condition 3");
                                        // Starts AlarmService as a foreground service for each new
                                        // alert in range.
                                        ContextCompat.startForegroundService(context, new Intent(context, AlarmService.class));
                                        SendCondition(currEventID,
                                                String.valueOf(currLat), String.valueOf(currLng), currAlt,"3");
                                        createNotification(jsonTip, jsonMesaj, jsonCategory, currEventID);
                                    }
                                    //once the event time has passed, send condition 0 for the last event
                                    if (lastEventID.equals(currEventID) &&
                                            userCondition.equals("3") &&
                                            eventBeforeCurr) {
                                        // Uses the snapshots taken before the request, so an alert
                                        // saved during this same response cannot trigger the
                                        // resend until a later tick.
                                        SendCondition(currEventID,
                                                String.valueOf(currLat), String.valueOf(currLng), currAlt,"0");
                                        Log.d("myLogs", "BackupService GetAlert() resend condition");
                                    }
                                }
                            }
                        }
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                // Only logged; the next tick retries.
                Log.d("myLogs", "getAlert() in BackupService call error: " + t.getMessage());
            }
        });
    }

    private void GetQuake() {
        retrofitInterface.GetQuake()
                .enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        if (!response.isSuccessful()) {
                            Log.d("myLogs", "BackupService GetQuake message: " + response.message() + "; code: " + response.code());
                            return;
                        }
                        // The JsonArray is turned back into text for the org.json parsing in
                        // GetQuakeList.
                        if (response.body() != null) GetQuakeList(response.body().toString());
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Log.d("myLogs", "BackupService GetQuake error: " + t.getMessage());
                    }
                });
    }

    /**
     * Looks only at index 0 of the array; an empty array makes getJSONObject throw a
     * JSONException, which is caught and printed.
     */
    private void GetQuakeList(String result) {
        if (result != null && !result.equals("")) {
            try {
                JSONArray quakes = new JSONArray(result);
                JSONObject jsonObject = quakes.getJSONObject(0);
                mSettings = context.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
                // Stored as an int with a default of 4 and widened to double, so with the default
                // a magnitude of 3.9 is not notified.
                double savedMaxDegree = mSettings.getInt("max_degree", 4);
                String lastSavedRecord = mSettings.getString("quake_object", "");
                String quake_object = jsonObject.toString();
                //values
                String jsonTime = jsonObject.getString("saat");
                String jsonYer = jsonObject.getString("yer");
                double jsonBuyukluk = jsonObject.getDouble("buyukluk");
                // current time
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                Date eventTime = simpleDateFormat.parse(jsonObject.getString("tarih") + " " + jsonObject.getString("saat"));
                Date currTime = new Date();
                // The difference uses date and time of day. Event 10:00:00 and now 10:25:30 on the
                // same day give 1530000 ms, which is 25 minutes.
                long milliseconds = currTime.getTime() - eventTime.getTime();
                // Integer division truncates: 1530000 ms gives 25, and 59 s gives 0. An event time
                // in the future gives a negative value, which still passes the 40-minute test.
                int minutes = (int) ((milliseconds / 1000) / 60);

                String notify_msg = context.getString(R.string.quake_notification_message);
                Log.d("myLogs", "BackupService quake intensity: " + jsonBuyukluk + "; minute " + minutes);
                //send notification
                if (minutes <= 40) {
                    if (jsonBuyukluk >= savedMaxDegree) {
                        // Dedupes on the whole JSON text, so a change in any field of the same
                        // quake notifies again.
                        if(!lastSavedRecord.equals(quake_object)) {
                            Log.d("myLogs", "send notify");
                            // Fills the placeholders of the string resource with the time, place
                            // and magnitude.
                            notify_msg = notify_msg.replace("[TIME]", jsonTime)
                                    .replace("[PLACE]", jsonYer)
                                    .replace("[INTENSITY]", String.valueOf(jsonBuyukluk));
                            // Category "quake" opens MainActivity and uses default priority; "0"
                            // goes only into the PendingIntent path that ignores it.
                            createNotification(jsonYer + " " + jsonBuyukluk,
                                    notify_msg, "quake", "0");
                            //save to prefs
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString("quake_object", jsonObject.toString());
                            editor.apply();
                        }
                    }
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fire and forget: the outcome is only logged and nothing is stored.
     */
    private void SendRelocation(String lat, String lng, String currAlt) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("last_alt", currAlt);
        retrofitInterface.SendRelocate(userID, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "BackupService SendRelocation message (" + userID + ";" + params + ") : " + response.message() + "; code: " + response.code());
                }
                Log.d("myLogs", "BackupService send relocation: " + params);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("myLogs", "BackupService SendRelocation error: " + t.getMessage());
            }
        });
    }

    /**
     * Reports a condition for one event, then stores the condition the server sends back.
     */
    private void SendCondition(String currEventID, String latitude, String longitude, String currAlt, String condition) {
        HashMap<String, String> params = new HashMap<>();
        params.put("condition", condition);
        params.put("last_lat", latitude);
        params.put("last_lng", longitude);
        params.put("last_alt", currAlt);
        retrofitInterface.SendNotify(userID, currEventID, params).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "BackupService SendCondition() error code: " + response.code());
                }
                Log.d("myLogs", "BackupService SendCondition(): " + params);
                // With no body, the stored condition keeps its current value, such as the "3" set
                // in GetAlert.
                if (response.body() == null) {
                    return;
                }
                //save to prefs
                SharedPreferences.Editor editor = mSettings.edit();
                // Stores the value NetworkUtils.getArrayField reads from the response's condition
                // field, replacing the locally set value.
                editor.putString("condition", NetworkUtils.getArrayField(response.body().toString(), "condition"));
                editor.apply();
                Log.d("myLogs", "BackupService SendCondition() condition after save: " + mSettings.getString("condition", ""));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.d("myLogs", "BackupService SendCondition() error message: " + t.getMessage());
            }
        });
    }

    /**
     * Chooses the target by category: "alert" opens Alert with the event id as an extra, "info"
     * opens Notifications, and anything else opens MainActivity.
     */
    private void createNotification(String title, String mMessage, String jsonCategory, String currEventID) {
        Uri ring = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.ring_tone);
        Intent intent = new Intent(context, MainActivity.class);
        if (jsonCategory.equals("alert")) {
            intent = new Intent(context, Alert.class);
            intent.putExtra("event", currEventID);
        }
        if (jsonCategory.equals("info")) {
            intent = new Intent(context, Notifications.class);
        }
        // The activity is started from outside an activity context, which is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification's own id is its request code, so FLAG_CANCEL_CURRENT leaves the
        // PendingIntents of earlier notifications, and their "event" extras, in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyCounter, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.icon_bell);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(title);
        builder.setContentText(mMessage);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mMessage));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        // Used on versions before O; from O on, the sound set on the channel applies.
        builder.setSound(ring);
        if (jsonCategory.equals("alert")) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.red_mid));
            // Alert notifications stay ongoing and cannot be swiped away, but autoCancel still
            // clears them when tapped.
            builder.setOngoing(true);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
        }
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = NOTIFY_ID;
            // Alerts have a channel of their own, as a channel keeps the importance it was
            // created with.
            if (jsonCategory.equals("alert")) {
                importance = NotificationManager.IMPORTANCE_MAX;
                channelId = ALERT_NOTIFY_ID;
            }
            NotificationChannel mChannel = new NotificationChannel(channelId, CHANNEL_ID, importance);
            // A channel that already exists keeps its first sound and importance, so changes here
            // only affect a first-time creation.
            mChannel.setSound(ring, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            builder.setChannelId(channelId);
            nManager.createNotificationChannel(mChannel);
        }
        // Post-increment: the notification uses the current value, e.g. 10, and the next one gets
        // 11.
        nManager.notify(notifyCounter++, builder.build());
    }
}
