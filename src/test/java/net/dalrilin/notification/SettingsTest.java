/*
 * Covers the Settings screen for a signed-in user. It checks loading the profile into the fields,
 * switching between the contact and button panels, and saving changes. It also checks that a save
 * is refused with an empty password or name, that the screen returns to Login when the server no
 * longer knows the user, and that the account can be removed. open builds the activity and waits
 * until the load indicator is gone, which every field check depends on.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import net.dalrilin.notification.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    private Settings open() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        waitFor(() -> settings.findViewById(R.id.load_indicator).getVisibility() == View.GONE);
        return settings;
    }

    private static String text(Settings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndSavesTheProfile() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada", "phone", "555", "blood", "A Rh+")), "0");
        Settings settings = open();
        assertEquals("Ada", text(settings, R.id.name));
        assertEquals("555", text(settings, R.id.phone));
        assertEquals("A Rh+", ((Spinner) settings.findViewById(R.id.sp_blood)).getSelectedItem());
        // The password is shown, but not kept with the stored user.
        assertEquals("secret", text(settings, R.id.pass));
        assertNull(NetworkUtils.getArrayField(prefs().getString("user_object", ""), "pass"));

        settings.findViewById(R.id.btn_contact).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.container_contact).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.container_buttons).getVisibility());
        settings.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.container_buttons).getVisibility());

        ((EditText) settings.findViewById(R.id.phone)).setText("666");
        ((Spinner) settings.findViewById(R.id.sp_max_degree)).setSelection(2);
        // Spinner position 2 of sp_max_degree is saved as a max_degree of 5 in preferences and
        // shown as (5) at the end of the quake title. The blood value the user did not touch is
        // sent unchanged.
        settings.findViewById(R.id.save).performClick();
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.update_success)));
        assertEquals("666", user(id).get("phone").getAsString());
        assertEquals("A Rh+", user(id).get("blood").getAsString());
        assertEquals(5, prefs().getInt("max_degree", 0));
        assertTrue(text(settings, R.id.quake_title).endsWith("(5)"));
    }

    @Test
    public void saveNeedsPasswordAndName() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        Settings settings = open();
        ((EditText) settings.findViewById(R.id.pass)).setText("");
        ((EditText) settings.findViewById(R.id.phone)).setText("777");
        // An emptied password is refused with error_none_pass even though the phone was changed.
        settings.findViewById(R.id.save).performClick();
        assertEquals(settings.getString(R.string.error_none_pass), ShadowToast.getTextOfLatestToast());

        ((EditText) settings.findViewById(R.id.pass)).setText("secret");
        ((EditText) settings.findViewById(R.id.name)).setText("");
        settings.findViewById(R.id.save).performClick();
        assertEquals(settings.getString(R.string.error_none_name), ShadowToast.getTextOfLatestToast());
        // The pause and the idle give any request started by the clicks time to finish. The phone
        // still being empty on the server shows that neither save was sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", user(id).get("phone").getAsString());
    }

    @Test
    public void unknownUserGoesBackToLogin() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        // The user is removed on the server before Settings loads, so loading finds no such user.
        // All preferences are then cleared, and among the intents started, possibly several, one
        // opens Login.
        server.handle("info_remove", Map.of("id", id), Map.of());
        open();
        waitFor(() -> prefs().getAll().isEmpty());
        Intent intent;
        while ((intent = next()) != null && !intent.getComponent().getClassName().equals(Login.class.getName())) { }
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void removesTheAccount() throws Exception {
        String id = signIn(register("", Map.of("name", "Ada")), "0");
        Settings settings = open();
        // The removal is confirmed with the negative button. Afterwards the server answers
        // none_user, preferences are empty, and the Login built from that intent shows
        // settings_remove_done.
        settings.findViewById(R.id.btn_person_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> prefs().getAll().isEmpty());
        assertEquals("none_user", server.handle("info_show", Map.of("id", id), Map.of()).getAsJsonObject().get("error").getAsString());
        Intent login = next();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(Login.class, login).setup();
        assertEquals(app().getString(R.string.settings_remove_done), ShadowToast.getTextOfLatestToast());
    }
}
