/*
 * Keeps its own list of thread summaries, which addItem fills one at a time and clearItems
 * empties, each change refreshing the list. Rows reuse the platform's two-line layout: the first
 * line is the title, bold while unread, and the second the sender and date, formatted with the
 * fragment's context. Row ids are positions.
 */
package com.torrofen.printhand.ui.widget;

import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.FragmentDetailsGmail;

import java.util.ArrayList;
import java.util.List;

/**
 * The conversations of the Gmail screen's list: the subject, then the sender and date; unread
 * ones in bold. Each row is tagged with its conversation.
 */
public class MessageListAdapter extends BaseAdapter {
    private final FragmentDetailsGmail fragment;
    private final List<Gmail.ThreadInfo> items = new ArrayList<>();

    public MessageListAdapter(FragmentDetailsGmail fragment) {
        this.fragment = fragment;
    }

    public void addItem(Gmail.ThreadInfo thread) {
        // Refreshes after every add, so a batch of adds redraws once per item.
        items.add(thread);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Gmail.ThreadInfo thread = items.get(position);
        TextView title = view.findViewById(android.R.id.text1);
        title.setText(thread.title);
        // Set on every bind, so a reused row drops the bold of an earlier unread thread.
        title.setTypeface(null, thread.unread ? Typeface.BOLD : Typeface.NORMAL);
        // A thread without a date gets an empty date text. Example: sender S and a date give "S, "
        // followed by the formatted date; a null sender shows the date alone.
        String date = thread.date == null ? "" : DateUtils.formatDateTime(fragment.requireContext(), thread.date.getTime(), DateUtils.FORMAT_SHOW_DATE);
        ((TextView) view.findViewById(android.R.id.text2)).setText(thread.from == null ? date : thread.from + ", " + date);
        // The tag lets click handlers read the thread back from the row view.
        view.setTag(thread);
        return view;
    }
}
