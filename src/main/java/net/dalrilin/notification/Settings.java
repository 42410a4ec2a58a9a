/*
 * Shows and edits the signed-in user's profile and quake alert threshold, kept on a server through
 * Retrofit and locally in the "my_settings" preferences. onCreate runs init to bind views, read
 * the stored id, condition and cached user object, and take a GPS fix. GetUser then fetches the
 * profile, caches parts of it and hands the JSON text to DisplayUserInfo to fill the form. A table
 * of section rows swaps with a details view holding one of four panels. Save or a spinner change
 * calls UpdateInfo, which posts the form plus the GPS fix and redraws from the reply, while
 * RemoveAsk and RemovePerson delete the account and clear the preferences.
 */
package net.dalrilin.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import java.util.HashMap;

import net.dalrilin.notification.utils.GPSTracker;
import net.dalrilin.notification.utils.NetworkClient;
import net.dalrilin.notification.utils.NetworkUtils;
import net.dalrilin.notification.utils.RetrofitInterface;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for the save button, the back label and all five section rows, so
 * onClick tells them apart by comparing the clicked view with each field.
 */
public class Settings extends AppCompatActivity implements View.OnClickListener {
    /**
     * Form fields. Each one's trimmed text goes into the update map under a server key in
     * UpdateInfo, and DisplayUserInfo writes server values back into them.
     */
    private EditText name, tc, phone, mail, address, work_address, illness, persons, animal, userPass;
    private Button save;
    /**
     * Server-side user id from the preference "id". An empty value means there is no login
     * session, and the id is the path argument for every Retrofit call in this class.
     */
    private String userID;
    private RetrofitInterface retrofitInterface;
    /**
     * A spinner's selected position is used as an index into the matching string array, so each
     * adapter must list that array in the same order, which getSpinner ensures.
     */
    private Spinner sp_blood, sp_defect, sp_profession, sp_max_quake;
    private TableLayout containerButtons;
    private ScrollView containerDetails;
    private LinearLayout container_personal, container_contact, container_health, container_settings;
    private TextView btn_back, quakeTitle;
    private TableRow btn_personal, btn_contact, btn_health, btn_settings, btn_person_remove;
    private ProgressBar loadIndicator;

    private TextView userLat, userLng;
    /**
     * GPS fix taken once in init. The values stay 0.0 when location is unavailable, and UpdateInfo
     * sends them as text such as "0.0".
     */
    private double currLat, currLng, currAlt;

    /**
     * Loaded from resources in init; UpdateInfo indexes them by spinner position and
     * DisplayUserInfo matches reply values against them.
     */
    private String[] defectNames;
    private String[] professionNames;
    private String[] bloodNames;

    /**
     * Current max quake degree as text, kept in step with the int preference "max_degree" so it
     * can be matched against the strings in quakeValues.
     */
    private String max_quake;
    private String[] quakeValues;

    private SharedPreferences mSettings;

