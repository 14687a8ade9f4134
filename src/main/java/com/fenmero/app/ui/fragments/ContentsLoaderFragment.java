/*
 * Shows a progress bar that follows a content update service through local broadcasts. The
 * receiver is registered in onStart and unregistered in onStop, so progress only moves while the
 * fragment is started. Update broadcasts drive download progress in bytes. Extract broadcasts
 * drive per-entry progress scaled by 100, with the fraction of the current entry shown as
 * secondary progress. The bar starts indeterminate and switches once a known size arrives.
 */
package com.fenmero.app.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsUpdateService;

public class ContentsLoaderFragment extends Fragment {

	private static final String LOG_TAG = "Fenmero_" + ContentsLoaderFragment.class.getSimpleName();

	/**
	 * Null until onCreateView finds the bar, which is why every handler checks it before use.
	 */
	private ProgressBar progressBar;
	/**
	 * Sends each broadcast to the handler for its action; other actions cannot arrive because the
	 * filter in onStart lists only these two.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE.equals(action))
				handleUpdateIntent(intent);
			else if(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT.equals(action))
				handleExtractIntent(intent);
		}
	};

	public ContentsLoaderFragment() {
		super();
	}

	private void handleExtractIntent(final Intent intent) {

		// A missing state extra defaults to IDLE, and every state except EXTRACTING is ignored.
		final ContentsUpdateService.ContentsExtractState state = ContentsUpdateService.ContentsExtractState.fromValue(intent.getIntExtra("CONTENTS_EXTRACT_STATE", ContentsUpdateService.ContentsExtractState.IDLE.value));
		if(ContentsUpdateService.ContentsExtractState.EXTRACTING != state)
			return;

		final int totalEntry = intent.getIntExtra("TOTAL_ENTRY_COUNT", 0);
		final int currentEntry = intent.getIntExtra("CURRENT_ENTRY", 0);

		final long totalSize = intent.getLongExtra("FILE_LENGTH", 0);
		final long currentSize = intent.getLongExtra("EXTRACTED_LENGTH", 0);

		if(null == progressBar)
			return;

		// The switch to determinate and the entry-based max are applied when the entry count is first known.
		if(0 < totalEntry && (progressBar.isIndeterminate() || progressBar.getMax() != totalEntry * 100)) {

			progressBar.setIndeterminate(false);
			progressBar.setMax(totalEntry * 100);
		}

		// Both totals must be positive, which also guards the division by totalSize below.
		if(0 < totalEntry && 0 < totalSize) {

			progressBar.setProgress(currentEntry * 100);
			// Example: 4 entries give a max of 400; entry 1 with 250 of 1000 bytes done gives
			// progress 100 and secondary 100 + 25 = 125. Multiplying by 100L keeps the byte
			// product in long arithmetic.
			progressBar.setSecondaryProgress((currentEntry * 100) + (int)((currentSize * 100L) / totalSize));
		}
	}

	public static ContentsLoaderFragment newInstance(final Context context) {

		final Bundle bundle = new Bundle();
		// Instantiated with an empty argument bundle; the instanceof check turns any unexpected
		// type into a null result.
		final Fragment fragment = Fragment.instantiate(context, ContentsLoaderFragment.class.getName(), bundle);
		if(fragment instanceof ContentsLoaderFragment)
			return (ContentsLoaderFragment)fragment;
		else
			return null;
	}

	private void handleUpdateIntent(final Intent intent) {

		// A missing state extra defaults to IDLE, which falls to the default branch.
		final ContentsUpdateService.ContentsUpdateState state = ContentsUpdateService.ContentsUpdateState.fromValue(intent.getIntExtra("CONTENTS_UPDATE_STATE", ContentsUpdateService.ContentsUpdateState.IDLE.value));
		switch(state) {

			// While the latest version is being checked, no size is known, so the bar spins.
			case CHECK_LATEST_CONTENTS_VERSION:
				if(null != progressBar)
					progressBar.setIndeterminate(true);
				break;

			case DOWNLOADING: {

				if(null != progressBar) {

					final int current = intent.getIntExtra("DOWNLOAD_CURRENT_LENGTH", 0);
					// A content length of -1 or 0 means the size is unknown, and the bar returns
					// to indeterminate.
					final int content = intent.getIntExtra("DOWNLOAD_CONTENT_LENGTH", -1);
					if(0 < content) {

						progressBar.setIndeterminate(false);
						// Here the max is in bytes; for example, 5000 of 20000 fills a quarter of
						// the bar.
						progressBar.setMax(content);
						progressBar.setProgress(current);
						break;
					}
					progressBar.setIndeterminate(true);
				}
				break;
			}

			// Other states leave the bar as it is, so the last progress shown stays on screen.
			default:
				return;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {

		super.onStart();

		final Context context = getContext();
		if(null != context) {

			final IntentFilter filter = new IntentFilter();

			filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
			filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
			// Registering with LocalBroadcastManager means only broadcasts sent within this
			// process reach the receiver.
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver, filter);
		}
	}

	@Override
	public void onStop() {
		// Unregisters before the base onStop; without a context nothing was registered in onStart
		// either, so there is nothing to remove.
		final Context context = getContext();
		if(null != context)
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.fenmero_fragment_contents_loader, container, false);
		if(null != root) {
			progressBar = (ProgressBar)root.findViewById(R.id.fenmeroPrgLoading);
			// Indeterminate until a download or extract broadcast reports a usable size.
			if(null != progressBar)
				progressBar.setIndeterminate(true);
		}
		return root;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewStateRestored(final Bundle outState) {
		super.onViewStateRestored(outState);
	}

}
