/*
 * Shows one row per conversation in a RecyclerView, filling each row from the list it was given
 * and passing taps back through a callback. The list is held by reference, so the owner must call
 * the adapter's notify methods after changing it. Unread conversations get a count badge with a
 * bold name and preview, and read ones get normal text. Both branches set every styled property
 * because rows are recycled.
 */
package com.velvirex.servicemanapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velvirex.servicemanapp.R;
import com.velvirex.servicemanapp.models.Conversation;

import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

    /**
     * Used to inflate rows and resolve colours, and kept for the adapter's whole life.
     */
    private Context context;
    private List<Conversation> chatList;
    /**
     * May be null, in which case taps on rows do nothing.
     */
    private OnChatClickListener listener;

    public interface OnChatClickListener {
        void onChatClick(Conversation conversation);
    }

    public ChatListAdapter(Context context, List<Conversation> chatList, OnChatClickListener listener) {
        this.context = context;
        this.chatList = chatList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_chat_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Conversation conversation = chatList.get(position);
        holder.tvName.setText(conversation.getUserName());
        holder.tvLastMessage.setText(conversation.getLastMessage());
        holder.tvTime.setText(conversation.getTime());

        // Online status only toggles the indicator, and GONE rather than INVISIBLE lets the layout
        // close the gap it leaves.
        holder.vActiveStatus.setVisibility(conversation.isOnline() ? View.VISIBLE : View.GONE);

        // A count of 3 shows the badge "3" and bolds the row, while zero or a negative count hides
        // the badge.
        if (conversation.getUnreadCount() > 0) {
            holder.tvUnreadBadge.setVisibility(View.VISIBLE);
            holder.tvUnreadBadge.setText(String.valueOf(conversation.getUnreadCount()));
            holder.tvName.setTypeface(null, Typeface.BOLD);
            holder.tvLastMessage.setTypeface(null, Typeface.BOLD);
            holder.tvLastMessage.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        } else {
            holder.tvUnreadBadge.setVisibility(View.GONE);
            holder.tvName.setTypeface(null, Typeface.NORMAL);
            holder.tvLastMessage.setTypeface(null, Typeface.NORMAL);
            holder.tvLastMessage.setTextColor(holder.tvTime.getTextColors()); // a recycled unread row's black goes
        }

        // The lambda captures this bind's conversation, so a recycled row reports whichever
        // conversation it was last bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChatClick(conversation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivProfile;
        View vActiveStatus;
        TextView tvName, tvLastMessage, tvTime, tvUnreadBadge;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivProfile = itemView.findViewById(R.id.ivProfile);
            vActiveStatus = itemView.findViewById(R.id.vActiveStatus);
            tvName = itemView.findViewById(R.id.tvName);
            tvLastMessage = itemView.findViewById(R.id.tvLastMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvUnreadBadge = itemView.findViewById(R.id.tvUnreadBadge);
        }
    }
}
