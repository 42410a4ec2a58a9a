/*
 * Covers the Login screen: signing in, registering, handling wrong passwords, error answers and
 * failed calls, and the first-launch permission notice. Each test fills the name and password
 * fields of a fresh activity and clicks a button. It then waits for preferences, a toast or a
 * started intent, because the outcome arrives after the click returns. signsIn holds the shared
 * checks for a successful sign-in.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dalrilin.notification.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Builds and sets up a new Login activity on each call, so field values from an earlier call
     * never carry over.
     */
    private Login fill(String name, String pass) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(name);
        ((EditText) login.findViewById(R.id.user_pass)).setText(pass);
        return login;
    }

    private void signsIn(String name) throws Exception {
        // A non-empty id in preferences marks the end of sign-in. The name stored next to it must
        // equal the server's record for that id.
        waitFor(() -> !prefs().getString("id", "").isEmpty());
        String id = prefs().getString("id", "");
        assertEquals(user(id).get("name").getAsString(), prefs().getString("name", null));
        assertEquals(name, NetworkUtils.getArrayField(prefs().getString("user_object", ""), "user_name"));
        // The stored user object carries no pass field, and the next screen started is
        // MainActivity.
        assertNull(NetworkUtils.getArrayField(prefs().getString("user_object", ""), "pass"));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void logsInWithNameAndPassword() throws Exception {
        String name = NetworkUtils.getArrayField(register("", Map.of("name", "Ada")), "user_name");
        fill(name, "secret").findViewById(R.id.login).performClick();
        signsIn(name);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndEnablesLogin() throws Exception {
        String name = NetworkUtils.getArrayField(register("", Map.of()), "user_name");
        Login login = fill(name, "wrong");
        Button button = login.findViewById(R.id.login);
        button.performClick();
        // The button is disabled while the request is pending. It is enabled again once the error
        // toast appears, and no id is saved.
        assertTrue(!button.isEnabled());
        waitFor(() -> login.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(button.isEnabled());
        assertTrue(prefs().getString("id", "").isEmpty());
    }

    @Test
    public void anErrorStatusOrAFailedCallLetsTheUserTryAgain() throws Throwable {
        Login login = fill("ada", "secret");
        Button button = login.findViewById(R.id.login);
        // With the answer set to status 500, the code is shown in a toast. Afterwards the button
        // is usable again and the load indicator is hidden.
        answering(500, () -> {
            button.performClick();
            waitFor(() -> "Error code: 500".equals(ShadowToast.getTextOfLatestToast()));
        });
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.load_indicator).getVisibility());
        // With the answer set to 0, no toast text is checked. The test waits only for the button
        // to come back, and the indicator must again be gone.
        answering(0, () -> {
            button.performClick();
            waitFor(button::isEnabled);
        });
        assertEquals(View.GONE, login.findViewById(R.id.load_indicator).getVisibility());
    }

    @Test
    public void registersAndSignsIn() throws Exception {
        Login login = fill("rescuer", "pw");
        ((CheckBox) login.findViewById(R.id.user_type)).setChecked(true);
        // With the user type box checked, the registered user is stored with type afad.
        login.findViewById(R.id.register).performClick();
        signsIn("rescuer");
        assertEquals("afad", NetworkUtils.getArrayField(prefs().getString("user_object", ""), "type"));
    }

    @Test
    public void registerChecksItsFieldsAndTheServerAnswer() throws Exception {
        // An empty password is refused before any request is made, with error_none_user_name as
        // the toast.
        fill("nobody", "").findViewById(R.id.register).performClick();
        assertEquals(app().getString(R.string.error_none_user_name), ShadowToast.getTextOfLatestToast());
        // Nothing was sent: the name is still free.
        assertEquals("", server.handle("info_register", Map.of(), Map.of("user_name", "nobody", "pass", "x")).getAsJsonObject().get("error").getAsString());

        // Registering the same name again, now with a password, is refused by the server with
        // error_exist_user, and nothing is saved.
        fill("nobody", "x").findViewById(R.id.register).performClick();
        waitFor(() -> app().getString(R.string.error_exist_user).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs().getString("id", "").isEmpty());
    }

    @Test
    public void firstLaunchShowsTheLocationNoticeOnce() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Setting up the first Login shows the location notice at once and records
        // about_permission as read.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.location_description), shadowOf(notice).getMessage());
        assertEquals("read", prefs().getString("about_permission", ""));

        // The negative button leads on to the permission request and then to a
        // battery-optimization settings intent for this package.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One prompt asks for all that is missing.
        List<String> asked = Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE)));
        Intent battery = next();
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:net.dalrilin.notification", battery.getDataString());

        // A second Login opens no new dialog, because about_permission is already set.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(Login.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Without fine location, it is asked for without background location, which would void
        // the request.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the flag makes the next Login show the notice again, this time while fine
        // location is denied.
        prefs().edit().remove("about_permission").apply();
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        asked = Arrays.asList(shadowOf(again).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE)));
        assertFalse(asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
