/*
 * Signs a user in or registers a new account with the server, then stores the returned id, name
 * and reply in "my_settings" for other screens. init stops AlarmService, wires both buttons to
 * onClick, and shows a location notice on the first launch only; that notice leads to the
 * permission requests. LogIn and Register each post the typed name and password through Retrofit,
 * and every successful HTTP reply goes to ReadJson. ReadJson chooses between an error message, a
 * stored sign-in that opens MainActivity, or a generic failure. The shared infoMessage field
 * carries the toast text out of ReadJson.
 */
package net.dalrilin.notification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.dalrilin.notification.utils.NetworkClient;
import net.dalrilin.notification.utils.NetworkUtils;
import net.dalrilin.notification.utils.RetrofitInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Login extends AppCompatActivity implements View.OnClickListener {
    private Button btn_login;
    private Button btn_register;
    private EditText et_user;
    private EditText et_pass;
    private CheckBox ck_user;
    /**
     * Opened in init. ReadJson writes the signed-in user to it, and Friends reads "id" and "name"
     * from the same file.
     */
    private SharedPreferences mSettings;
    private RetrofitInterface retrofitInterface;
    private ProgressBar loadIndicator;
    /**
     * ReadJson sets this on every path before it shows its toast.
     */
    private String infoMessage = "";

    private void init() {
        // Stop the alarm service
        stopService(new Intent(Login.this, AlarmService.class));
        // Find view elements
        et_user = findViewById(R.id.user_name);
        et_pass = findViewById(R.id.user_pass);
        ck_user = findViewById(R.id.user_type);
        btn_login = findViewById(R.id.login);
        btn_register = findViewById(R.id.register);
        // Create event listener
        btn_login.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        loadIndicator = findViewById(R.id.load_indicator);
        // Create retrofit client from gson
        retrofitInterface = NetworkClient.getRetrofitGson().create(RetrofitInterface.class);
        // Settings
        mSettings = getSharedPreferences("my_settings", Context.MODE_PRIVATE);
        String aboutPermission = mSettings.getString("about_permission","");
        // The flag is saved as soon as the notice is shown. The notice closes only through
        // proceed, which runs GetPermissions, so later launches skip it.
        if(!aboutPermission.equals("read")) {
            LocationAlert();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putString("about_permission", "read");
            editor.apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Another screen can start this one with the extra "key" set to "removed". Only that value
        // shows the removal toast.
        Bundle extra = getIntent().getExtras();
        if(extra != null) {
            if(extra.getString("key").equals("removed")) {
                Toast toast = Toast.makeText(Login.this,
                        getString(R.string.settings_remove_done),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        init();
    }

    @Override
    public void onClick(View v) {
        if (v == btn_login) {
            LogIn();
        }
        if (v == btn_register) {
            Register();
        }
    }

    private void LogIn() {
        // Show loading indicator
        loadIndicator.setVisibility(View.VISIBLE);
        // An error field in ReadJson, an error status or a failed call turns the button back on.
        // After a successful login it stays disabled while MainActivity opens.
        btn_login.setEnabled(false);
        // Both fields are trimmed but, unlike in Register, not checked for emptiness. Empty values
        // are sent as they are.
        String login = et_user.getText().toString().trim();
        String password = et_pass.getText().toString().trim();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("user_name", login);
        fields.put("pass", password);
        // Execute the method for asynchronously handling the response
        Call<JsonObject> call = retrofitInterface.Login(fields);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // The HTTP status is shown to the user as well as logged, and the screen goes back
                // to its idle state.
                if (!response.isSuccessful()) {
                    Toast.makeText(Login.this, "Error code: " + response.code(), Toast.LENGTH_SHORT).show();
                    Log.d("myLogs", "Login.class logIn() error code: " + response.code());
                    loadIndicator.setVisibility(View.GONE);
                    btn_login.setEnabled(true);
                    return;
                }
                // ReadJson hides the indicator and decides whether the login button is enabled
                // again.
                ReadJson(response.body().toString());
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (!NetworkUtils.isOnline(Login.this))
                    NetworkUtils.showInternetAlert(Login.this);
                Log.d("myLogs", "Login.class logIn() error message: " + t.getMessage());
                loadIndicator.setVisibility(View.GONE);
                btn_login.setEnabled(true);
            }
        });
    }

    /**
     * Register neither shows the loading indicator nor disables a button. Its HTTP errors and call
     * failures leave the screen as it is.
     */
    private void Register() {
        String user = et_user.getText().toString().trim();
        String pass = et_pass.getText().toString().trim();
        // If either field is empty, no request is made.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.error_none_user_name), Toast.LENGTH_LONG);toast.show();
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("user_name", user);
            map.put("pass", pass);
            // The checkbox sets the account type: "afad" when checked, and an empty string
            // otherwise.
            if(ck_user.isChecked()) {
                map.put("type","afad");
            } else {
                map.put("type","");
            }
            // Execute the method for asynchronously handling the response
            Call<JsonObject> call = retrofitInterface.RegisterUser(map);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    if (!response.isSuccessful()) {
                        Toast.makeText(Login.this, "Error code: " + response.code(), Toast.LENGTH_SHORT).show();
                        Log.d("myLogs", "Login.class Register() error code: " + response.code());
                        return;
                    }
                    // Registration replies go through the same ReadJson as logins. A reply that
                    // carries an id therefore stores the new user and opens MainActivity.
                    ReadJson(response.body().toString());
                }
                @Override
                public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                    if (!NetworkUtils.isOnline(Login.this))
                        NetworkUtils.showInternetAlert(Login.this);
                    Log.d("myLogs", "Login.class Register() error message: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Precedence: a non-empty error wins over an id. "None" and "user_exist" map to string
     * resources, and any other error text is shown as it is. If the reply has neither, the toast
     * shows operation_failed.
     */
    private void ReadJson(final String response){
        if(response != null){
            // Read fields from json
            String id = NetworkUtils.getArrayField(response, "id");
            String name = NetworkUtils.getArrayField(response, "name");
            String error = NetworkUtils.getJsonField(response, "error");
            Log.d("myLogs", "login.class read json: " + response);
            // Example: a reply with error "user_exist" shows error_exist_user even if it also
            // carries an id. A reply with only id "7" and name "guest" stores both values and
            // shows "guest" followed by the welcome string.
            if(error != null && !error.equals("")) {
                if(error.equals("None"))
                    infoMessage = getString(R.string.error_login);
                else if (error.equals("user_exist")) {
                    infoMessage = getString(R.string.error_exist_user);
                } else
                    infoMessage = error;
                loadIndicator.setVisibility(View.GONE);
                btn_login.setEnabled(true);
            }
            else if(id != null && !id.equals("")) {
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putString("id", id);
                editor.putString("name", name);
                // The reply, without the password, is kept under "user_object" in addition to the
                // separate id and name.
                editor.putString("user_object", NetworkUtils.removeArrayField(response, "pass"));
                editor.apply();
                // Go to main activity
                infoMessage = name + " " + getString(R.string.welcome);
                // This activity is not finished here, so it stays on the back stack under
                // MainActivity.
                Intent intent = new Intent(Login.this, MainActivity.class);
                startActivity(intent);
            } else {
                infoMessage = getString(R.string.operation_failed);
                btn_login.setEnabled(true);
            }
        } else {
            infoMessage = getString(R.string.operation_failed);
        }
        // Hidden on every path, including the successful sign-in.
        loadIndicator.setVisibility(View.GONE);
        // Show the result message
        Toast toast = Toast.makeText(Login.this, infoMessage, Toast.LENGTH_LONG);
        toast.show();
    }

    private void LocationAlert() {
        // Alert dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Login.this);
        alertDialogBuilder.setTitle(getString(R.string.location_dialog_title));
        alertDialogBuilder.setMessage(getString(R.string.location_description));
        alertDialogBuilder.setCancelable(false);
        // Proceed sits on the negative button. It closes the notice and then starts the permission
        // requests.
        alertDialogBuilder.setNegativeButton(getString(R.string.proceed), (dialog, which) -> {
            dialog.cancel();
            GetPermissions();
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    private void GetPermissions() {
        NetworkUtils.CheckRequiredPermissions(Login.this);
        // On API 23 and above, after the NetworkUtils permission check, this opens the system
        // screen that asks to exempt this package from battery optimizations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

}
