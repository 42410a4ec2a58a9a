/*
 * Provides static helpers that an Activity calls for runtime permissions, dialogs, connectivity
 * checks and reading the server's JSON text. CheckRequiredPermissions goes through a fixed list
 * plus permissions gated by Android version. It either sends each missing one to
 * showPermissionAlert's dialog or adds it to one batch request. Both paths use PERMISSION_ALL, so
 * the Activity's result callback sees them under one code. The JSON helpers parse text with
 * org.json and look up Config.TAG_JSON_ARRAY for the array whose first element they read or edit.
 * No state is kept between calls.
 */
package net.dalrilin.notification.utils;

import static net.dalrilin.notification.utils.Config.TAG_JSON_ARRAY;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dalrilin.notification.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

    /**
     * This request code is shared by the batch request and by every single request from the Allow
     * button, so the result callback cannot tell them apart by code.
     */
    public static final int PERMISSION_ALL = 102;

    /**
     * A missing permission for which Android says a rationale is due gets its own dialog. The
     * others are asked for in one system prompt at the end, because while one request shows, a
     * second one is cancelled.
     */
    public static void CheckRequiredPermissions(Activity context) {
        String[] permission = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.READ_PHONE_STATE
        };
        // The LinkedHashSet keeps the order in which permissions were added and drops repeats. For
        // example, missing fine location is added in the loop and again in the Q block, yet it is
        // requested once.
        Set<String> request = new LinkedHashSet<>();

        for (String one_permission : permission) {
            if (ActivityCompat.checkSelfPermission(context, one_permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, one_permission)) {
                    showPermissionAlert(context, one_permission);
                } else {
                    request.add(one_permission);
                }
            }
        }

        // POST_NOTIFICATIONS exists only from API 33 (TIRAMISU), so older devices skip this check
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String one_permission = Manifest.permission.POST_NOTIFICATIONS;
            if (ActivityCompat.checkSelfPermission(context, one_permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, one_permission)) {
                    showPermissionAlert(context, one_permission);
                } else {
                    request.add(one_permission);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String one_permission = Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
            if (ActivityCompat.checkSelfPermission(context, one_permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, one_permission)) {
                    showPermissionAlert(context, one_permission);
                } else {
                    request.add(one_permission);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // FOREGROUND_SERVICE goes through the same check-rationale-or-batch choice as the
            // others, but only from API 28 (P).
            String one_permission = Manifest.permission.FOREGROUND_SERVICE;
            if (ActivityCompat.checkSelfPermission(context, one_permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, one_permission)) {
                    showPermissionAlert(context, one_permission);
                } else {
                    request.add(one_permission);
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String location_fine = Manifest.permission.ACCESS_FINE_LOCATION;
            String location_background = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

            // Background location is asked for only once fine location is held. When fine location
            // is missing, both are requested together before R; from R on, such a request is
            // ignored, so fine location is asked for alone.
            if (ActivityCompat.checkSelfPermission(context, location_fine) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(context, location_background) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context, location_background)) {
                        showPermissionAlert(context, location_background);
                    } else {
                        request.add(location_background);
                    }
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(context, location_fine)) {
                    showPermissionAlert(context, location_fine);
                } else {
                    request.add(location_fine);
                    // Below R, background location joins the batch together with fine location.
                    // From R on, only fine location is added, and background location waits for a
                    // later call after fine location is granted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                        request.add(location_background);
                }
            }
        }
        // Nothing is requested when every permission is held or went to a rationale dialog, so a
        // fully granted app shows no system prompt.
        if (!request.isEmpty())
            ActivityCompat.requestPermissions(context, request.toArray(new String[0]), PERMISSION_ALL);
    }

    /**
     * A single-button dialog whose only action closes it. It requests nothing.
     */
    public static void showLocationAlert(Activity context) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(context.getString(R.string.location_dialog_title));
        ad.setMessage(context.getString(R.string.location_description));
        ad.setNegativeButton(context.getString(R.string.proceed), (dialog, idx) -> dialog.cancel());
        ad.show();
    }

    /**
     * The title and message are the same whichever permission is passed. The permission only
     * decides what the Allow button asks for, and it is asked for alone under PERMISSION_ALL.
     */
    public static void showPermissionAlert(Activity context, String permission) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(context.getString(R.string.permission_dialog_title));
        ad.setMessage(context.getString(R.string.location_back_description));
        ad.setPositiveButton(context.getString(R.string.allow), (dialog, idx) -> ActivityCompat.requestPermissions(context, new String[]{permission}, PERMISSION_ALL));
        ad.setNegativeButton(context.getString(R.string.cancel), (dialog, idx) -> dialog.dismiss());
        ad.show();
    }

    /**
     * Returns false when there is no connectivity service or no active network. It returns true
     * while a connection is still being set up, not only once it is up.
     */
    public static boolean isOnline(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr != null) {
            NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                connected = networkInfo.isConnectedOrConnecting();
            }
        }
        return connected;
    }

    /**
     * Parses the whole text on every call. A parse error or a missing field prints the stack trace
     * and returns null: for example, "{}" with "error" gives null.
     */
    public static String getJsonField(String jsonString, String field) {
        String myString = null;
        try {
            myString = new JSONObject(jsonString).getString(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myString;
    }

    /**
     * Reads result[0].field, so {"result":[{"id":"5"}]} with "id" gives "5". An empty or absent
     * result array makes getJSONObject(0) or getJSONArray throw, and null comes back.
     */
    public static String getArrayField(String jsonString, String field) {
        String myString = null;
        try {
            myString = new JSONObject(jsonString)
                    .getJSONArray(TAG_JSON_ARRAY)
                    .getJSONObject(0)
                    .getString(field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myString;
    }

    /**
     * The JSON text without the field of its first array element, which getArrayField reads; the
     * text as it is when it has no such element.
     */
    public static String removeArrayField(String jsonString, String field) {
        try {
            JSONObject object = new JSONObject(jsonString);
            object.getJSONArray(TAG_JSON_ARRAY).getJSONObject(0).remove(field);
            // The returned text is re-serialized from the parsed object, so its spacing can differ
            // from the input even when the field was absent and nothing was removed.
            return object.toString();
        } catch (JSONException e) {
            return jsonString;
        }
    }

    public static void showInternetAlert(Activity activity) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        // This dialog reuses the location dialog's title string with a message about needing the
        // web, and its single button only closes it.
        ad.setTitle(activity.getString(R.string.location_dialog_title));
        ad.setMessage(activity.getString(R.string.web_need));
        ad.setNegativeButton(activity.getString(R.string.proceed), (dialog, idx) -> dialog.cancel());
        ad.show();
    }

}
