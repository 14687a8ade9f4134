/*
 * Binds the log entries of one contents id to list rows. It keeps no copy of the data:
 * getItemCount and each bind read ConsoleLogManager directly, so row 0 shows the newest entry.
 * Each row shows the message and a timestamp formatted for the device's locale and time zone.
 */
package com.fenmero.app.api.console;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * コンテンツのログを一覧表示するためのアダプター。
 *
 * @hide
 */
final class ConsoleLogRecyclerViewAdapter extends RecyclerView.Adapter<ConsoleLogRecyclerViewAdapter.ViewHolder> {

    private final String contentsId;

    private final DateFormat dateFormat;

    ConsoleLogRecyclerViewAdapter(@Nullable String contentsId) {
        this.contentsId = contentsId;
        // Medium date with short time, with locale and time zone fixed at construction.
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fenmero_view_console_log_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ConsoleLogManager.LogData log = ConsoleLogManager.getInstance().getLogAt(contentsId, position);
        // A missing entry, e.g. after logs were cleared, leaves the row as it was last bound.
        if (log == null) return;

        // Row views may be absent from the item layout; a null message hides the text but keeps
        // its space (INVISIBLE, not GONE).
        if (holder.messageView != null) {
            if (log.message != null) {
                holder.messageView.setText(log.message);
                holder.messageView.setVisibility(View.VISIBLE);
            } else {
                holder.messageView.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.timestampView != null) {
            holder.timestampView.setText(dateFormat.format(log.timestamp));
            holder.timestampView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return ConsoleLogManager.getInstance().getLogCount(contentsId);
    }

    /**
     * Removing the stored logs first makes the refresh from notifyDataSetChanged read a count of
     * 0.
     */
    void clearLogs() {
        ConsoleLogManager.getInstance().clearLogs(contentsId);
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView messageView;
        final TextView timestampView;
        public final View parent;

        ViewHolder(View view) {
            super(view);
            parent = view;
            // findViewById gives null if the layout lacks the id, which onBindViewHolder checks
            // for.
            messageView = view.findViewById(R.id.fenmero_log_message);
            timestampView = view.findViewById(R.id.fenmero_log_timestamp);
        }
    }
}