    /**
     * Binds views, reads the session state from preferences, routes to other screens when needed,
     * prefills the form from the cached user object and takes the location fix. It must run before
     * GetUser, which needs the userID and retrofitInterface set here.
     */
    private void init () {
        containerButtons = findViewById(R.id.container_buttons);
        containerDetails = findViewById(R.id.container_details);

        btn_personal = findViewById(R.id.btn_personal);
        btn_contact = findViewById(R.id.btn_contact);
        btn_health = findViewById(R.id.btn_health);
        btn_settings = findViewById(R.id.btn_settings);
        btn_person_remove = findViewById(R.id.btn_person_remove);

        btn_personal.setOnClickListener(this);
        btn_contact.setOnClickListener(this);
        btn_health.setOnClickListener(this);
        btn_settings.setOnClickListener(this);
        btn_person_remove.setOnClickListener(this);

        container_personal = findViewById(R.id.container_personal);
        container_contact = findViewById(R.id.container_contact);
        container_health = findViewById(R.id.container_heath);
        container_settings = findViewById(R.id.container_settings);

        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        loadIndicator = findViewById(R.id.load_indicator);

        TextView subTitle = findViewById(R.id.settings_title);

        // These arrays must be loaded before any spinner is filled or read, since getSpinner and
        // UpdateInfo index them.
        defectNames = getResources().getStringArray(R.array.defect_names);
        professionNames = getResources().getStringArray(R.array.profession_names);
        bloodNames = getResources().getStringArray(R.array.blood_names);
        quakeValues = getResources().getStringArray(R.array.quake_degrees);

        name = findViewById(R.id.name);
        tc = findViewById(R.id.tc);
        phone = findViewById(R.id.phone);
        mail = findViewById(R.id.mail);
        address = findViewById(R.id.address);
        userLat = findViewById(R.id.user_lat);
        userLng = findViewById(R.id.user_lng);
        work_address = findViewById(R.id.work_address);
        illness = findViewById(R.id.illness);
        persons = findViewById(R.id.persons);
        animal = findViewById(R.id.animal);

        sp_blood = findViewById(R.id.sp_blood);
        sp_defect = findViewById(R.id.sp_defect);
        sp_profession = findViewById(R.id.sp_profession);
        sp_max_quake = findViewById(R.id.sp_max_degree);
        userPass = findViewById(R.id.pass);

        save = findViewById(R.id.save);
        save.setOnClickListener(this);

        // Same preferences file the other screens read, so max_degree, user_object, name and
        // condition written here are seen across the app.
        mSettings = getSharedPreferences("my_settings", Activity.MODE_PRIVATE);

        userID = mSettings.getString("id", "");

        // Stored as an int with a default of 4, then kept as text for matching against
        // quakeValues. With nothing stored, the title reads "... (4)".
        max_quake = String.valueOf(mSettings.getInt("max_degree", 4));

        String condition = mSettings.getString("condition", "");

        Log.d("myLogs", "Settings init() current condition: " + condition);

        String about_permission = mSettings.getString("about_permission", "");

        String user_object = mSettings.getString("user_object", "");

        // An empty id means no login session, so the login screen is opened.
        if (userID.equals("")) {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        }

        // With no stored condition, the heading switches to the settings_check text.
        if (condition.equals(""))
            subTitle.setText(getString(R.string.settings_check));

        // A stored condition of "3" opens the Alert screen.
        if (condition.equals("3")) {
            Intent intent = new Intent(this, Alert.class);
            startActivity(intent);
        }

        // The location notice appears once until the preferences are cleared, because the "read"
        // marker written here stops it on later visits. It is also skipped without a session or
        // when condition is "3".
        if (about_permission.equals("") && !userID.equals("") && !condition.equals("3")) {
            NetworkUtils.showLocationAlert(this);
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("about_permission", "read");
            editor.apply();
        }

        // Prefills from the JSON cached by GetUser so the form is not blank while the network call
        // runs. Phone, mail, animal and the spinners are filled only later, by DisplayUserInfo.
        if (user_object != null && !user_object.equals("")) {
            userPass.setText(NetworkUtils.getArrayField(user_object, "pass"));

            userLat.setText(NetworkUtils.getArrayField(user_object, "lat"));
            userLng.setText(NetworkUtils.getArrayField(user_object, "lng"));

            name.setText(NetworkUtils.getArrayField(user_object, "name"));
            tc.setText(NetworkUtils.getArrayField(user_object, "tc"));
            address.setText(NetworkUtils.getArrayField(user_object, "address"));
            work_address.setText(NetworkUtils.getArrayField(user_object, "work_address"));
            illness.setText(NetworkUtils.getArrayField(user_object, "illness"));
            persons.setText(NetworkUtils.getArrayField(user_object, "person"));
        }

        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);

        // The fix is taken once here, and UpdateInfo sends these same values on every save made
        // while the screen stays open.
        GPSTracker gps = new GPSTracker(Settings.this);

        // check if GPS enabled
        if(gps.canGetLocation()){
            currLat = gps.getLatitude();
            currLng = gps.getLongitude();
            currAlt = 0.0;
            // Altitude stays 0.0 if reading it from the location object throws.
            try {
                currAlt = gps.getLocation().getAltitude();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }

        quakeTitle = findViewById(R.id.quake_title);
        quakeTitle.setText(getString(R.string.settings_max_degree) + " (" + max_quake + ")");
    }

