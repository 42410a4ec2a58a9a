/*
 * Sets up the home screen and routes the user to the right screen from the stored settings. init
 * reads "my_settings" and chooses where to go: Login when no id is stored, otherwise it starts the
 * background check and may open Settings, Alert or Warning. It also records the device position
 * once. onCreate must call init before GetQuake, because the fetch uses the load indicator and the
 * Retrofit interface that init creates. GetQuake fetches the quake list asynchronously,
 * GetJsonList turns each JSON object into a QuakeItem, and setupRecyclerView builds the adapter
 * with the recorded coordinates.
 */
package net.dalrilin.notification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import net.dalrilin.notification.adapters.QuakeAdapter;
import net.dalrilin.notification.pojo.QuakeItem;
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

/**
 * Home screen: lists the latest earthquakes with their distance from this device, and starts the
 * background check once a user id is stored.
 */
public class MainActivity extends AppCompatActivity {
    private ProgressBar loadIndicator;
    private RecyclerView mRecyclerView;
    private RetrofitInterface retrofitInterface;
    /**
     * Created once in init and cleared at the start of each parse, so the adapter and this field
     * share the same list object.
     */
    private List<QuakeItem> lstQuake;
    /**
     * Stay 0.0 when GPSTracker has no fix, and are read only once, in init. The adapter therefore
     * sees (0, 0) instead of a missing position.
     */
    private double currentLat, currentLng;

    private void init() {
        loadIndicator = findViewById(R.id.load_indicator);
        mRecyclerView = findViewById(R.id.quakes);
        lstQuake = new ArrayList<>();
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);

        // Missing keys read as "", so an absent setting and an empty one lead to the same routing.
        SharedPreferences mSettings = getSharedPreferences("my_settings", MODE_PRIVATE);

        String condition = mSettings.getString("condition", "");

        Log.d("myLogs", "MainActivity init() current condition: " + condition);

        String userID = mSettings.getString("id", "");

        String user_name = mSettings.getString("name", "");

        // Starting Login does not end init. The position lookup below and the quake fetch in
        // onCreate still run behind the login screen.
        if (userID.equals("")) {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        } else {
            // BackupService reads the id only when it is created, so it starts after sign-in.
            startService(new Intent(this, BackupService.class));
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class).build();
            // KEEP drops this request while unique work named "BackupWorker" is still enqueued or
            // running, so reopening the home screen does not stack copies of the worker.
            WorkManager.getInstance(this).enqueueUniqueWork("BackupWorker", ExistingWorkPolicy.KEEP, request);

            // Order matters: a missing name or condition wins over condition "3". For example,
            // name "" with condition "3" opens Settings, not Alert.
            if (user_name.equals("") || condition.equals("")) {
                Intent intent = new Intent(this, Settings.class);
                startActivity(intent);
            } else if (condition.equals("3")) {
                Intent intent = new Intent(this, Alert.class);
                startActivity(intent);
            } else if ("afad".equals(NetworkUtils.getArrayField(mSettings.getString("user_object", ""), "type"))) {
                // The rescue-team account sees the affected users.
                Intent intent = new Intent(this, Warning.class);
                startActivity(intent);
            }
        }

        GPSTracker gpsTracker = new GPSTracker(this);
        // If there is no fix, the user is offered the location settings and the coordinates stay
        // 0.0.
        if (gpsTracker.canGetLocation()) {
            currentLat = gpsTracker.getLatitude();
            currentLng = gpsTracker.getLongitude();
        } else {
            gpsTracker.showSettingsAlert();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        init();
        GetQuake();
        BottomMenu();
    }

    @SuppressLint("NonConstantResourceId")
    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);

        Menu menu = navView.getMenu();
        // Menu index 0 is the home entry, which is marked checked because this screen is home.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setChecked(true);

        navView.setOnNavigationItemSelectedListener(
                item -> {
                    // Returning true shows the item as selected. home only returns true because
                    // this screen is already open. Unknown ids return false.
                    switch (item.getItemId()) {
                        case R.id.home:
                            return true;
                        case R.id.friends:
                            startActivity(new Intent(this, Friends.class));
                            return true;
                        case R.id.notification:
                            startActivity(new Intent(this, Notifications.class));
                            return true;
                        case R.id.urgent:
                            startActivity(new Intent(this, Urgent.class));
                            return true;
                        case R.id.settings:
                            startActivity(new Intent(this, Settings.class));
                            return true;
                    }
                    return false;
                });
    }

    /**
     * NetworkClient posts callbacks to the main looper, so both branches can touch views directly.
     */
    private void GetQuake() {
        loadIndicator.setVisibility(View.VISIBLE);
        Call<JsonArray> call = retrofitInterface.GetQuake();
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // On an HTTP error only the indicator is hidden; no adapter is set and the list
                // stays as it was.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "MainActivity GetQuake() message: " + response.message() + "; code: " + response.code());
                    loadIndicator.setVisibility(View.GONE);
                } else {
                    // String.valueOf turns the Gson JsonArray back into JSON text so org.json can
                    // parse it. A null body becomes "null", which fails to parse and leaves an
                    // empty list.
                    GetJsonList(String.valueOf(response.body()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                loadIndicator.setVisibility(View.GONE);
                // The offline dialog appears only when the device itself has no network; server
                // failures are only logged.
                if (!NetworkUtils.isOnline(MainActivity.this)) {
                    NetworkUtils.showInternetAlert(MainActivity.this);
                }
                Log.d("myLogs", "MainActivity GetQuake() call error: " + t.getMessage());
            }
        });
    }

    /**
     * getString throws on any missing key, so parsing stops at the first incomplete object and
     * keeps the items before it. For example, if the third object lacks "saat", two rows are
     * shown. The list is shown in every case, because setupRecyclerView runs after the catch.
     */
    private void GetJsonList(String response) {
        lstQuake.clear();
        try {
            JSONArray jsonList = new JSONArray(response);
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject json = jsonList.getJSONObject(i);
                QuakeItem item = new QuakeItem();
                item.setPlace(json.getString("yer"));
                item.setIntensity(json.getString("buyukluk"));
                item.setDepth(json.getString("derinlik"));
                item.setDate(json.getString("tarih"));
                item.setTime(json.getString("saat"));
                item.setType(json.getString("tip"));
                item.setLatitude(json.getString("enlem"));
                item.setLongitude(json.getString("boylam"));
                lstQuake.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setupRecyclerView(lstQuake);
    }

    private void setupRecyclerView(List<QuakeItem> lstQuake) {
        // The indicator is hidden here because a successful fetch reaches this point instead of
        // the error branches.
        loadIndicator.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each call builds a new layout manager and adapter. The distances use the coordinates
        // captured in init, not a later fix.
        QuakeAdapter mAdapter = new QuakeAdapter(this, lstQuake, currentLat, currentLng);
        mRecyclerView.setAdapter(mAdapter);
    }
}
