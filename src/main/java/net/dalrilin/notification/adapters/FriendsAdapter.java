/*
 * A RecyclerView adapter for friend rows. Each row shows a name, a tappable phone number, a
 * coloured status icon and the distance in kilometres from a reference point fixed at
 * construction. Tapping remove passes the row's item to the caller's listener and rebinds that
 * row. The adapter never changes the list itself; the caller owns mData and its updates.
 */
package net.dalrilin.notification.adapters;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.dalrilin.notification.R;
import net.dalrilin.notification.pojo.UserItem;

import org.jetbrains.annotations.NotNull;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.Holder> {

    /**
     * Called with the item of the row whose remove control was tapped.
     */
    public interface OnUserClickListener {
        void onUserClick(UserItem item);
    }

    /**
     * Reference point for every row's distance, fixed for the adapter's life.
     */
    private final double lat1, lng1;
    /**
     * The caller's list is held by reference, not copied, so the caller's changes are what the
     * rows show.
     */
    private final List<UserItem> mData;
    private final Context mContext;
    private final OnUserClickListener onUserClickListener;

    public FriendsAdapter(Context mContext, List<UserItem> mData, double lat1, double lng1, OnUserClickListener onUserClickListener) {
        this.mContext = mContext;
        this.mData = mData;
        this.lat1 = lat1;
        this.lng1 = lng1;
        this.onUserClickListener = onUserClickListener;
    }

    @NonNull
    @NotNull
    @Override
    public Holder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_view_friend, parent, false);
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

        ImageView icon;
        TextView name, phone, distance;
        TextView remove;
        LinearLayout container;
        double lat2, lng2, distanceKm;

        public Holder(@NonNull @NotNull View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.user_name);
            phone = itemView.findViewById(R.id.phone);
            distance = itemView.findViewById(R.id.distance);
            container = itemView.findViewById(R.id.container_distance);
            remove = itemView.findViewById(R.id.remove);

            // Set once per holder. The position is read at click time, so the listener stays
            // correct after the holder is recycled. notifyItemChanged rebinds the row after the
            // listener has run.
            remove.setOnClickListener(view -> {
                UserItem item = mData.get(getLayoutPosition());
                onUserClickListener.onUserClick(item);
                notifyItemChanged(getLayoutPosition());
            });
        }

        public void bind(UserItem item) {
            // A recycled holder starts again from a new one's values.
            lat2 = lng2 = distanceKm = 0;
            container.setVisibility(View.VISIBLE);
            // Only the latitude is checked for null. distanceBetween writes metres into
            // results[0]; for example, 1523.4 m becomes 1.5234 km and is shown as "1.52".
            if (item.getLatitude() != null) {
                lat2 = Double.parseDouble(item.getLatitude());
                lng2 = Double.parseDouble(item.getLongitude());
                float[] results = new float[3];
                Location.distanceBetween(lat1, lng1, lat2, lng2, results);
                distanceKm = results[0] / 1000;
            }
            distance.setText(String.format("%.2f", distanceKm));

            // Condition "3" gives red and "2" gives yellow; anything else gives green and hides
            // the distance. The earlier reset to VISIBLE keeps a recycled green row from hiding
            // the distance on other rows.
            if (item.getCondition().equals("3")) {
                icon.setBackground(mContext.getDrawable(R.drawable.style_icon_red));
            } else if (item.getCondition().equals("2")) {
                icon.setBackground(mContext.getDrawable(R.drawable.style_icon_yellow));
            } else {
                icon.setBackground(mContext.getDrawable(R.drawable.style_icon_green));
                container.setVisibility(View.GONE);
            }

            name.setText(item.getName());
            phone.setText(item.getPhone());
            // A new listener on each bind captures the current item, so the dialer gets this row's
            // number.
            phone.setOnClickListener(view -> {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel: " + item.getPhone()));
                mContext.startActivity(intent);
            });
        }
    }
}
