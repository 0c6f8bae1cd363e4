/*
 * Shows WebView console messages in a list. showMessages sorts the messages by severity and opens
 * the dialog. onCreate runs on the first show, sets the RecyclerView layout and creates the
 * adapter. show() is overridden to do nothing, so showMessages is the only path that opens this
 * dialog.
 */
package com.garnonia.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.ConsoleMessage;

import com.garnonia.android.saas.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConsoleDialog extends AlertDialog {

    private ConsoleMessageAdapter messageAdapter;

    public ConsoleDialog(Context context) {
        super(context);
    }

    private void initView() {
        setContentView(R.layout.recyclerv_view_layout);
        messageAdapter = new ConsoleMessageAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
    }

    public void showMessages(List<ConsoleMessage> messages) {
        // A null or empty list leaves the dialog as it is, whether shown or not.
        if (messages != null && !messages.isEmpty()) {
            // Dismissing first makes an already open dialog show again with the new list.
            if (isShowing()) {
                dismiss();
            }
            // The first super.show runs onCreate, which creates messageAdapter; the adapter is
            // used only after this call.
            super.show();
            // Sorts the caller's list in place, most severe first: ERROR, WARNING, LOG, TIP, then
            // DEBUG, whose enum constant comes last.
            Collections.sort(messages, new Comparator<ConsoleMessage>() {
                @Override
                public int compare(ConsoleMessage message, ConsoleMessage message2) {
                    // Comparing the second message against the first gives descending order: ERROR
                    // (3) against LOG (1) gives 1 - 3 = -2, so ERROR comes first.
                    return severity(message2.messageLevel()) - severity(message.messageLevel());
                }

                private int severity(ConsoleMessage.MessageLevel level) {
                    // DEBUG maps to -1, below TIP's 0, so it sorts after every other level.
                    return level == ConsoleMessage.MessageLevel.DEBUG ? -1 : level.ordinal();
                }
            });
            messageAdapter.setMessages(messages);
        }
    }

    @Override
    public void show() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

}
