/*
 * A RecyclerView adapter for the user rows on the Warning screen. Each row shows name, blood,
 * phone, the distance in kilometres and the altitude difference between the device position fixed
 * at construction and the user's last position. A red or green line marks the condition. Tapping
 * the distance opens web directions to the user, and tapping the phone opens the dialer.
 */
package net.dalrilin.notification.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dalrilin.notification.R;
import net.dalrilin.notification.pojo.UserItem;

import org.jetbrains.annotations.NotNull;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.Holder> {

    /**
     * The device position at the time the adapter was built; alt1 is the base for every row's
     * altitude difference.
     */
    private final double lat1, lng1, alt1;
    /**
     * The caller's list, held by reference; Warning refills it and creates a new adapter each
     * time.
     */
    private final List<UserItem> mData;
    private final Context mContext;

    public UserAdapter(Context mContext, List<UserItem> mData, double lat1, double lng1, double alt1) {
        this.mContext = mContext;
        this.mData = mData;
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.alt1 = alt1;
    }

    @NonNull
    @NotNull
    @Override
    public Holder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_view_user, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull Holder holder, int position) {
        holder.bind(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class Holder extends RecyclerView.ViewHolder {

        TextView name, blood, phone, distance, altitude;
        LinearLayout container, user_line;
        double lat2, lng2, alt2, distanceKm;

        public Holder(@NonNull @NotNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            blood = itemView.findViewById(R.id.blood);
            phone = itemView.findViewById(R.id.phone);
            distance = itemView.findViewById(R.id.distance);
            altitude = itemView.findViewById(R.id.altitude);
            container = itemView.findViewById(R.id.container_distance);
            user_line = itemView.findViewById(R.id.user_line);
        }

        public void bind(UserItem user) {
            // A recycled holder starts again from a new one's values.
            lat2 = lng2 = alt2 = distanceKm = 0;
            if (user.getLatitude() != null) {
                lat2 = Double.parseDouble(user.getLatitude());
                lng2 = Double.parseDouble(user.getLongitude());
                // The difference is the device altitude minus the user's. For example, a device at
                // 250 m and a user at 180 m give 70.00, and a negative value means the user is
                // higher.
                alt2 = alt1 - Double.parseDouble(user.getAltitude()); // пересчет высоты!!!
                float[] results = new float[3];
                Location.distanceBetween(lat1, lng1, lat2, lng2, results);
                // Metres from results[0], divided by 1000; for example, 2345 m is shown as "2.35".
                distanceKm = results[0] / 1000;
            }
            distance.setText(String.format("%.2f", distanceKm));
            altitude.setText(String.format("%.2f", alt2));

            name.setText(user.getName());
            blood.setText(user.getBlood());
            phone.setText(user.getPhone());
            // Only condition "3" draws the red line; every other value, including "2", draws
            // green.
            if (user.getCondition().equals("3")) {
                user_line.setBackground(mContext.getDrawable(R.drawable.style_red_line));
            } else {
                user_line.setBackground(mContext.getDrawable(R.drawable.style_green_line));
            }

            // The listener reads the lat2 and lng2 fields when tapped, so it targets the latest
            // bound user. The URL gives only a destination and leaves the start empty.
            container.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.google.com/maps/dir//" + lat2 + "," + lng2));
                mContext.startActivity(intent);
            });
            // Rebound on each bind so the dialer receives this row's phone number.
            phone.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel: " + user.getPhone()));
                mContext.startActivity(intent);
            });
        }
    }
}
