/*
 * Lists parcel jobs as cards whose header, service, time, price and phone texts are fixed strings,
 * with only the status taken from each ParcelItem. A mode flag switches every card between an
 * upcoming layout, with coloured pickup and drop lines and Cancel/Approve buttons, and a plain one
 * with a single grey route line. Taps on the approve and decline buttons and on the card go to the
 * OnItemClickListener. The chat icon starts MainActivity with chat extras, and the copy icon puts
 * the phone number on the clipboard.
 */
package com.velvirex.servicemanapp.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.MainActivity;
import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.models.ParcelItem;

import java.util.List;

public class ParcelAdapter extends RecyclerView.Adapter<ParcelAdapter.ViewHolder> {

    private List<ParcelItem> parcelList;
    private OnItemClickListener listener;
    /**
     * Read at bind time for every row, and false gives the plain layout.
     */
    private boolean isUpcomingMode = false;

    public interface OnItemClickListener {
        void onApproveClick(ParcelItem item);
        void onCancelClick(ParcelItem item);
        void onCompleteClick(ParcelItem item);
        void onItemClick(ParcelItem item);
    }

    public ParcelAdapter(List<ParcelItem> parcelList, OnItemClickListener listener) {
        this.parcelList = parcelList;
        this.listener = listener;
    }

    /**
     * Does not notify the adapter, so only rows bound after the call use the new mode. Call it
     * before attaching the adapter, or follow it with a notify.
     */
    public void setUpcomingMode(boolean upcomingMode) {
        this.isUpcomingMode = upcomingMode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_parcel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ParcelItem item = parcelList.get(position);
        // The listener and mode are passed on each bind so the static holder needs no reference to
        // the adapter.
        holder.bind(item, listener, isUpcomingMode);
    }

    @Override
    public int getItemCount() {
        return parcelList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        // Inflated from item_parcel.xml
        private TextView tvPackageName;  // Customer Name (Header)
        private TextView tvServiceType;  // Service Type (Package)
        private TextView tvTime;         // Time (Body)
        private TextView tvPrice;        // Price (Body)
        private TextView tvStatus;       // Status (Right)

        // Address lines
        private TextView tvAddressTop;
        private TextView tvAddressBottom;

        // Phone number
        private TextView tvPhoneNumber;

        // Footer Layouts
        private LinearLayout layoutActionButtons; // Contains Cancel/Approve (Upcoming)
        private ImageView btnChatUser;            // Chat icon
        private ImageView btnCopyPhone;

        // Buttons
        private Button btnDecline;               // Used for "Cancel" too
        private Button btnApprove;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPackageName = itemView.findViewById(R.id.tvPackageName);
            tvServiceType = itemView.findViewById(R.id.tvServiceType);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            
            tvAddressTop = itemView.findViewById(R.id.tvAddressTop);
            tvAddressBottom = itemView.findViewById(R.id.tvAddressBottom);
            tvPhoneNumber = itemView.findViewById(R.id.tvPhoneNumber);

            layoutActionButtons = itemView.findViewById(R.id.layoutActionButtons); 
            btnChatUser = itemView.findViewById(R.id.btnChatUser);
            btnCopyPhone = itemView.findViewById(R.id.btnCopyPhone);

            btnDecline = itemView.findViewById(R.id.btnDecline); 
            btnApprove = itemView.findViewById(R.id.btnApprove); 
        }

        void bind(ParcelItem item, OnItemClickListener listener, boolean isUpcoming) {
            // Hardcoded display data
            tvPackageName.setText("Jane Sample"); // Customer Name
            tvServiceType.setText("Courier service");    // Service Info
            
            // Hardcoded phone number
            String phoneNum = "01900000000"; 
            // findViewById gives null when the layout lacks an id, so the optional views are
            // checked before use.
            if (tvPhoneNumber != null) tvPhoneNumber.setText(phoneNum);

            tvTime.setText("Arrive 9:00 AM To 9:50 AM"); 
            tvPrice.setText("\u09F3 120");               

            // Null or empty becomes "Pending". Otherwise the first character is upper-cased and
            // the rest lower-cased, so "approved" shows as "Approved" and "IN_TRANSIT" as
            // "In_transit".
            String status = item.getStatus();
            if (status == null || status.isEmpty()) status = "Pending";
            status = status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase();
            tvStatus.setText(status);
            tvStatus.setTextColor(Color.parseColor("#D83C0B")); // Red

            // Addresses depend on the mode
            if (isUpcoming) {
                if (tvAddressTop != null) {
                    tvAddressTop.setText("Ceilna Delaware 10299 Dhaka, Mirpur 2 TO Ceilna");
                    tvAddressTop.setTextColor(Color.parseColor("#D83C0B")); // Red for Pickup/Stop details
                }
                if (tvAddressBottom != null) {
                    tvAddressBottom.setText("Delaware 10299 Dhaka, Mirpur 2");
                    tvAddressBottom.setTextColor(Color.parseColor("#65A34E")); // Green for Drop details
                }
                
                if (layoutActionButtons != null) layoutActionButtons.setVisibility(View.VISIBLE);
                if (btnDecline != null) btnDecline.setText("Cancel"); 
            } else {
                // Both branches set the button row's visibility, so a card recycled from upcoming
                // mode loses its buttons in plain mode.
                if (layoutActionButtons != null) layoutActionButtons.setVisibility(View.GONE);
                
                if (tvAddressTop != null) {
                    tvAddressTop.setText("Mirpur 2 TO Dhanmondi 32");
                    tvAddressTop.setTextColor(Color.parseColor("#6B7280")); 
                }
                if (tvAddressBottom != null) {
                    // Cleared so a card recycled from upcoming mode does not keep its drop line.
                    tvAddressBottom.setText("");
                }
            }

            // Button Logic
            if (btnChatUser != null) {
                // The intent carries a skip-login flag, an open-chat flag, and a partner name and
                // id of "Customer" and "customer". It is started from the tapped view's context.
                btnChatUser.setOnClickListener(v -> {
                    // Start chat with party type customer
                    Intent intent = new Intent(v.getContext(), MainActivity.class);
                    intent.putExtra("skip_login", true);
                    intent.putExtra("open_chat", true);
                    intent.putExtra("partner_name", "Customer");
                    intent.putExtra("partner_id", "customer");
                    v.getContext().startActivity(intent);
                });
            }

            if (btnCopyPhone != null) {
                btnCopyPhone.setOnClickListener(v -> {
                    // Copies the same phoneNum string shown in tvPhoneNumber. A null clipboard
                    // service skips both the copy and the toast.
                    ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Phone Number", phoneNum);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(v.getContext(), "Phone number copied!", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Listeners are set on every bind, so each button reports the item bound last, not the
            // one from when the row was created.
            btnApprove.setOnClickListener(v -> {
                if (listener != null) listener.onApproveClick(item);
            });
            // The decline button reports onCancelClick, matching the Cancel label it gets in
            // upcoming mode.
            btnDecline.setOnClickListener(v -> {
                if (listener != null) listener.onCancelClick(item); // Use Cancel action
            });

            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onItemClick(item);
            });
        }
    }
}
