/*
 * Shows one card per loan offer, copying the offer's title, EMI, interest and due date strings
 * into the card's text views.
 */
package com.velvirex.servicemanapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.models.LoanOffer;

import java.util.List;

public class LoanCardAdapter extends RecyclerView.Adapter<LoanCardAdapter.LoanOfferViewHolder> {

    /**
     * Held by reference, so changes to it appear only after the owner notifies the adapter.
     */
    private final List<LoanOffer> loanOffers;

    public LoanCardAdapter(List<LoanOffer> loanOffers) {
        this.loanOffers = loanOffers;
    }

    @NonNull
    @Override
    public LoanOfferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates from the parent's context, so the adapter needs no context of its own.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_loan_card, parent, false);
        return new LoanOfferViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoanOfferViewHolder holder, int position) {
        // Each of the four texts is used as the model already formats it, and the adapter does no
        // number formatting.
        LoanOffer offer = loanOffers.get(position);

        holder.tvLoanTitle.setText(offer.getTitle());
        holder.tvLoanEmi.setText(offer.getEmi());
        holder.tvLoanInterest.setText(offer.getInterest());
        holder.tvLoanDue.setText(offer.getDueDate());

        holder.btnApplyNow.setOnClickListener(v -> {
        });
    }

    @Override
    public int getItemCount() {
        return loanOffers.size();
    }

    static class LoanOfferViewHolder extends RecyclerView.ViewHolder {
        /**
         * btnApplyNow is looked up as a TextView, so the view with that id must be a TextView or a
         * subclass such as Button.
         */
        TextView tvLoanTitle, tvLoanEmi, tvLoanInterest, tvLoanDue, btnApplyNow;

        public LoanOfferViewHolder(@NonNull View itemView) {
            super(itemView);

            tvLoanTitle = itemView.findViewById(R.id.tvLoanTitle);
            tvLoanEmi = itemView.findViewById(R.id.tvLoanEmi);
            tvLoanInterest = itemView.findViewById(R.id.tvLoanInterest);
            tvLoanDue = itemView.findViewById(R.id.tvLoanDue);
            btnApplyNow = itemView.findViewById(R.id.btnApplyNow);
        }
    }
}
