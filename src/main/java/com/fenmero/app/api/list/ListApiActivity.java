/*
 * Shows the list a web page asked for and returns the chosen item to the caller as an activity
 * result. onCreate reads the transaction id, result key, title and items from the launching
 * intent, presets a cancelled result, and hands the items to the list fragment declared in the
 * layout. The fragment calls back onItemSelected, which replaces the result with RESULT_OK plus
 * the item and finishes. The ad view, when the layout has one, follows the activity's pause and
 * resume.
 */
package com.fenmero.app.api.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenmero.app.R;
import com.fenmero.app.ui.views.AdsView;
import com.fenmero.app.ui.views.IAdsView;

import java.util.ArrayList;

public class ListApiActivity extends AppCompatActivity implements ListApiFragment.OnListApiFragmentInteractionListener {
    private static final String TAG = "Fenmero_" + ListApiActivity.class.getSimpleName();


    public final static String INTENT_STRING_EXTRA_TRANSACTION_ID = "TRANSACTION_ID";
    /**
     * Names the extra under which onItemSelected stores the chosen item, so the caller picks the
     * key it will read back.
     */
    public static final String INTENT_STRING_EXTRA_RESULT_INTENT_KEY = "RESULT_INTENT_KEY";
    public final static String INTENT_STRING_EXTRA_LIST_TITLE = "LIST_TITLE";
    public final static String INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA = "LIST_DATA";


    private String transactionId;
    private String resultIntentKey;
    private String listTitle;

    private ArrayList<ListApiItem> listData;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fenmero_activity_list_api);

        final IAdsView adsView = AdsView.from(this);
        if (adsView != null) {
            adsView.initAds(this);
        }

        final Intent intent = getIntent();
        if (null != intent) {
            this.transactionId = intent.getStringExtra(INTENT_STRING_EXTRA_TRANSACTION_ID);
            this.resultIntentKey = intent.getStringExtra(INTENT_STRING_EXTRA_RESULT_INTENT_KEY);
            this.listTitle = intent.getStringExtra(INTENT_STRING_EXTRA_LIST_TITLE);
            this.listData = intent.getParcelableArrayListExtra(INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA);
        }
        // Leaving the list without a tap (back) hands the transaction id back too, so the call is
        // answered.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(INTENT_STRING_EXTRA_TRANSACTION_ID, this.transactionId));

        if (null != this.listTitle) {
            setTitle(this.listTitle);
        }


        // Items must be handed over here, before the fragment builds its adapter. If the fragment
        // is not found, the list gets no data.
        ListApiFragment fragment = (ListApiFragment) getSupportFragmentManager().findFragmentById(R.id.fenmero_list_fragment);
        if (null != fragment) {
            fragment.setItems(this.listData);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        final IAdsView adsView = AdsView.from(this);
        if (null != adsView) {
            adsView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final IAdsView adsView = AdsView.from(this);
        if (null != adsView) {
            adsView.onResume();
        }
    }


    @Override
    public void onItemSelected(ListApiItem item) {
        Intent intent = new Intent();
        intent.putExtra(INTENT_STRING_EXTRA_TRANSACTION_ID, this.transactionId);
        // The transaction id travels with the item so the caller can match this result to its
        // original request.
        intent.putExtra(this.resultIntentKey, item);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