    /**
     * The order matters: init sets userID and retrofitInterface, which GetUser uses, and binds
     * loadIndicator, which GetUser shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        init();

        GetUser();

        BottomMenu();

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Save starts the asynchronous update and returns to the section list at once, before the
        // server answers.
        if (save.equals(v)) { // Save.
            UpdateInfo();

            containerDetails.setVisibility(View.GONE);
            containerButtons.setVisibility(View.VISIBLE);
        } else if (btn_personal.equals(v)) { // Personal info.
            containerButtons.setVisibility(View.GONE);
            containerDetails.setVisibility(View.VISIBLE);

            container_personal.setVisibility(View.VISIBLE);
            container_contact.setVisibility(View.GONE);
            container_health.setVisibility(View.GONE);
            container_settings.setVisibility(View.GONE);
        } else if (btn_contact.equals(v)) { // Contact info.
            containerButtons.setVisibility(View.GONE);
            containerDetails.setVisibility(View.VISIBLE);

            container_personal.setVisibility(View.GONE);
            container_contact.setVisibility(View.VISIBLE);
            container_health.setVisibility(View.GONE);
            container_settings.setVisibility(View.GONE);
        } else if (btn_health.equals(v)) { // Health info.
            containerButtons.setVisibility(View.GONE);
            containerDetails.setVisibility(View.VISIBLE);

            container_personal.setVisibility(View.GONE);
            container_contact.setVisibility(View.GONE);
            container_health.setVisibility(View.VISIBLE);
            container_settings.setVisibility(View.GONE);
        } else if (btn_settings.equals(v)) { // Settings.
            containerButtons.setVisibility(View.GONE);
            containerDetails.setVisibility(View.VISIBLE);

            container_personal.setVisibility(View.GONE);
            container_contact.setVisibility(View.GONE);
            container_health.setVisibility(View.GONE);
            container_settings.setVisibility(View.VISIBLE);
        } else if (btn_back.equals(v)) {
            containerDetails.setVisibility(View.GONE);
            containerButtons.setVisibility(View.VISIBLE);
        } else if (btn_person_remove.equals(v)) {
            RemoveAsk();
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void BottomMenu() {
        BottomNavigationView navView = findViewById(R.id.nav_view);

        Menu menu = navView.getMenu();
        MenuItem menuItem = menu.getItem(4);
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
                            startActivity(new Intent(this, Urgent.class));
                            return true;
                        case R.id.notification:
                            startActivity(new Intent(this, Notifications.class));
                            return true;
                        case R.id.settings:
                            return true;
                    }
                    return false;
                });
    }

    @SuppressLint("NonConstantResourceId")
    private void UpdateInfo () {
        loadIndicator.setVisibility(View.VISIBLE);

        // Example: with the spinner at position 2, max_quake becomes quakeValues[2], which is
        // stored as an integer under "max_degree" and shown in the title.
        max_quake = quakeValues[sp_max_quake.getSelectedItemPosition()];

        if (max_quake != null && !max_quake.equals("")) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putInt("max_degree", Integer.parseInt(max_quake));
            editor.apply();

            quakeTitle.setText(getString(R.string.settings_max_degree) + " (" + max_quake + ")");
        }

        String password = userPass.getText().toString().trim();
        String numberPhone = phone.getText().toString().trim();
        String userMail = mail.getText().toString().trim();
        String liveAddressOfPerson = address.getText().toString().trim();
        String workAddressOfPerson = work_address.getText().toString().trim();
        String userName = name.getText().toString().trim();
        String userTc = tc.getText().toString().trim();
        // Spinner choices are read by position from the resource arrays rather than from the
        // spinner's own item.
        String blood = bloodNames[sp_blood.getSelectedItemPosition()];
        String diseasePerson = illness.getText().toString().trim();
        String defect = defectNames[sp_defect.getSelectedItemPosition()];
        String person = persons.getText().toString().trim();
        String animalPerson = animal.getText().toString().trim();
        String profession = professionNames[sp_profession.getSelectedItemPosition()];

        String currLatS = String.valueOf(currLat);
        String currLngS = String.valueOf(currLng);
        String currAltitude = String.valueOf(currAlt);

        // Password and name are required. If either is empty, the indicator is hidden, a toast is
        // shown and nothing is sent.
        if(TextUtils.isEmpty(password)){
            loadIndicator.setVisibility(View.GONE);
            Toast.makeText(Settings.this, getString(R.string.error_none_pass), Toast.LENGTH_LONG).show();
        } else if(TextUtils.isEmpty(userName)) {
            loadIndicator.setVisibility(View.GONE);
            Toast.makeText(Settings.this, getString(R.string.error_none_name), Toast.LENGTH_LONG).show();
        } else {

            // Every key except last_alt is a field that DisplayUserInfo reads back from the reply.
            HashMap<String, String> map = new HashMap<>();

            map.put("pass", password);
            map.put("phone", numberPhone);
            map.put("mail", userMail);
            map.put("name", userName);
            map.put("tc", userTc);

            map.put("illness", diseasePerson);
            map.put("address", liveAddressOfPerson);
            map.put("work_address", workAddressOfPerson);
            map.put("blood", blood);
            map.put("defect", defect);
            map.put("person", person);
            map.put("animal", animalPerson);
            map.put("profession", profession);
            map.put("lat", currLatS);
            map.put("lng", currLngS);
            map.put("last_alt", currAltitude);

            Log.d("myLogs", "Settings.class UpdateInfo() fields: " + map.keySet());

            Call<JsonObject> call = retrofitInterface.UpdateUserInfo(userID, map);

            // Retrofit on Android delivers these callbacks on the main thread, so they can update
            // views directly.
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                    // A non-2xx reply shows its HTTP code and leaves the form as the user typed
                    // it.
                    if (!response.isSuccessful()) {
                        loadIndicator.setVisibility(View.GONE);
                        Toast.makeText(Settings.this, "Error code: " + response.code(),
                                Toast.LENGTH_SHORT).show();

                        Log.d("myLogs", "Settings.class UpdateInfo() error code: " + response.code());

                        return;
                    }

                    loadIndicator.setVisibility(View.GONE);
                    Toast.makeText(Settings.this, getString(R.string.update_success), Toast.LENGTH_SHORT).show();

                    // The form is redrawn only when the reply carries a name field; otherwise the
                    // success toast is the only feedback.
                    String replyName = NetworkUtils.getArrayField(response.body().toString(), "name");

                    if (replyName != null)
                        DisplayUserInfo(response.body().toString());
                }

                @Override
                public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                    loadIndicator.setVisibility(View.GONE);
                    // The internet alert appears only when the device is offline; other failures
                    // are just logged.
                    if (!NetworkUtils.isOnline(Settings.this))
                        NetworkUtils.showInternetAlert(Settings.this);

                    Log.d("myLogs", "Settings.class UpdateInfo() error message: " + t.getMessage());
                }
            });
        }
    }

    @SuppressLint("NonConstantResourceId")
    private void DisplayUserInfo (String result) {
        if (result != null) {

            String error = NetworkUtils.getJsonField(result, "error");

            if (error != null && !error.equals("")) {

                if (error.equals("None")) {
                    error = getString(R.string.error_login);
                    Intent intent = new Intent(this, Login.class);
                    startActivity(intent);
                }

                Toast.makeText(Settings.this, error, Toast.LENGTH_LONG).show();
            } else {
                // Text fields are set directly from the matching reply fields, overwriting
                // anything typed or prefilled.
                String newInfo = NetworkUtils.getArrayField(result, "name");
                name.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "tc");
                tc.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "phone");
                phone.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "mail");
                mail.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "address");
                address.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "work_address");
                work_address.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "lat");
                userLat.setText(newInfo);
                newInfo = NetworkUtils.getArrayField(result, "lng");
                userLng.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "illness");
                illness.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "person");
                persons.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "animal");
                animal.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "pass");
                userPass.setText(newInfo);

                newInfo = NetworkUtils.getArrayField(result, "blood");
                // A blood field in the reply is needed for the whole spinner block to run. Inside
                // it, an empty value for a field leaves that spinner untouched.
                if (newInfo != null) {
                    if (!newInfo.equals(""))
                        getSpinner(bloodNames, newInfo, sp_blood);

                    newInfo = NetworkUtils.getArrayField(result, "defect");
                    if (!newInfo.equals(""))
                        getSpinner(defectNames, newInfo, sp_defect);

                    newInfo = NetworkUtils.getArrayField(result, "profession");
                    if (!newInfo.equals(""))
                        getSpinner(professionNames, newInfo, sp_profession);

                    // An empty mail field triggers a toast asking the user to add one.
                    newInfo = NetworkUtils.getArrayField(result, "mail");
                    if (newInfo.equals(""))
                        Toast.makeText(Settings.this, getString(R.string.mail_note) + "\n" + getString(R.string.mail_info),
                                Toast.LENGTH_LONG).show();

                    // The quake spinner is set from the local max_quake, not from the reply.
                    if (!max_quake.equals(""))
                        getSpinner(quakeValues, max_quake, sp_max_quake);
                }

                // Runs last so that an address and coordinates passed in the launching intent
                // override what the server sent.
                getAddress();
            }
        }
    }

    /**
     * Loads the profile for userID. On success it caches the profile in preferences and fills the
     * form through DisplayUserInfo.
     */
    private void GetUser () {
        loadIndicator.setVisibility(View.VISIBLE);

        Call<JsonObject> call = retrofitInterface.GetUserInfo(userID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Log.d("myLogs", "Settings.class GetUser Error Code: " + response.code());

                    return;
                }

                loadIndicator.setVisibility(View.GONE);

                if (response.body() != null) {
                    String error = NetworkUtils.getJsonField(response.body().toString(), "error");

                    // A "none_user" error clears every stored preference, including the id, and
                    // then replaces this screen with login.
                    if (error.equals("none_user")) {
                        mSettings.edit().clear().apply();

                        Intent  intent = new Intent(Settings.this, Login.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // The profile JSON is cached after going through removeArrayField with
                        // "pass". The name and condition are also stored on their own because init
                        // and Urgent check them as session markers.
                        SharedPreferences.Editor editor = mSettings.edit();
                        editor.putString("user_object", NetworkUtils.removeArrayField(response.body().toString(), "pass"));
                        editor.putString("name", NetworkUtils.getArrayField(response.body().toString(), "name"));
                        editor.putString("condition", NetworkUtils.getArrayField(response.body().toString(), "condition"));
                        editor.apply();

                        DisplayUserInfo(response.body().toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                if (!NetworkUtils.isOnline(Settings.this))
                    NetworkUtils.showInternetAlert(Settings.this);
            }
        });
    }

    /**
     * Rebuilds the spinner's adapter from valueArr and selects the first entry equal to
     * currentValue, or position 0 when none matches. Example: if currentValue equals valueArr[3],
     * index 3 is selected; a value not in the array selects index 0.
     */
    public void getSpinner (final String[] valueArr, String currentValue, Spinner spinner) {
        int position = 0;

        for (int i = 0; i < valueArr.length; i++) {
            if (currentValue.equals(valueArr[i])) {
                position = i;
                break;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, valueArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
        adapter.notifyDataSetChanged();
        // currentValue is captured when the listener is created, so each selection is compared
        // with the value shown at setup. Any different choice calls UpdateInfo, which sends the
        // whole form, not just this spinner.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String newValue = valueArr[pos];
                if (!currentValue.equals(newValue))
                    UpdateInfo();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Applies an address and coordinates passed as intent extras, but only when all three are
     * present.
     */
    private void getAddress() {
        Intent intent = getIntent();

        String lat = intent.getStringExtra("lat");
        String lng = intent.getStringExtra("lng");
        String adr = intent.getStringExtra("address");

        if (adr != null && lat != null && lng != null) {
            address.setText(adr);
            userLat.setText(lat);
            userLng.setText(lng);
        }
    }

    /* Account removal confirmation. */
    private void RemoveAsk()
    {
        // The dialog has a single button: confirming it cancels the dialog and then starts
        // RemovePerson.
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.location_dialog_title));
        alertDialog.setMessage(getString(R.string.settings_remove_info));

        // on pressing the confirm button
        alertDialog.setNegativeButton(getString(R.string.yes),
                (dialog, which) -> {
                    dialog.cancel();
                    RemovePerson();
                });

        alertDialog.show();
    }

    /**
     * Asks the server to delete userID. A reply whose name field is "removed" clears all
     * preferences and opens login with the extra "key" set to "removed".
     */
    private void RemovePerson () {
        loadIndicator.setVisibility(View.VISIBLE);

        Call<JsonObject> call = retrofitInterface.RemoveUser(userID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(Settings.this, "Error code: " + response.code(), Toast.LENGTH_SHORT).show();

                    Log.d("myLogs", "Settings.class RemoveUser() error code: " + response.code());

                    return;
                }

                loadIndicator.setVisibility(View.GONE);
                // The success toast appears for any 2xx reply, before the name check decides
                // whether the account was actually removed.
                Toast.makeText(Settings.this, getString(R.string.update_success), Toast.LENGTH_SHORT).show();

                String replyName = NetworkUtils.getArrayField(response.body().toString(), "name");

                if (replyName.equals("removed")) {
                    mSettings.edit().clear().apply();

                    Intent intent = new Intent(Settings.this, Login.class);
                    intent.putExtra("key", "removed");
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                if (!NetworkUtils.isOnline(Settings.this))
                    NetworkUtils.showInternetAlert(Settings.this);

                Log.d("myLogs", "Settings.class RemoveUser() error message: " + t.getMessage());
            }
        });
    }
}
