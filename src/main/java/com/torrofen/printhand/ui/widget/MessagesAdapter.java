/*
 * Shows as conversation rows a list held by reference from its caller, so changes to that list
 * appear after notifyDataSetChanged. Row ids are thread ids, so an id stays with its conversation
 * when the position changes. Each row shows the companions' names, the snippet, and the date
 * followed by the message count.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.printhand.R;

import java.util.List;

/** The conversations of the older messages screen: companions, last text, date and message count. */
public class MessagesAdapter extends BaseAdapter {
    private final Context context;
    private final List<ConversationItem> items;

    public MessagesAdapter(Context context, List<ConversationItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).threadId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_conversation, parent, false);
            // Set only when a row is first inflated; reused rows keep it.
            view.setBackgroundResource(R.drawable.details_row_background);
        }
        ConversationItem item = items.get(position);
        ((TextView) view.findViewById(R.id.companions_name)).setText(item.recipients);
        ((TextView) view.findViewById(R.id.snippet)).setText(item.snippet);
        ((TextView) view.findViewById(R.id.info)).setText(DateUtils.formatDateTime(context, item.date, DateUtils.FORMAT_SHOW_DATE)
                + " (" + item.messageCount + ")");
        return view;
    }
}
