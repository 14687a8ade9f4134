/*
 * Hosts the RecyclerView that displays the list items and passes taps on to the hosting activity.
 * The host supplies items through setItems and must implement the listener interface. The adapter
 * is created once the activity exists and is removed when the view is destroyed.
 */
package com.fenmero.app.api.list;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.fenmero.app.R;

import java.util.ArrayList;

public class ListApiFragment extends Fragment {
    interface OnListApiFragmentInteractionListener {
        void onItemSelected(ListApiItem item);
    }


    private ArrayList<ListApiItem> items;
    private OnListApiFragmentInteractionListener listener;
    private RecyclerView recyclerView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fenmero_fragment_list_api, container, false);

        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }

        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws if the host does not implement the listener, so only such activities can
        // host this fragment.
        listener = (OnListApiFragmentInteractionListener) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses whatever items setItems stored before this point, which ListApiActivity does in its
        // onCreate.
        recyclerView.setAdapter(new ListApiRecyclerViewAdapter(items, listener));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the adapter triggers its onDetachedFromRecyclerView, which cancels its image
        // downloads and clears its picture cache.
        recyclerView.setAdapter(null);
        recyclerView = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    public void setItems(ArrayList<ListApiItem> items) {
        this.items = items;
    }

}
