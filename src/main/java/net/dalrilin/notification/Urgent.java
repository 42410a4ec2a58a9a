/*
 * Shows a fixed list of emergency numbers from resources and opens the phone dialer for the tapped
 * entry. onCreate runs init, which pairs the urgent_numbers and urgent_names arrays by index into
 * UrgentItem objects and checks the stored session. GetUrgent then binds those items to a
 * RecyclerView through UrgentAdapter, and BottomMenu wires the shared navigation bar. init must
 * run before GetUrgent, since the adapter receives the mItems list built there.
 */
package net.dalrilin.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

import net.dalrilin.notification.adapters.UrgentAdapter;
import net.dalrilin.notification.pojo.UrgentItem;

public class Urgent extends AppCompatActivity {
    private ArrayList<UrgentItem> mItems;

    private void init() {
        mItems = new ArrayList<>();

        String[] numbers = getResources().getStringArray(R.array.urgent_numbers);
        String[] names = getResources().getStringArray(R.array.urgent_names);

        // Pairs entries by index up to numbers.length, so names must have at least as many
        // entries, or names[i] throws.
        for (int i = 0; i < numbers.length; i++) {
            mItems.add(new UrgentItem(numbers[i], names[i]));
        }

        SharedPreferences mSettings = getSharedPreferences("my_settings", Activity.MODE_PRIVATE);

        String condition = mSettings.getString("condition", "");

        Log.d("myLogs", "Urgent init() current condition: " + condition);

        String userID = mSettings.getString("id", "");

        // These checks run in sequence, and each can start its own screen: no id opens login, a
        // missing name or condition opens Settings (whose GetUser stores both), and condition "3"
        // opens Alert.
        if (userID.equals("")) {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        }

        String user_name = mSettings.getString("name", "");

        if (user_name.equals("") || condition.equals("")) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        }

        if (condition.equals("3")) {
            Intent intent = new Intent(this, Alert.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urgent);

        init();
        GetUrgent();

        BottomMenu();
    }

    @SuppressLint("NonConstantResourceId")
    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);

        Menu menu = navView.getMenu();
        // Index 3 is this screen's item, and choosing it again only returns true.
        MenuItem menuItem = menu.getItem(3);
        menuItem.setChecked(true);

        navView.setOnNavigationItemSelectedListener(
                item -> {
                    switch (item.getItemId()) {
                        case R.id.home:
                            startActivity(new Intent(this, MainActivity.class));
                            return true;
                        case R.id.friends:
                            startActivity(new Intent(this, Friends.class));
                            return true;
                        case R.id.urgent:
                            return true;
                        case R.id.notification:
                            startActivity(new Intent(this, Notifications.class));
                            return true;
                        case R.id.settings:
                            startActivity(new Intent(this, Settings.class));
                            return true;
                    }
                    return false;
                });
    }

    private void GetUrgent () {
        // Set recyclerview.
        RecyclerView mRecyclerView = findViewById(R.id.item_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        UrgentAdapter.OnItemClickListener onItemClickListener = item -> {
            // Regular dial.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel: " + item.getItemNumber()));
            startActivity(intent);
        };

        UrgentAdapter mAdapter = new UrgentAdapter(mItems, onItemClickListener);
        mRecyclerView.setAdapter(mAdapter);
    }
}
