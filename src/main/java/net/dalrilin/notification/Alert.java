/*
 * Shows the alert screen for an event, handles the user's "safe" reply and points them to a nearby
 * rescue point. On create it takes a GPS fix, loads stored user data, then asks the server for the
 * user and refreshes the stored user object, name and condition; if the server reports "none_user"
 * it clears storage and opens login. The safe button stops AlarmService, sends the condition and
 * position for the intent's "event" extra, and fetches rescue points to open directions. init()
 * must run first, since every other method uses the views, gps and retrofitInterface it assigns;
 * the network callbacks run later and share the position fields and mSettings.
 */
package net.dalrilin.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;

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

public class Alert extends AppCompatActivity {
    private SharedPreferences mSettings;

    private RetrofitInterface retrofitInterface;

    private ProgressBar loadIndicator;
    private TextView mapInfo;
    private Button btnSafe;
    private GPSTracker gps;

    /**
     * currAlt is a string so it can go straight into the request map; it falls back to "0"
     * whenever the altitude can't be read.
     */
    private String userID, currentCondition, userDefect, safeLocation, currAlt;
    /**
     * These keep their last values (0 before any fix) whenever the GPS cannot give a location, and
     * those stale values are still sent and used for distances.
     */
    double currLat, currLng;

    private void init() {
        loadIndicator = findViewById(R.id.load_indicator);
        mapInfo = findViewById(R.id.notify_info);

        btnSafe = findViewById(R.id.safe);
        // The alarm is stopped first. The two requests are then queued independently, so their
        // replies may arrive in either order.
        btnSafe.setOnClickListener((View v) -> {
            stopService(new Intent(this, AlarmService.class));
            SendCondition();
            GetRescuePoint();
        });

        //GPS
        gps = new GPSTracker(Alert.this);
        // Without a location only the settings prompt is shown, and position stays at 0.
        if (gps.canGetLocation()) {
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
            currAlt = "0";
            // Any exception thrown while reading the altitude is caught and leaves currAlt at "0".
            try {
                currAlt = String.valueOf(gps.getLocation().getAltitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            gps.showSettingsAlert();
        }

        //Stored user data
        mSettings = getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        // Missing keys default to the empty string, so with no stored id the requests are made
        // with an empty user id.
        userID = mSettings.getString("id", "");
        String userObject = mSettings.getString("user_object", "");
        currentCondition = mSettings.getString("condition", "");
        Log.d("myLogs", "Alert.class init() check condition: " + currentCondition);

        //User has defect
        userDefect = NetworkUtils.getArrayField(userObject, "defect");

        // This must be assigned before GetUser() runs, because onCreate calls GetUser() directly
        // after init().
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        // userDefect is read in init() from the user object stored earlier, so the fresh object
        // that GetUser() saves is used only on a later visit.
        init();
        GetUser();
        BottomMenu();
    }

    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Unchecks the first menu item so it is not shown as selected on this screen.
        navView.getMenu().getItem(0).setChecked(false);
        // Each known item opens its screen while this one stays open; any other id returns false,
        // so the selection is not shown.
        navView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.home:
                    startActivity(new Intent(this, MainActivity.class));
                    return true;
                case R.id.urgent:
                    startActivity(new Intent(this, Urgent.class));
                    return true;
                case R.id.notification:
                    startActivity(new Intent(this, Notifications.class));
                    return true;
                case R.id.friends:
                    startActivity(new Intent(this, Friends.class));
                    return true;
                case R.id.settings:
                    startActivity(new Intent(this, Settings.class));
                    return true;
            }
            return false;
        });
    }

    /**
     * Opens directions to the "lat" and "lng" fields of point and closes this screen; null or
     * empty input does nothing.
     */
    private void GetMap(String point) {
        // For lat 1.5 and lng 2.5 the uri ends with the directions path followed by "1.5,2.5".
        if (point != null && !point.equals("")) {
            String lat = NetworkUtils.getJsonField(point, "lat");
            String lng = NetworkUtils.getJsonField(point, "lng");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.google.com/maps/dir//" + lat + "," + lng));
            startActivity(intent);
            finish();
        }
    }

    private void GetRescuePoint() {
        // Refreshes the position when possible; otherwise the distances use the values from init()
        // or an earlier call.
        if (gps.canGetLocation()) {
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
        }
        // The indicator is hidden only after a successful parse; an error code, a JSONException or
        // a failed call leaves it visible.
        loadIndicator.setVisibility(View.VISIBLE);
        Call<JsonArray> call = retrofitInterface.GetRescue();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Alert GetRescuePoint() message: " + response.message() + "; code: " + response.code());
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(response.body().toString());
                    // Starting at 3 km means only points closer than 3 km can be chosen. The test
                    // is strict, so on a tie the earlier point is kept.
                    double currDistance = 3d;
                    double pointLat = 0;
                    double pointLng = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        // An entry with a blank "lat" is skipped. A missing key makes getString
                        // throw, which ends the whole scan in the catch below.
                        if (!jsonObj.getString("lat").equals("")) {
                            pointLat = Double.parseDouble(jsonObj.getString("lat"));
                            pointLng = Double.parseDouble(jsonObj.getString("lng"));
                            float[] results = new float[3];
                            Location.distanceBetween(currLat, currLng, pointLat, pointLng, results);
                            // distanceBetween puts the distance in metres into results[0], so
                            // dividing by 1000 gives kilometres. For example, 850 m becomes 0.85,
                            // which is below 3 (the point is kept) and at most 1 (the map opens).
                            double distance = results[0] / 1000;
                            if (distance < currDistance) {
                                // This is stored as "{lat=..., lng=...}" so that GetMap can read
                                // its "lat" and "lng" fields.
                                safeLocation = "{lat=" + pointLat + ", lng=" + pointLng + "}";
                                currDistance = distance;
                            }
                        }
                    }
                    loadIndicator.setVisibility(View.GONE);
                    // pointLat and pointLng hold the last parsed point, not the nearest one; the map
                    // opens only when the nearest distance is 1 km or less.
                    if (currDistance <= 1 && pointLat != 0 && pointLng != 0) {
                        GetMap(safeLocation);
                        Log.d("myLogs", "Alert GetMap with location " + safeLocation);
                        finish();
                    } else mapInfo.setText(getString(R.string.map_point_not));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                // An alert is shown only when the device is offline; other failures are just
                // logged.
                if (!NetworkUtils.isOnline(Alert.this)) NetworkUtils.showInternetAlert(Alert.this);
                Log.d("myLogs", "Alert GetRescuePoint() call error: " + t.getMessage());
            }
        });
    }

    private void SendCondition() {
        if (gps.canGetLocation()) {
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
            currAlt = "0";
            try {
                currAlt = String.valueOf(gps.getLocation().getAltitude());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The condition is "2" when the stored defect differs from the "not" string, and "1"
        // otherwise.
        if (!userDefect.equals(getString(R.string.not))) currentCondition = "2";
        else currentCondition = "1";

        // This is null when the intent has no "event" extra.
        final String eventID = getIntent().getStringExtra("event");
        HashMap<String, String> map = new HashMap<>();
        map.put("condition", currentCondition);
        map.put("last_lat", String.valueOf(currLat));
        map.put("last_lng", String.valueOf(currLng));
        map.put("last_alt", currAlt);
        Call<JsonObject> call = retrofitInterface.SendNotify(userID, eventID, map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject>
                    response) {
                // A non-success code is only logged. The method goes on, and Retrofit gives a null
                // body for such responses, so nothing is saved and the button stays visible.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "SendCondition() error code: " + response.code());
                }

                Log.d("myLogs", "SendCondition() in Alert.class; send: event/user: " + eventID + "/" + userID + "; fields: " + currentCondition + "/" + currLat + "/" + currLng);

                if (response.body() != null) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    // The stored condition is overwritten with the server's value, not with the
                    // "1" or "2" sent.
                    editor.putString("condition", NetworkUtils.getArrayField(response.body().toString(), "condition"));
                    editor.apply();
                    Log.d("myLogs", "Alert SendCondition() response and saved condition: " + mSettings.getString("condition", ""));

                    // The button is hidden only once a reply body arrives, so after a failed send
                    // the user can press it again.
                    btnSafe.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Log.d("myLogs", "SendCondition() in Alert.class error message: " + t.getMessage());
            }
        });
    }

    private void GetUser() {
        //initialization of loads
        loadIndicator.setVisibility(View.VISIBLE);
        Call<JsonObject> userCall = retrofitInterface.GetUserInfo(userID);
        userCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Returns before hiding the indicator, so it stays visible after an error code.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Alert.class GetUser Error Code: " + response.code());
                    return;
                }
                loadIndicator.setVisibility(View.GONE);
                if (response.body() != null) {
                    // The server's "none_user" error means the account is gone. Clearing storage
                    // removes the id as well, so login starts fresh.
                    if (NetworkUtils.getJsonField(response.body().toString(), "error").equals("none_user")) {
                        //User is not exists on server
                        mSettings.edit().clear().apply();
                        startActivity(new Intent(Alert.this, Login.class));
                        finish();
                    } else {
                        SharedPreferences.Editor editor = mSettings.edit();
                        //Save User Object
                        editor.putString("user_object", NetworkUtils.removeArrayField(response.body().toString(), "pass"));
                        //User's name
                        editor.putString("name", NetworkUtils.getArrayField(response.body().toString(), "name"));
                        //User's condition
                        editor.putString("condition", NetworkUtils.getArrayField(response.body().toString(), "condition"));
                        editor.apply();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // As in GetRescuePoint, only the offline case shows an alert; otherwise the
                // failure is silent and the indicator stays visible.
                if (!NetworkUtils.isOnline(Alert.this)){
                        NetworkUtils.showInternetAlert(Alert.this);
                }
            }
        });
    }

}
