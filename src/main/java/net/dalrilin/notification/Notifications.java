/*
 * Fetches the notification feed asynchronously and lists its entries as text. init must run before
 * GetNotification, because the fetch uses the load indicator and the Retrofit interface that init
 * creates. The reply is a JSON object: GetJsonList takes its array under Config.TAG_JSON_ARRAY and
 * turns each entry into a two-line string for a plain ArrayAdapter. The bottom navigation marks
 * this screen and starts the other screens.
 */
package net.dalrilin.notification;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.dalrilin.notification.utils.Config;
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
 * Lists the alert and info messages of the server's notification feed.
 */
public class Notifications extends AppCompatActivity {
    private ProgressBar loadIndicator;
    private ListView mListView;
    private RetrofitInterface retrofitInterface;

    private void init() {
        loadIndicator = findViewById(R.id.load_indicator);
        mListView = findViewById(R.id.notifications);
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        init();
        GetNotification();
        BottomMenu();
    }

    @SuppressLint("NonConstantResourceId")
    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);

        Menu menu = navView.getMenu();
        // Menu index 2 is the notification entry, which is marked checked because this screen
        // shows it.
        MenuItem menuItem = menu.getItem(2);
        menuItem.setChecked(true);

        navView.setOnNavigationItemSelectedListener(
                item -> {
                    // Returning true shows the item as selected. The notification case only
                    // returns true because this screen is already open. Unknown ids return false.
                    switch (item.getItemId()) {
                        case R.id.home:
                            startActivity(new Intent(this, MainActivity.class));
                            return true;
                        case R.id.friends:
                            startActivity(new Intent(this, Friends.class));
                            return true;
                        case R.id.notification:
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
     * Callbacks arrive on the main thread through NetworkClient's executor, so they may update
     * views.
     */
    private void GetNotification() {
        loadIndicator.setVisibility(View.VISIBLE);
        Call<JsonObject> call = retrofitInterface.GetNotification();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // On an HTTP error only the indicator is hidden; the list view gets no adapter.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Notifications GetNotification() message: " + response.message() + "; code: " + response.code());
                    loadIndicator.setVisibility(View.GONE);
                } else {
                    // String.valueOf gives the JSON text of the Gson object for org.json to parse.
                    // A null body becomes "null", which parses to nothing and shows an empty list.
                    GetJsonList(String.valueOf(response.body()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                loadIndicator.setVisibility(View.GONE);
                // The offline dialog appears only when the device has no network; other failures
                // are only logged.
                if (!NetworkUtils.isOnline(Notifications.this)) {
                    NetworkUtils.showInternetAlert(Notifications.this);
                }
                Log.d("myLogs", "Notifications GetNotification() call error: " + t.getMessage());
            }
        });
    }

    /**
     * A new list is built on each call. Entries are kept up to the first one missing any of the
     * four keys, because getString throws there.
     */
    private void GetJsonList(String response) {
        List<String> lstNotification = new ArrayList<>();
        try {
            JSONArray jsonList = new JSONObject(response).getJSONArray(Config.TAG_JSON_ARRAY);
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject json = jsonList.getJSONObject(i);
                // Example: date "D", time "T", type "info" and message "M" become "D T (info)\nM",
                // so the message appears on the second line.
                lstNotification.add(json.getString(Config.TAG_DATE) + " " + json.getString(Config.TAG_TIME)
                        + " (" + json.getString(Config.TAG_TYPE) + ")\n" + json.getString(Config.TAG_MESSAGE));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the catch, so the indicator is hidden and the entries parsed so far are
        // shown even after a JSON error.
        loadIndicator.setVisibility(View.GONE);
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lstNotification));
    }
}
