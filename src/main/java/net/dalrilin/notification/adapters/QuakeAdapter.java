/*
 * A RecyclerView adapter for earthquake rows. Each row shows the place, the magnitude coloured by
 * band, the depth, the date, time and type, and the distance in kilometres from a reference point
 * fixed at construction. Tapping the distance opens the map activity at the quake's coordinates,
 * labelled with the place. Each holder also builds a full-screen dialog once, when it is created.
 */
package net.dalrilin.notification.adapters;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dalrilin.notification.R;
import net.dalrilin.notification.pojo.QuakeItem;

import org.jetbrains.annotations.NotNull;

public class QuakeAdapter extends RecyclerView.Adapter<QuakeAdapter.MyHolder> {

    /**
     * Reference point for distances, set once at construction.
     */
    private final double lat1, lng1;
    private final List<QuakeItem> mData;
    private final Context mContext;

    public QuakeAdapter(Context mContext, List<QuakeItem> mData, double lat1, double lng1) {
        this.mContext = mContext;
        this.mData = mData;
        this.lat1 = lat1;
        this.lng1 = lng1;
    }

    @NonNull
    @NotNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_view_quake, parent, false);
        return new MyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull QuakeAdapter.MyHolder holder, int position) {
        holder.bind(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        TextView title, intensity, depth, time, distance;
        LinearLayout btn_distance;
        Dialog dialog;
        WebView about;
        Button close;
        double lat2, lng2, distanceKm;

        public MyHolder(@NonNull @NotNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            intensity = itemView.findViewById(R.id.intensity);
            depth = itemView.findViewById(R.id.depth);
            time = itemView.findViewById(R.id.time);
            distance = itemView.findViewById(R.id.distance);
            btn_distance = itemView.findViewById(R.id.container_distance);

            // Built once per holder, not per bind. The about and close views are looked up in the
            // dialog's own layout.
            dialog = new Dialog(mContext, android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info);
            about = dialog.findViewById(R.id.about);
            close = dialog.findViewById(R.id.close);
        }

        public void bind(QuakeItem item) {
            title.setText(item.getPlace());
            // The raw text gets "ML" appended with no space, for example "3.5ML".
            intensity.setText(item.getIntensity() + "ML");
            // Colour bands: 2.0 or less is green, up to 4.0 is yellow, up to 6.0 is orange and
            // above 6.0 is red. For example, 4.0 gives yellow and 4.1 gives orange. Each bind sets
            // the colour again, so recycled rows take the new item's colour.
            double mag = Double.parseDouble(item.getIntensity());
            if (mag <= 2.0) {
                intensity.setTextColor(ContextCompat.getColor(mContext, R.color.green_mid));
            } else if (mag > 2.0 && mag <= 4.0) {
                intensity.setTextColor(ContextCompat.getColor(mContext, R.color.yellow));
            } else if (mag > 4.0 && mag <= 6.0) {
                intensity.setTextColor(ContextCompat.getColor(mContext, R.color.orange));
            } else if (mag > 6.0) {
                intensity.setTextColor(ContextCompat.getColor(mContext, R.color.red_mid));
            }
            depth.setText(item.getDepth() + " km");
            time.setText(item.getDate() + " " + item.getTime() + " (" + item.getType() + ")");

            // A recycled holder starts again from a new one's values.
            lat2 = lng2 = distanceKm = 0;
            if (item.getLatitude() != null) {
                lat2 = Double.parseDouble(item.getLatitude());
                lng2 = Double.parseDouble(item.getLongitude());
                float[] results = new float[3];
                Location.distanceBetween(lat1, lng1, lat2, lng2, results);
                // distanceBetween reports metres in results[0]; dividing by 1000 gives kilometres,
                // and the text shows two decimals.
                distanceKm = results[0] / 1000;
            }
            distance.setText(String.format("%.2f", distanceKm));

            // The listener reads the lat2 and lng2 fields at click time, so it uses the latest
            // bind's values; with a null latitude they are 0,0.
            btn_distance.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The geo query form puts the quake's coordinates in q, with the place name in
                // parentheses as the marker label.
                intent.setData(Uri.parse(
                        "geo:0,0?q="+lat2+ ","+lng2+ "("+item.getPlace()+")"));
                // The explicit component sends the intent only to that maps activity, instead of
                // letting the system choose a handler.
                intent.setComponent(new ComponentName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity"));
                mContext.startActivity(intent);
            });
        }
    }
}
