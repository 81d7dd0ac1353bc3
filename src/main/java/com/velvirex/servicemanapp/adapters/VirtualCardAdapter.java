/*
 * Binds a list of VirtualCard objects to card views that show a masked number and CVV by default
 * and reveal them only while a finger is held on the card. Every card shows the formatted balance
 * from WalletManager, not the card's own balance field. The touch listener switches between
 * setShowData and setMaskedData and reports the start and end of each hold to an optional
 * OnCardHoldListener. A view missing from the inflated layout (found as null) is skipped.
 */
package com.velvirex.servicemanapp.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.models.VirtualCard;
import com.velvirex.servicemanapp.utils.WalletManager;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class VirtualCardAdapter extends RecyclerView.Adapter<VirtualCardAdapter.CardViewHolder> {

    /**
     * Called with true when a press starts and with false when it is released or cancelled.
     */
    public interface OnCardHoldListener {
        void onHold(boolean isHolding);
    }

    /**
     * Kept by reference and may be null, in which case getItemCount reports 0.
     */
    private final List<VirtualCard> cardList;
    private final OnCardHoldListener holdListener;

    public VirtualCardAdapter(List<VirtualCard> cardList, OnCardHoldListener holdListener) {
        this.cardList = cardList;
        this.holdListener = holdListener;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_virtual_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        VirtualCard card = cardList.get(position);
        
        if (card != null) {
            // Every card shows the live balance from WalletManager
            String mainWalletBalance = WalletManager.getInstance(holder.itemView.getContext()).getFormattedBalance();
            if (holder.tvCardBalance != null) {
                holder.tvCardBalance.setText(mainWalletBalance);
            }

            if (holder.tvValidThru != null) {
                holder.tvValidThru.setText(card.getValidThru());
            }

            if (holder.tvCardType != null) {
                holder.tvCardType.setText(card.getName());
            }

            // Fetch and set background tint dynamically
            if (holder.itemView instanceof MaterialCardView) {
                MaterialCardView cardView = (MaterialCardView) holder.itemView;
                // getBackgroundResId is resolved as a colour resource, so it must name a colour
                // and not a drawable.
                cardView.setCardBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), card.getBackgroundResId()));
            }

            // Setup masked details by default
            setMaskedData(holder, card);

            // Full details are shown only while the card is pressed
            holder.itemView.setOnTouchListener((v, event) -> {
                // Returning true on ACTION_DOWN claims the gesture, so the matching UP or CANCEL
                // reaches this listener. CANCEL (for example, when a scrolling parent takes over)
                // masks the card again, so details never stay visible. Other actions return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setShowData(holder, card);
                        if (holdListener != null) holdListener.onHold(true);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setMaskedData(holder, card);
                        if (holdListener != null) holdListener.onHold(false);
                        return true;
                }
                return false;
            });
        }
    }

    private void setMaskedData(CardViewHolder holder, VirtualCard card) {
        if (holder.tvCvv != null) {
            holder.tvCvv.setText("***");
        }
        if (holder.tvCardNumber != null) {
            String raw = card.getCardNumber();
            // For example, "1234567812345678" shows "5678"; a number shorter than 4 characters
            // shows "****".
            String last4 = (raw.length() >= 4) ? raw.substring(raw.length() - 4) : "****";
            holder.tvCardNumber.setText("CARD NUMBER **** **** **** " + last4);
        }
    }

    private void setShowData(CardViewHolder holder, VirtualCard card) {
        if (holder.tvCvv != null) {
            holder.tvCvv.setText(card.getCvv());
        }
        if (holder.tvCardNumber != null) {
            String raw = card.getCardNumber();
            StringBuilder formatted = new StringBuilder("CARD NUMBER ");
            // Inserts a space before every index that is a multiple of 4 except 0. For example,
            // "1234567812345678" becomes "CARD NUMBER 1234 5678 1234 5678".
            for (int i = 0; i < raw.length(); i++) {
                if (i > 0 && i % 4 == 0) {
                    formatted.append(" ");
                }
                formatted.append(raw.charAt(i));
            }
            holder.tvCardNumber.setText(formatted.toString());
        }
    }

    @Override
    public int getItemCount() {
        return cardList != null ? cardList.size() : 0;
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        TextView tvCardBalance;
        TextView tvCardNumber;
        TextView tvValidThru;
        TextView tvCardType;
        TextView tvCvv;

        public CardViewHolder(View itemView) {
            super(itemView);
            tvCardBalance = itemView.findViewById(R.id.tvCardBalance);
            tvCardNumber = itemView.findViewById(R.id.tvCardNumber);
            tvValidThru = itemView.findViewById(R.id.tvValidThru);
            tvCardType = itemView.findViewById(R.id.tvCardType);
            tvCvv = itemView.findViewById(R.id.tvCvv);
        }
    }
}
