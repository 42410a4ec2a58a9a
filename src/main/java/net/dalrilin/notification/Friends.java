/*
 * Shows the signed-in user's friend list and lets the user add a friend by phone number or remove
 * one after confirming. onCreate runs init, which builds the add-friend popup and the Retrofit
 * client, reads the stored user id, starts other screens when the stored settings call for it, and
 * takes a one-off GPS fix. It then wires the bottom navigation and loads the list with GetGroup.
 * GetGroup passes the reply to DisplayJsonList, which fills the shared lstUser and rebuilds the
 * RecyclerView adapter. Adding and removing both go through Retrofit calls that call GetGroup
 * again on success to refresh the list.
 */
package net.dalrilin.notification;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dalrilin.notification.adapters.FriendsAdapter;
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

public class Friends extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private ProgressBar loadIndicator;
    private RetrofitInterface retrofitInterface;
    private String userID;
    /**
     * Filled once in init from GPSTracker. If no location is available they keep the default 0.0,
     * and every adapter built in setupRecyclerView gets them as they are.
     */
    private double currentLat, currentLng;
    /**
     * Built once in init and reused on every toolbar add click. Text typed earlier is not cleared,
     * so it is still in the field the next time the popup opens.
     */
    private Dialog dialog;
    private EditText phone;
    /**
     * Reused across refreshes. DisplayJsonList clears it before parsing each reply, so it never
     * holds entries from two replies at once.
     */
    private List<UserItem> lstUser;

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.friends);
        // Create popup
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_form_field);
        phone = dialog.findViewById(R.id.editText);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Button save = dialog.findViewById(R.id.button);
        // The typed text is sent without any check in this code and the popup closes at once. The
        // outcome only shows up later, through the callback in SaveNewFriend.
        save.setOnClickListener(v -> {
            SaveNewFriend(phone.getText().toString());
            dialog.dismiss();
        });
        // Create retrofit client from gson
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
        loadIndicator = findViewById(R.id.load_indicator);
        mRecyclerView = findViewById(R.id.friends);
        lstUser = new ArrayList<>();
        // Get user id
        SharedPreferences mSettings = getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        userID = mSettings.getString("id", "");
        // Each of the three checks below runs on its own, so more than one screen can be started.
        // This activity is not finished and carries on with whatever id was read.
        if(userID.equals("")) {
            Intent login = new Intent(Friends.this, Login.class);
            startActivity(login);
        }
        if(mSettings.getString("name","").equals("") || mSettings.getString("condition","").equals("")) {
            Intent settings = new Intent(Friends.this, Settings.class);
            startActivity(settings);
        }
        // Only the exact stored value "3" starts Alert.
        if(mSettings.getString("condition","").equals("3")) {
            Intent alert = new Intent(Friends.this, Alert.class);
            startActivity(alert);
        }
        // creating GPS Class object
        GPSTracker gps = new GPSTracker(Friends.this);
        // check if GPS location can get
        if (gps.canGetLocation()) {
            currentLat = gps.getLatitude();
            currentLng = gps.getLongitude();
        } else {
            // Can't get location.
            // GPS or network is not enabled.
            // Ask user to enable GPS/network in settings.
            gps.showSettingsAlert();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        // init must come first, because GetGroup uses the loading indicator, the Retrofit client
        // and the user id that init sets.
        init();
        // Bottom menu
        BottomMenu();
        GetGroup();
    }

    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        Menu menu = navView.getMenu();
        // Clears the checked state of the third item in the bottom bar.
        menu.getItem(2).setChecked(false);
        navView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                // Friends and home break out to the shared return true, which marks the item as
                // selected. The other known items return true directly, and an unknown id returns
                // false so that item is not selected.
                case R.id.friends:
                    break;
                case R.id.home:
                    Intent home = new Intent(Friends.this, MainActivity.class);
                    startActivity(home);
                    break;
                case R.id.notification:
                    Intent notification = new Intent(Friends.this, Notifications.class);
                    startActivity(notification);
                    return true;
                case R.id.settings:
                    Intent settings = new Intent(Friends.this, Settings.class);
                    startActivity(settings);
                    return true;
                case R.id.urgent:
                    Intent urgent = new Intent(Friends.this, Urgent.class);
                    startActivity(urgent);
                    return true;
                default:
                    return false;
            }
            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_friend, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();
        // Only the add button opens the popup, but true is returned for every item, so no
        // selection is handed on to the default handling.
        if (id == R.id.btn_add) {
            dialog.setCancelable(true);
            dialog.show();
        }
        return true;
    }

    private void SaveNewFriend(String phone) {
        // Show loading indicator
        loadIndicator.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        // Posts {"phone": phone} together with the stored user id.
        Call<JsonObject> call = retrofitInterface.AddFriend(userID, map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // An HTTP error is only logged here. The indicator is hidden only on a successful
                // reply.
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Friends SaveNewFriend() message: " + response.message() + "; code: " + response.code());
                    return;
                }
                loadIndicator.setVisibility(View.GONE);
                // Check the response for an error
                if (response.body() != null) {
                    // An error text other than "none_user" or "full_user" leaves no visible
                    // message. An absent or empty error means the friend was added.
                    String error = NetworkUtils.getJsonField(response.body().toString(), "error");
                    if(error != null && !error.equals("")) {
                        if(error.equals("none_user")) {
                            // For an unknown number the alert offers a share button. The share
                            // path does not use the id "0".
                            ShowAlertWindow("0", getString(R.string.friend_none_title),
                                    getString(R.string.friend_error_none), "share");
                        } else if (error.equals("full_user")) {
                            Toast toast = Toast.makeText(Friends.this, getString(R.string.friend_error_full), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        // Refresh the list
                        GetGroup();
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // The internet alert appears only when the device reports no connection. Other
                // failures are only logged.
                if (!NetworkUtils.isOnline(Friends.this))
                    NetworkUtils.showInternetAlert(Friends.this);
                Log.d("myLogs", "Friends SaveNewFriend() call error: " + t.getMessage());
            }
        });
    }

    /**
     * Get all friend list from user id
     */
    private void GetGroup() {
        // Show loading indicator
        loadIndicator.setVisibility(View.VISIBLE);
        // Execute the method for asynchronously handling the response
        Call<JsonArray> call = retrofitInterface.GetFriends(userID);
        // The reply body is a Gson JSON array. It is turned back into text so that DisplayJsonList
        // can parse it with org.json.
        call.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Friends GetGroup() message: " + response.message() + "; code: " + response.code());
                    loadIndicator.setVisibility(View.GONE);
                    return;
                }
                // Get array of friends
                DisplayJsonList(response.body().toString());
            }
            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                loadIndicator.setVisibility(View.GONE);
                if (!NetworkUtils.isOnline(Friends.this))
                    NetworkUtils.showInternetAlert(Friends.this);
                Log.d("myLogs", "Friends GetGroup() call error: " + t.getMessage());
            }
        });
    }

    /**
     * Example: a reply of one object carrying all six fields yields one UserItem. If an object
     * lacks any of those fields, getString throws, parsing stops at that object, and only the
     * items added before it remain.
     */
    private void DisplayJsonList(String response){
        lstUser.clear();
        if(response != null && !response.equals("")){
            try {
                JSONArray json = new JSONArray(response);
                for (int i = 0; i < json.length(); i++) {
                    //Object from json
                    JSONObject jobj = json.getJSONObject(i);
                    //Create a new ListItem & set the values
                    UserItem tempItem = new UserItem();
                    tempItem.setId(jobj.getString("id"));
                    tempItem.setCondition(jobj.getString("condition"));
                    tempItem.setName(jobj.getString("name"));
                    tempItem.setLatitude(jobj.getString("last_lat"));
                    tempItem.setLongitude(jobj.getString("last_lng"));
                    tempItem.setPhone(jobj.getString("phone"));
                    lstUser.add(tempItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when the reply was empty or parsing failed. The view then shows an empty or
        // partial list, and the indicator is still hidden.
        setupRecyclerView(lstUser);
    }

    /**
     * Attaches a new LinearLayoutManager and a new FriendsAdapter on every refresh, instead of
     * updating the existing adapter.
     */
    private void setupRecyclerView(List<UserItem> list) {
        // Hide loading indicator
        loadIndicator.setVisibility(View.GONE);
        // Set layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Click event on user item
        FriendsAdapter.OnUserClickListener onClickListener = userItem -> {
            // Tapping a friend asks for confirmation of the removal, with the friend's name as the
            // title.
            String message = this.getString(R.string.request_remove);
            ShowAlertWindow(userItem.getId(), userItem.getName(), message, "request");
        };
        // Data binding to user item
        FriendsAdapter adapter = new FriendsAdapter(this, list, currentLat, currentLng, onClickListener);
        mRecyclerView.setAdapter(adapter);
    }

    private void RemoveFriend(String id) {
        // Show loading indicator
        loadIndicator.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap<>();
        // The friend's id goes in the body under "friend", and the stored user id goes alongside
        // it.
        map.put("friend", id);
        // Execute the method for asynchronously handling the response
        Call<JsonObject> call = retrofitInterface.RemoveFriend(userID, map);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Friends RemoveFriend() message: " + response.message() + "; code: " + response.code());
                    return;
                }
                loadIndicator.setVisibility(View.GONE);
                // The list is reloaded after the toast, so the removed friend disappears only once
                // GetGroup's reply arrives.
                Toast toast = Toast.makeText(Friends.this, getString(R.string.record_removed), Toast.LENGTH_LONG);
                toast.show();
                // Refresh the list
                GetGroup();
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (!NetworkUtils.isOnline(Friends.this))
                    NetworkUtils.showInternetAlert(Friends.this);
                Log.d("myLogs", "Friends RemoveFriend() call error: " + t.getMessage());
            }
        });
    }

    /**
     * type picks the buttons. "request" gives No, which only cancels, and Yes, which removes the
     * friend with this id. "share" gives a single button that opens a plain-text share chooser.
     * Any other type shows only the title and the message.
     */
    private void ShowAlertWindow(String id, String title, String msg, String type){
        // Alert dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Friends.this);
        final AlertDialog alert;
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        if(type.equals("request")) {
            alertDialogBuilder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.cancel());
            alertDialogBuilder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                RemoveFriend(id);
            });
        }
        if(type.equals("share")) {
            alertDialogBuilder.setPositiveButton(getString(R.string.share), (dialog, which) -> {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Friends.this.getString(R.string.share_description));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            });
        }
        alert = alertDialogBuilder.create();
        alert.show();
    }

}
