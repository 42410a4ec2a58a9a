/*
 * Starts a local AlertServer on a free port serving stubs/data.json, points the app at it through
 * a system property, runs the androidx startup initializers, then opens MainActivity as a launcher
 * would. A loop then gives the main looper about a second, lays out the window at 1080x1920,
 * prints the activity's visible text and any alert dialogs it showed, and builds whichever
 * activity it started next. The loop ends once an activity starts nothing. The dialog count
 * carries across rounds, so each dialog is printed once.
 */
package net.dalrilin.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.AlertServer;

/**
 * The start (README): the stub server with stubs/data.json, then the launcher activity as a device
 * starts it, following each screen that the last one opens, printing what each one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, and url() reports the one actually bound.
        AlertServer server = new AlertServer(0, Path.of("stubs/data.json"));
        System.setProperty("net.dalrilin.notification.url", server.url());
        // Creates the androidx startup provider under this authority, so its initializers have run
        // before the first activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, "net.dalrilin.notification.androidx-startup");
        // ACTION_MAIN imitates the launcher's intent, and setup() takes the activity through
        // create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        int dialogs = 0;
        while (activity != null) {
            // Fifty rounds of a 20 ms sleep and an idle give background threads about a second,
            // and each idle runs what they posted to the main thread.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = activity.getWindow().getDecorView();
            // An exact 1080x1920 pass sizes the tree as a phone screen would; print reads only
            // visibility and text.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("== " + activity.getClass().getSimpleName());
            print(root);
            // The shadow keeps every dialog shown so far, so the sublist from the earlier count
            // holds only this round's: with 1 seen before and 3 now, entries 1 and 2 print.
            for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
                // Only AlertDialogs have a title and message for the shadow to read; other dialogs
                // are skipped.
                if (dialog instanceof AlertDialog) {
                    System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
            dialogs = ShadowDialog.getShownDialogs().size();
            // A null intent, meaning this activity started nothing, ends the loop.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The target class is loaded by name and built with the same intent, so it receives
            // that intent's extras.
            activity = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    /**
     * Walks the tree depth first in child order, and an invisible or gone view is skipped with all
     * its children. A TextView, buttons and edit fields included, prints its text, or its hint in
     * brackets when the text is empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
