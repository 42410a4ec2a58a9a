/*
 * Checks MainActivity: the quake list it loads for a signed-in user, the background service and
 * unique work it starts, the screen it opens for a stored user whose condition or type calls for
 * one, and the alert shown when a request fails with no network. One test binds QuakeAdapter
 * directly. It checks that a reused row holder takes its text and map target from the quake bound
 * last.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.dalrilin.notification.adapters.QuakeAdapter;
import net.dalrilin.notification.pojo.QuakeItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void listsQuakesAndStartsTheBackgroundCheck() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView quakes = activity.findViewById(R.id.quakes);
        waitFor(() -> quakes.getAdapter() != null);
        // Laying the list out creates its row views, so getChildAt returns the first quake's row
        // rather than null.
        quakes.measure(0, 0);
        quakes.layout(0, 0, 1000, 2000);
        View row = quakes.getChildAt(0);
        assertEquals("Malatya", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("4.6ML", ((TextView) row.findViewById(R.id.intensity)).getText().toString());
        assertEquals("0.24", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        assertEquals(3, quakes.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.load_indicator).getVisibility());
        // Setup starts BackupService and enqueues exactly one BackupWorker unique work. next
        // returning null shows that no other screen was opened for this user.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("BackupWorker").get();
        assertEquals(1, work.size());
        assertNull(next());
    }

    @Test
    public void aRecycledRowShowsAndMapsItsOwnQuake() {
        QuakeItem near = new QuakeItem(), unplaced = new QuakeItem();
        for (QuakeItem item : List.of(near, unplaced)) {
            item.setPlace("Place");
            item.setIntensity("4.0");
        }
        near.setLatitude("38.3630");
        near.setLongitude("38.3100");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuakeAdapter adapter = new QuakeAdapter(activity, List.of(near, unplaced), LAT, LNG);
        FrameLayout parent = new FrameLayout(activity);
        QuakeAdapter.MyHolder recycled = adapter.onCreateViewHolder(parent, 0), fresh = adapter.onCreateViewHolder(parent, 0);
        // The recycled holder is bound to the placed quake and then to the one without a position.
        // Its distance text, and the intent started by tapping its distance container, must equal
        // those of a fresh holder bound only to the second quake.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(fresh, 1);
        assertEquals(((TextView) fresh.itemView.findViewById(R.id.distance)).getText().toString(),
                ((TextView) recycled.itemView.findViewById(R.id.distance)).getText().toString());
        fresh.itemView.findViewById(R.id.container_distance).performClick();
        recycled.itemView.findViewById(R.id.container_distance).performClick();
        assertEquals(next().getDataString(), next().getDataString());
    }

    @Test
    public void opensTheScreenThatTheStoredUserNeeds() throws Exception {
        // With no stored user, only Login is opened and no service is started.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Login.class.getName(), next().getComponent().getClassName());
        assertNull(next());
        assertNull(shadowOf(app()).getNextStartedService());

        // A user signed in with 3 as signIn's second argument is sent to Alert. A user registered
        // with type afad and signed in with 0 is sent to Warning.
        signIn(register("", Map.of()), "3");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Alert.class.getName(), next().getComponent().getClassName());

        signIn(register("afad", Map.of()), "0");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Warning.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aFailedRequestWhileOfflineShowsTheInternetAlert() throws Exception {
        // The data file is replaced with text that is not JSON so the request fails, and the
        // active network is cleared so the app sees no connection. The finally block puts the
        // saved content back for the tests that follow.
        String saved = Files.readString(data);
        Files.writeString(data, "not json");
        try {
            ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app().getString(R.string.web_need), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            Files.writeString(data, saved);
        }
    }
}
