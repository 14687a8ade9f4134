/*
 * Binds ListApiItem rows to list item views and chooses which of picture, title, subtitle and
 * value to show from each item's type bits. Pictures with an http or https URI are downloaded in
 * the background, one task per URL, and decoded into drawables cached by URL. The list is redrawn
 * as each picture arrives, so the next bind finds it in the cache. Other URIs go straight to the
 * ImageView. Taps go to the listener, and detaching from the RecyclerView cancels pending
 * downloads and empties the cache.
 */
package com.fenmero.app.api.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenmero.app.R;
import com.fenmero.app.tasks.HttpDownloadTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class ListApiRecyclerViewAdapter extends RecyclerView.Adapter<ListApiRecyclerViewAdapter.ViewHolder> {
    private static final String TAG = "Fenmero_" + ListApiRecyclerViewAdapter.class.getSimpleName();


    private final ArrayList<ListApiItem> items;
    private final ListApiFragment.OnListApiFragmentInteractionListener listener;

    /**
     * Downloads in flight, keyed by URL string. An entry exists from the start of a download until
     * it finishes or is cancelled, which stops a URL from being fetched twice while rows are
     * rebound.
     */
    private final Map<String, HttpDownloadTask> downloadTasks = Collections.synchronizedSortedMap(new TreeMap<>());
    /**
     * Decoded pictures, keyed by URL string. Both maps are synchronized wrappers, but iterating
     * over one still needs an explicit lock on the map, which is why the loops below take one.
     */
    private final Map<String, Drawable> drawableCache = Collections.synchronizedSortedMap(new TreeMap<>());


    ListApiRecyclerViewAdapter(ArrayList<ListApiItem> items, ListApiFragment.OnListApiFragmentInteractionListener listener) {
        this.items = items;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        // The list must not be null; a fragment that never received items would pass null here.
        return items.size();
    }


    @Override
    public ListApiRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fenmero_view_list_item, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ListApiItem item = items.get(position);

        // Stored on the holder so the click listener reports the row currently bound, not the one
        // the holder first showed.
        holder.item = item;

        // A picture is shown only when the URI is set and the PICTURE bit is on. Otherwise the
        // image view is set to GONE.
        if (null != item.pictureUri && (ListApiItem.LIST_API_ITEM_TYPE_PICTURE & item.type) != 0) {

            final Uri pictureUri = item.pictureUri;
            final String scheme = pictureUri.getScheme();
            final String pictureUriString = item.pictureUri.toString();


            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                Drawable drawable = drawableCache.get(pictureUriString);
                if (null == drawable) {
                    // A running download for the same URL is left alone, because its completion
                    // redraws the list and serves every row that uses that picture.
                    if (!downloadTasks.containsKey(pictureUriString)) {
                        final HttpDownloadTask task = new HttpDownloadTask();
                        try {

                            final HttpDownloadTask.Params p = task.new Params();
                            // A malformed URL throws here before any task is recorded, so no
                            // download starts and the row's image stays hidden.
                            p.url = new URL(pictureUriString);
                            p.httpMethod = "GET";
                            task.setListener(new HttpDownloadTask.Listener() {
                                // Removes the entry by identity rather than by key, scanning the
                                // whole map under its lock.
                                private void removeTask(HttpDownloadTask task) {
                                    synchronized (downloadTasks) {
                                        for (Iterator<String> it = downloadTasks.keySet().iterator(); it.hasNext(); ) {
                                            final String url = it.next();
                                            final HttpDownloadTask t = downloadTasks.get(url);
                                            if (task == t) {
                                                it.remove();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onPreExecute(HttpDownloadTask task) {

                                }

                                @Override
                                public void onProgressUpdate(HttpDownloadTask task, HttpDownloadTask.Progress... values) {

                                }

                                @Override
                                public void onPostExecute(HttpDownloadTask task, HttpDownloadTask.Result result) {
                                    // A body that does not decode to a bitmap is not cached, so a
                                    // later bind starts a fresh download for that URL.
                                    if (null != result.bodyBytes) {
                                        byte[] data = result.bodyBytes;
                                        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        if (null != bitmap) {
                                            BitmapDrawable drawable2 = new BitmapDrawable(holder.parent.getContext().getResources(), bitmap);

                                            synchronized (drawableCache) {
                                                drawableCache.put(pictureUriString, drawable2);
                                            }

                                            // Redraws every row, since several rows may share the
                                            // URL and this holder may by now show another item.
                                            ListApiRecyclerViewAdapter.this.notifyDataSetChanged();
                                        }
                                    }
                                    removeTask(task);
                                }

                                @Override
                                public void onCancelled(HttpDownloadTask task, HttpDownloadTask.Result result) {
                                    removeTask(task);
                                }
                            });

                            // SERIAL_EXECUTOR runs these downloads one at a time, starting them in
                            // the order their rows were first bound.
                            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, p);
                            synchronized (downloadTasks) {
                                downloadTasks.put(pictureUriString, task);
                            }
                        } catch (MalformedURLException e) {

                        }
                    }

                    // INVISIBLE keeps the image view in the layout while the picture loads, unlike
                    // the GONE used when a row has no picture.
                    holder.imageView.setVisibility(View.INVISIBLE);
                } else {
                    holder.imageView.setImageDrawable(drawable);
                    holder.imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-web URIs such as content or file ones are loaded by the ImageView itself on
                // the calling thread.
                holder.imageView.setImageURI(item.pictureUri);
                holder.imageView.setVisibility(View.VISIBLE);
            }
        } else {
            holder.imageView.setVisibility(View.GONE);
        }


        // Each text part follows the same rule as the picture: it is shown only if its text is
        // non-null and its type bit is set.
        if (null != item.title && (ListApiItem.LIST_API_ITEM_TYPE_TITLE & item.type) != 0) {
            holder.titleView.setText(item.title);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }


        if (null != item.subTitle && (ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE & item.type) != 0) {
            holder.subTitleView.setText(item.subTitle);
            holder.subTitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subTitleView.setVisibility(View.GONE);
        }


        if (null != item.valueTitle && (ListApiItem.LIST_API_ITEM_TYPE_VALUE & item.type) != 0) {
            holder.valueTitleView.setText(item.valueTitle);
            holder.valueTitleView.setVisibility(View.VISIBLE);
        } else {
            holder.valueTitleView.setVisibility(View.GONE);
        }


        // Set again on every bind. It reads holder.item at click time and does nothing when no
        // listener was given.
        holder.parent.setOnClickListener(v -> {
            if (null != listener) {
                listener.onItemSelected(holder.item);
            }
        });

    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cancels with interruption the downloads that no longer have a list to show in. The cache
        // is dropped too, so a later attachment starts empty.
        synchronized (downloadTasks) {
            for (HttpDownloadTask task : downloadTasks.values()) {
                task.cancel(true);
            }
            downloadTasks.clear();
        }

        synchronized (drawableCache) {
            drawableCache.clear();
        }
    }


    /**
     * Holds the row's child views, found once by id, and the item the row currently shows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final View parent;
        final ImageView imageView;
        final TextView titleView;
        final TextView subTitleView;
        final TextView valueTitleView;

        public ListApiItem item;

        ViewHolder(View view) {
            super(view);

            this.parent = view;
            this.imageView = (ImageView) view.findViewById(R.id.fenmero_list_item_image);
            this.titleView = (TextView) view.findViewById(R.id.fenmero_list_item_title);
            this.subTitleView = (TextView) view.findViewById(R.id.fenmero_list_item_subtitle);
            this.valueTitleView = (TextView) view.findViewById(R.id.fenmero_list_item_value_title);
        }

    }


}
