/*
 * Drives the Friends screen and FriendsAdapter under Robolectric against the server object these
 * tests share: users are registered and linked through server.handle calls, the activity is built,
 * and its list, dialogs, toasts and started intents are checked. Within each test the helpers run
 * in a set order. friend seeds the server before the activity loads. list waits for the adapter to
 * reach a row count and lays the RecyclerView out so rows exist. add fills in the dialog opened
 * from the menu.
 */
package net.dalrilin.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.dalrilin.notification.adapters.FriendsAdapter;
import net.dalrilin.notification.pojo.UserItem;
import net.dalrilin.notification.utils.NetworkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTest {

    /** A user with this phone and condition, made a friend of me. */
    private static String friend(String me, String phone, String condition) throws Exception {
        // Registers a user with the given phone, sets that user's condition through info_notify
        // with event "0", then adds the phone to me's friends. The id returned is the new user's,
        // not me's.
        String id = NetworkUtils.getArrayField(register("", Map.of("name", "Friend " + phone, "phone", phone)), "id");
        server.handle("info_notify", Map.of("id", id, "event", "0"), Map.of("condition", condition));
        server.handle("info_add_friend", Map.of("id", me), Map.of("phone", phone));
        return id;
    }

    /**
     * Polls until the adapter holds exactly count rows, so an older list with a different size
     * cannot pass. Measuring and laying out over 1000 by 3000 pixels makes the RecyclerView create
     * its row views; without that, getChildAt returns null.
     */
    private static RecyclerView list(Friends friends, int count) throws Exception {
        RecyclerView list = friends.findViewById(R.id.friends);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static void add(String phone) {
        // Idling the main looper lets the dialog opened by the menu click be shown before it is
        // fetched as the latest dialog. The phone then goes into its text field, and its button
        // submits it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editText)).setText(phone);
        popup.findViewById(R.id.button).performClick();
    }

    @Test
    public void listsFriendsColouredByCondition() throws Exception {
        String me = signIn(register("", Map.of("name", "Ada")), "0");
        friend(me, "5551", "3");
        friend(me, "5552", "2");
        friend(me, "5553", "0");
        Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
        RecyclerView list = list(friends, 3);
        // Rows keep the order in which the friends were added, so conditions 3, 2 and 0 map to the
        // red, yellow and green icons.
        int[] icons = {R.drawable.style_icon_red, R.drawable.style_icon_yellow, R.drawable.style_icon_green};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals("Friend 555" + (i + 1), ((TextView) row.findViewById(R.id.user_name)).getText().toString());
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        }
        // Tapping the first row's phone view starts a dial intent for 5551, written with a space
        // after the scheme.
        list.getChildAt(0).findViewById(R.id.phone).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel: 5551", dial.getDataString());
    }

    @Test
    public void aRecycledRowShowsItsOwnFriend() {
        UserItem green = new UserItem(), red = new UserItem();
        green.setCondition("0");
        green.setLatitude("38.3630");
        green.setLongitude("38.3100");
        red.setCondition("3");
        FriendsAdapter adapter = new FriendsAdapter(app(), List.of(green, red), LAT, LNG, item -> { });
        FrameLayout parent = new FrameLayout(app());
        FriendsAdapter.Holder recycled = adapter.onCreateViewHolder(parent, 0), fresh = adapter.onCreateViewHolder(parent, 0);
        // The same holder is bound to the located green friend and then to the red one with no
        // position. Its distance text must then match a fresh holder bound only to the red friend,
        // so nothing from the first bind may remain. The distance container still stays visible.
        adapter.onBindViewHolder(recycled, 0);
        adapter.onBindViewHolder(recycled, 1);
        adapter.onBindViewHolder(fresh, 1);
        assertEquals(View.VISIBLE, recycled.itemView.findViewById(R.id.container_distance).getVisibility());
        assertEquals(((TextView) fresh.itemView.findViewById(R.id.distance)).getText().toString(),
                ((TextView) recycled.itemView.findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void addsAndRemovesAFriend() throws Exception {
        String me = signIn(register("", Map.of("name", "Ada")), "0");
        String other = NetworkUtils.getArrayField(register("", Map.of("name", "Bea", "phone", "5560")), "id");
        Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
        list(friends, 0);
        shadowOf(friends).clickMenuItem(R.id.btn_add);
        add("5560");
        RecyclerView list = list(friends, 1);
        assertEquals("Bea", ((TextView) list.getChildAt(0).findViewById(R.id.user_name)).getText().toString());

        // Removal asks for confirmation: the positive button confirms it, and idling lets the
        // result reach the screen before the list is checked for zero rows.
        list.getChildAt(0).findViewById(R.id.remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list(friends, 0);
        assertEquals(friends.getString(R.string.record_removed), ShadowToast.getTextOfLatestToast());
        // Only the friend link is removed: the server lists no friends for me, while Bea's own
        // record still exists.
        assertEquals(0, server.handle("show_friends", Map.of("id", me), Map.of()).getAsJsonArray().size());
        assertEquals("Bea", user(other).get("name").getAsString());
    }

    @Test
    public void addingAnUnknownPhoneOrASixthFriendIsRefused() throws Exception {
        String me = signIn(register("", Map.of("name", "Ada")), "0");
        Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
        list(friends, 0);
        shadowOf(friends).clickMenuItem(R.id.btn_add);
        add("0000");
        // A phone that no registered user has is answered with an alert carrying
        // friend_error_none, not with a toast.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(friends.getString(R.string.friend_error_none), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Five friends fill the list. A sixth user who is registered is still refused with
        // friend_error_full, and the server keeps five.
        for (int i = 1; i <= 5; i++) friend(me, "557" + i, "0");
        register("", Map.of("name", "Sixth", "phone", "5580"));
        shadowOf(friends).clickMenuItem(R.id.btn_add);
        add("5580");
        waitFor(() -> friends.getString(R.string.friend_error_full).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, server.handle("show_friends", Map.of("id", me), Map.of()).getAsJsonArray().size());
    }
}
