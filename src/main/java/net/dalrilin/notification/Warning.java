/*
 * Loads the users tied to the stored account id from the server and lists them, with each one's
 * distance and altitude difference from this device. init must run first, because it assigns the
 * views, the Retrofit interface, userID and the device position that the later steps read.
 * GetUsers sends an asynchronous request. On success, GetJsonList rebuilds lstUser from the JSON
 * and setupRecyclerView attaches a new UserAdapter built from the position captured once in init.
 * The bottom bar marks its fourth entry as current and opens the other screens.
 */
package net.dalrilin.notification;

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

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import net.dalrilin.notification.adapters.UserAdapter;
import net.dalrilin.notification.pojo.UserItem;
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

public class Warning extends AppCompatActivity {

    /**
     * Shown while the request runs. It is hidden on every outcome: by setupRecyclerView on
     * success, and directly on an error status or a failed call.
     */
    private ProgressBar loadIndicator;
    private RecyclerView mRecyclerView;
    private RetrofitInterface retrofitInterface;
    /**
     * One list reused for the activity's life: GetJsonList clears and refills it, then hands it to
     * a new adapter.
     */
    private List<UserItem> lstUser;
    /**
     * The device position is read only in init. If location is unavailable the fields keep their
     * default 0.0, so distances are measured from latitude 0, longitude 0.
     */
    private double currentLat, currentLng, currAlt;
    private String userID;

    private void init() {
        loadIndicator = findViewById(R.id.load_indicator);
        mRecyclerView = findViewById(R.id.users);
        lstUser = new ArrayList<>();
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
        SharedPreferences share = getSharedPreferences("my_settings", MODE_PRIVATE);
        // Falls back to an empty string when no id is saved; the value is sent unchanged as the
        // GetUsers argument.
        userID = share.getString("id", "");

        GPSTracker gpsTracker = new GPSTracker(this);
        if (gpsTracker.canGetLocation()) {
            currentLat = gpsTracker.getLatitude();
            currentLng = gpsTracker.getLongitude();
            currAlt = gpsTracker.getLocation().getAltitude();
        } else {
            // Only the alert runs on this path; no coordinates are assigned.
            gpsTracker.showSettingsAlert();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);

        // The order matters: GetUsers reads loadIndicator, retrofitInterface and userID, which
        // only init assigns.
        init();
        GetUsers();
        BottomMenu();
    }

    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        // Index 3 is the fourth menu entry, checked so the bar shows this screen as current; it
        // depends on the order of entries in the menu.
        MenuItem menuItem = menu.getItem(3);
        menuItem.setChecked(true);
        // A known id starts its activity and returns true, so the bar displays it as selected; any
        // other id returns false and the selection is not changed.
        navView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.urgent:
                    startActivity(new Intent(Warning.this, Urgent.class));
                    return true;
                case R.id.home:
                    startActivity(new Intent(Warning.this, MainActivity.class));
                    return true;
                case R.id.notification:
                    startActivity(new Intent(Warning.this, Notifications.class));
                    return true;
                case R.id.settings:
                    startActivity(new Intent(Warning.this, Settings.class));
                    return true;
                case R.id.friends:
                    startActivity(new Intent(Warning.this, Friends.class));
                    return true;
            }
            return false;
        });
    }

    /**
     * The call is asynchronous. A successful response hides the indicator in setupRecyclerView, an
     * error status or a failed call right here.
     */
    private void GetUsers() {
        loadIndicator.setVisibility(View.VISIBLE);
        Call<JsonArray> call = retrofitInterface.GetUsers(userID);
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // On a non-2xx status the message and code are logged and the indicator hidden;
                // lstUser and the adapter are left as they were.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Warning GetUsers() message: " + response.message() + "; code: " + response.code());
                    loadIndicator.setVisibility(View.GONE);
                } else {
                    // The Gson JsonArray is turned back into text and parsed again with org.json
                    // in GetJsonList.
                    GetJsonList(response.body().toString());
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                loadIndicator.setVisibility(View.GONE);
                // The internet alert appears only when the device is offline; the failure is
                // logged either way.
                if (!NetworkUtils.isOnline(Warning.this)) {
                    NetworkUtils.showInternetAlert(Warning.this);
                }
                Log.d("myLogs", "Warning GetUsers() call error: " + t.getMessage());
            }
        });
    }

    /**
     * A null or empty string gives an empty list. Each element must have all eight string keys. A
     * JSONException stops the loop at that element, and the items added before it are kept and
     * still shown.
     */
    private void GetJsonList(String response) {
        lstUser.clear();
        if (response != null && !response.equals("")) {
            try {
                JSONArray jsonList = new JSONArray(response);
                for (int i = 0; i < jsonList.length(); i++) {
                    JSONObject json = jsonList.getJSONObject(i);
                    UserItem item = new UserItem();
                    item.setId(json.getString("id"));
                    item.setCondition(json.getString("condition"));
                    item.setName(json.getString("name"));
                    item.setLatitude(json.getString("last_lat"));
                    item.setLongitude(json.getString("last_lng"));
                    item.setAltitude(json.getString("last_alt"));
                    item.setBlood(json.getString("blood"));
                    item.setPhone(json.getString("phone"));
                    lstUser.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when parsing failed or nothing arrived, so the indicator is always hidden and
        // the list, possibly empty, is attached.
        setupRecyclerView(lstUser);
    }

    /**
     * Each call replaces the layout manager and the adapter with new ones. The parameter shadows
     * the field but is the same list here.
     */
    private void setupRecyclerView(List<UserItem> lstUser) {
        loadIndicator.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        Log.d("myLogs", "Warning setup Recycler view altitude: " + currAlt);
        UserAdapter mAdapter = new UserAdapter(this, lstUser, currentLat, currentLng, currAlt);
        mRecyclerView.setAdapter(mAdapter);
    }
}
