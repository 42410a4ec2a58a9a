/*
 * Exercises the screens the bottom menus lead to, and the menu routing itself. Server records are
 * seeded through register and server.handle before each activity is built. Lists are laid out
 * before their rows are read. UserAdapter is also bound directly to check that a reused holder
 * shows only the user bound last.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;
import java.util.Map;

import net.dalrilin.notification.adapters.UserAdapter;
import net.dalrilin.notification.pojo.UserItem;
import net.dalrilin.notification.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Emergency numbers, affected users, notifications and the bottom menus.
 */
public class ScreensTest extends AppTest {

    /**
     * Measures and lays the list out over 1000 by 3000 pixels, so it creates row views that
     * getChildAt can return.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    @Test
    public void listsAndDialsTheEmergencyNumbers() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        Urgent urgent = Robolectric.buildActivity(Urgent.class).setup().get();
        RecyclerView list = laidOut(urgent.findViewById(R.id.item_list));
        // The list has one row per entry in urgent_numbers. The second row's name comes from
        // urgent_names at the same index, and tapping that row dials the matching number.
        String[] numbers = urgent.getResources().getStringArray(R.array.urgent_numbers);
        assertEquals(numbers.length, list.getAdapter().getItemCount());
        View row = list.getChildAt(1);
        assertEquals(urgent.getResources().getStringArray(R.array.urgent_names)[1], ((TextView) row.findViewById(R.id.item_name)).getText().toString());
        row.performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: " + numbers[1], dial.getDataString());
    }

    @Test
    public void rescueTeamSeesTheAffectedUsers() throws Exception {
        // The signed-in user has type afad. Hurt reports condition 3 and Defect condition 2, each
        // with a position and altitude sent with event 1. Fine reports nothing.
        signIn(register("afad", Map.of("name", "Team")), "0");
        String hurt = NetworkUtils.getArrayField(register("", Map.of("name", "Hurt", "blood", "0 Rh-")), "id");
        server.handle("info_notify", Map.of("id", hurt, "event", "1"), Map.of("condition", "3", "last_lat", "38.3630", "last_lng", "38.3100", "last_alt", "100"));
        String safe = NetworkUtils.getArrayField(register("", Map.of("name", "Defect")), "id");
        server.handle("info_notify", Map.of("id", safe, "event", "1"), Map.of("condition", "2", "last_lat", "38.3540", "last_lng", "38.3100", "last_alt", "150"));
        register("", Map.of("name", "Fine"));

        Warning warning = Robolectric.buildActivity(Warning.class).setup().get();
        RecyclerView list = warning.findViewById(R.id.users);
        waitFor(() -> list.getAdapter() != null);
        laidOut(list);
        // Two rows appear, so Fine is left out. Hurt comes first with the red line, and the second
        // row, Defect with condition 2, has the green line.
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Hurt", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("0 Rh-", ((TextView) row.findViewById(R.id.blood)).getText().toString());
        assertEquals("1.00", ((TextView) row.findViewById(R.id.distance)).getText().toString());
        assertEquals("20.00", ((TextView) row.findViewById(R.id.altitude)).getText().toString());
        assertEquals(R.drawable.style_red_line, shadowOf(row.findViewById(R.id.user_line).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.style_green_line, shadowOf(list.getChildAt(1).findViewById(R.id.user_line).getBackground()).getCreatedFromResId());
        // Tapping the distance container opens a directions URL built from the user's coordinates,
        // with trailing zeros dropped: 38.3630 becomes 38.363 and 38.3100 becomes 38.31.
        row.findViewById(R.id.container_distance).performClick();
        Intent map = next();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://www.google.com/maps/dir//38.363,38.31", map.getDataString());
    }

    @Test
    public void aRecycledRowShowsAndLeadsToItsOwnUser() {
        UserItem placed = new UserItem(), unplaced = new UserItem();
        for (UserItem item : List.of(placed, unplaced)) item.setCondition("3");
        placed.setLatitude("38.3630");
        placed.setLongitude("38.3100");
        placed.setAltitude("100");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UserAdapter adapter = new UserAdapter(activity, List.of(placed, unplaced), LAT, LNG, 120);
        FrameLayout parent = new FrameLayout(activity);
        UserAdapter.Holder recycled = adapter.onCreateViewHolder(parent, 0), fresh = adapter.onCreateViewHolder(parent, 0);
        // One holder is bound to the placed user and then to the unplaced one. Its distance and
        // altitude must then read as on a fresh holder bound only to the unplaced user, and both
        // holders must start the same map intent.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(fresh, 1);
        for (int id : new int[]{R.id.distance, R.id.altitude}) {
            assertEquals(((TextView) fresh.itemView.findViewById(id)).getText().toString(),
                    ((TextView) recycled.itemView.findViewById(id)).getText().toString());
        }
        fresh.itemView.findViewById(R.id.container_distance).performClick();
        recycled.itemView.findViewById(R.id.container_distance).performClick();
        assertEquals(next().getDataString(), next().getDataString());
    }

    @Test
    public void listsTheNotifications() throws Exception {
        // No user is signed in before loading. The screen lists two entries, the first labelled
        // Information, and hides the load indicator once they are shown.
        Notifications notifications = Robolectric.buildActivity(Notifications.class).setup().get();
        ListView list = notifications.findViewById(R.id.notifications);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("17.12.2026 10:00:00 (Information)"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("Strong earthquake: leave buildings and go to a rescue point."));
        assertEquals(View.GONE, notifications.findViewById(R.id.load_indicator).getVisibility());
    }

    @Test
    public void bottomMenusOpenEachScreen() throws Exception {
        signIn(register("", Map.of("name", "Ada")), "0");
        // items and screens are parallel arrays, so selecting items[i] should open screens[i].
        int[] items = {R.id.home, R.id.friends, R.id.notification, R.id.urgent, R.id.settings};
        Class<?>[] screens = {MainActivity.class, Friends.class, Notifications.class, Urgent.class, Settings.class};
        for (Class<? extends Activity> screen : java.util.List.of(MainActivity.class, Friends.class, Notifications.class,
                Urgent.class, Settings.class, Warning.class, Alert.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            BottomNavigationView nav = activity.findViewById(R.id.nav_view);
            // Drains the intents started during setup, so only those caused by the menu selections
            // are read.
            while (next() != null) { }
            for (int i = 0; i < items.length; i++) {
                nav.setSelectedItemId(items[i]);
                Intent opened = next();
                // Selecting the current screen's own item opens nothing. Warning and Alert have no
                // item of their own, so every selection made from them opens a screen.
                if (screens[i] == screen) {
                    assertNull(screen.getSimpleName(), opened);
                } else {
                    assertEquals(screen.getSimpleName(), screens[i].getName(), opened == null ? null : opened.getComponent().getClassName());
                }
            }
        }
    }
}
