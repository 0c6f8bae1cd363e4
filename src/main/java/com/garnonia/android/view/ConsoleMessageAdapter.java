/*
 * Binds console messages to list rows. Each row shows a colored level indicator beside the message
 * text, with the source and line added when known. A single dimension resource, applied in the
 * holder constructor, sets the row height and the indicator's square size. setMessages replaces
 * the whole list and refreshes every row.
 */
package com.garnonia.android.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnonia.android.saas.R;

import java.util.ArrayList;
import java.util.List;

public class ConsoleMessageAdapter extends RecyclerView.Adapter {
    /**
     * Null until setMessages is first called; until then, getItemCount reports 0.
     */
    private List<ConsoleMessage> messages;

    public ConsoleMessageAdapter() {
    }

    public ConsoleMessageViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached, so RecyclerView can attach the row itself
        // and the row gets params from its parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_new_list_console_item, parent, false);
        return new ConsoleMessageViewHolder(view);
    }

    public void bindHolder(ConsoleMessageViewHolder holder, int position) {
        // position is within range because getItemCount reports this list's size.
        holder.bind(messages.get(position));
    }

    /**
     * Copies the list, so the caller clearing its own list later leaves the rows in place.
     */
    public void setMessages(List<ConsoleMessage> list) {
        // The first call allocates the list, and later calls reuse it.
        if (messages == null) {
            messages = new ArrayList<>(list);
        } else {
            messages.clear();
            messages.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (messages == null) return 0;
        return messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ConsoleMessageViewHolder.
        this.bindHolder((ConsoleMessageViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    static class ConsoleMessageViewHolder extends RecyclerView.ViewHolder {
        private TextView body;
        private LogIndicatorTextView indicator;

        public ConsoleMessageViewHolder(View itemView) {
            super(itemView);

            Context context = itemView.getContext();
            // Sets the row height and both sides of the indicator.
            int minHeight=(int)context.getResources().getDimension(R.dimen.console_message_dialog_width);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // A full-width row of that height is made when the view carries no params; otherwise
            // only its height changes.
            if (layoutParams == null) {
                layoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight);
            } else {
                layoutParams.height = minHeight;
            }
            itemView.setLayoutParams(layoutParams);

            indicator = (LogIndicatorTextView) itemView.findViewById(R.id.indicator);
            body = (TextView) itemView.findViewById(R.id.body);

            //indicator的大小
            LinearLayout.LayoutParams laParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            // The cast above assumes indicator and body sit in a LinearLayout. The indicator
            // becomes a minHeight square.
            if (laParams == null) {
                laParams = new LinearLayout.LayoutParams(minHeight, minHeight);
            } else {
                laParams.width = minHeight;
                laParams.height = minHeight;
            }
            indicator.setLayoutParams(laParams);

            //body的大小
            laParams = (LinearLayout.LayoutParams) body.getLayoutParams();
            // The body spans the full width at the same height as the row.
            if (laParams == null) {
                laParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minHeight);
            } else {
                laParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                laParams.height = minHeight;
            }
            body.setLayoutParams(laParams);
        }

        void bind(ConsoleMessage message) {
            // The level sets the indicator's color and label before the text is chosen.
            indicator.setLevel(message.messageLevel());
            String content;
            int messageSourcePlace = Gravity.CENTER;
            if (TextUtils.isEmpty(message.sourceId())) {
                content = message.message();
            } else {
                messageSourcePlace=Gravity.TOP|Gravity.START;
                content = message.message() + "\n\n" + message.sourceId() + "(" + message.lineNumber() + ")";
            }
            body.setGravity(messageSourcePlace);
            body.setText(content);
        }
    }
}
