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

import b.l.a.h;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsUpdateService;

public class ContentsLoaderFragment extends h {

	private static final String LOG_TAG = "Fenmero_" + ContentsLoaderFragment.class.getSimpleName();

	private ProgressBar progressBar;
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

		// Only the extracting state updates the bar; other extract states leave it as it is.
		final ContentsUpdateService.ContentsExtractState state = ContentsUpdateService.ContentsExtractState.fromValue(intent.getIntExtra("CONTENTS_EXTRACT_STATE", ContentsUpdateService.ContentsExtractState.IDLE.value));
		if(ContentsUpdateService.ContentsExtractState.EXTRACTING != state)
			return;

		final int totalEntry = intent.getIntExtra("TOTAL_ENTRY_COUNT", 0);
		final int currentEntry = intent.getIntExtra("CURRENT_ENTRY", 0);

		final long totalSize = intent.getLongExtra("FILE_LENGTH", 0);
		final long currentSize = intent.getLongExtra("EXTRACTED_LENGTH", 0);

		if(null == progressBar)
			return;

		// The switch to determinate happens once, when the entry count is first known.
		if(progressBar.isIndeterminate() && 0 < totalEntry) {

			progressBar.setIndeterminate(false);
			// Each entry gets 100 progress units, so the secondary bar can show progress within
			// the current entry.
			progressBar.setMax(totalEntry * 100);
		}

		if(0 < totalEntry && 0 < totalSize) {

			progressBar.setProgress(currentEntry * 100);
			// Example: entry 2 of 5 with 300 of 1200 bytes gives primary 200 and secondary 225 out
			// of 500.
			progressBar.setSecondaryProgress((currentEntry * 100) + (int)((currentSize * 100L) / totalSize));
		}
	}

	public static ContentsLoaderFragment newInstance(final Context context) {

		final Bundle bundle = new Bundle();
		final h fragment = h.a(context, ContentsLoaderFragment.class.getName(), bundle);
		if(fragment instanceof ContentsLoaderFragment)
			return (ContentsLoaderFragment)fragment;
		else
			return null;
	}

	private void handleUpdateIntent(final Intent intent) {

		final ContentsUpdateService.ContentsUpdateState state = ContentsUpdateService.ContentsUpdateState.fromValue(intent.getIntExtra("CONTENTS_UPDATE_STATE", ContentsUpdateService.ContentsUpdateState.IDLE.value));
		switch(state) {

			case CHECK_LATEST_CONTENTS_VERSION:
				if(null != progressBar)
					progressBar.setIndeterminate(true);
				break;

			case DOWNLOADING: {

				if(null != progressBar) {

					final int current = intent.getIntExtra("DOWNLOAD_CURRENT_LENGTH", 0);
					// -1 means an unknown length, which keeps the bar indeterminate.
					final int content = intent.getIntExtra("DOWNLOAD_CONTENT_LENGTH", -1);
					if(0 < content) {

						progressBar.setIndeterminate(false);
						progressBar.setMax(content);
						progressBar.setProgress(current);
						// Leaves the switch so the indeterminate fallback below is not applied.
						break;
					}
					progressBar.setIndeterminate(true);
				}
				break;
			}

			default:
				return;
		}
	}

	@Override
	public void L() {
		super.L();
	}

	@Override
	public void N() {
		super.N();
	}

	@Override
	public void O() {
		super.O();
	}

	@Override
	public void P() {
		super.P();
	}

	@Override
	public void Q() {
		super.Q();

	}

	@Override
	public void R() {

		super.R();

		// The receiver is registered while visible and unregistered in S before the superclass
		// call.
		final Context context = m();
		if(null != context) {

			final IntentFilter filter = new IntentFilter();

			filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_UPDATE);
			filter.addAction(ContentsUpdateService.INTENT_ACTION_CONTENTS_EXTRACT);
			b.o.a.b_2.a(context).a(updateReceiver, filter);
		}
	}

	@Override
	public void S() {
		final Context context = m();
		if(null != context)
			b.o.a.b_2.a(context).a(updateReceiver);
		super.S();
	}

	@Override
	public View a(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// The bar starts indeterminate until an update gives a known size.
		final View root = inflater.inflate(R.layout.fenmero_fragment_contents_loader, container, false);
		if(null != root) {
			progressBar = (ProgressBar)root.findViewById(R.id.fenmeroPrgLoading);
			if(null != progressBar)
				progressBar.setIndeterminate(true);
		}
		return root;
	}

	@Override
	public void a(final Context context) {
		super.a(context);

	}

	@Override
	public void b(final Bundle savedInstanceState) {
		super.b(savedInstanceState);
	}

	@Override
	public void c(final Bundle savedInstanceState) {
		super.c(savedInstanceState);
	}

	@Override
	public void f(final Bundle outState) {
		super.f(outState);
	}

}
