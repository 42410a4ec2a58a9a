/*
 * A minimal RecyclerView adapter that shows each urgent item's number and name. A tap anywhere on
 * a row passes that row's item to the caller's listener and then rebinds the row. The list belongs
 * to the caller, and the adapter only reads from it.
 */
package net.dalrilin.notification.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.dalrilin.notification.R;
import net.dalrilin.notification.pojo.UrgentItem;

import org.jetbrains.annotations.NotNull;

public class UrgentAdapter extends RecyclerView.Adapter<UrgentAdapter.ViewHolder> {
    /**
     * The caller's list, held by reference; rows follow its contents whenever the adapter is
     * notified.
     */
    private ArrayList<UrgentItem> mItems;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(UrgentItem item);
    }

    public UrgentAdapter(ArrayList<UrgentItem> mItems, OnItemClickListener onItemClickListener) {
        this.mItems = mItems;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_view_urgent, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView itemNumber, itemName;

        public ViewHolder(@NonNull @NotNull View itemView) {
            super(itemView);

            itemNumber = itemView.findViewById(R.id.item_number);
            itemName = itemView.findViewById(R.id.item_name);

            // Set once per holder. The position is read when the row is clicked, so a recycled
            // holder reports its current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UrgentItem item = mItems.get(getLayoutPosition());
                    onItemClickListener.onItemClick(item);
                    notifyItemChanged(getLayoutPosition());
                }
            });
        }

        /**
         * Both fields are overwritten on every bind, so a recycled row never shows old text.
         */
        void bind(UrgentItem item) {
            itemNumber.setText(item.getItemNumber());
            itemName.setText(item.getItemName());
        }
    }
}
