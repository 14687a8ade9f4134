/*
 * Shows one contents' logs in a RecyclerView. showLogs binds a new ConsoleLogRecyclerViewAdapter
 * for the given contents id, but only when the fragment's root view is that RecyclerView.
 * clearLogs forwards to the adapter and does nothing before showLogs has run.
 */
package com.fenmero.app.api.console;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.R;

/**
 * アプリ内にコンテンツからのログを表示するためのフラグメント。
 *
 * @hide
 */
public class ConsoleLogFragment extends Fragment {
    private static final String LOG_TAG = "Fenmero_" + ConsoleLogFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private ConsoleLogRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fenmero_fragment_console_log, container, false);

        // Set the layout manager
        if (view instanceof RecyclerView) {
            // recyclerView stays null when the inflated root is not a RecyclerView, which turns
            // showLogs into a no-op.
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        return view;
    }

    public void showLogs(@Nullable String contentsId) {
        if (recyclerView == null) return;

        // Each call replaces the adapter, so the list switches to the new contents id; a null id
        // yields an empty list.
        adapter = new ConsoleLogRecyclerViewAdapter(contentsId);
        recyclerView.setAdapter(adapter);
    }

    public void clearLogs() {
        if (adapter == null) return;
        adapter.clearLogs();
    }
}
