/*
 * Lets the web page show a native list and get back the index of the row the user taps. showList
 * turns the params into ListApiItem objects that share one type and picture size. It then launches
 * ListApiActivity with request code 1 and the transaction id attached. onActivityResult answers
 * that transaction with the chosen index on success, or with a plain notification when the list is
 * left or the result carries no item.
 */
package com.fenmero.app.api.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenmero.app.api.core.ApiBase;
import com.fenmero.app.contents.WebContents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListView extends ApiBase {
    private static final String TAG = "Fenmero_" + ListView.class.getSimpleName();


    public ListView(Context context) {
        super(context);

        registerMethod("show", this::showList);
    }


    private boolean showList(String transactionId, JSONObject params) {
        final WebContents webContents = getWebContents();
        if (null == webContents) {
            // Without web contents the call returns false and no activity is started.
            return false;
        }

        final int p = params.optInt("type");
        // Maps the page's layout number to type bits, always including the title. 2 adds subtitle,
        // 3 value, 4 both, 5 picture, 6 subtitle and picture, 7 value and picture, and 8 all
        // three. For example 6 gives 1 | 2 | 8 = 11, while 1, 0 or any other number gives the
        // title alone.
        final int type = (p == 2 || p == 4 || p == 6 || p == 8 ? (ListApiItem.LIST_API_ITEM_TYPE_SUB_TITLE) : 0) |
                (p == 3 || p == 4 || p == 7 || p == 8 ? ListApiItem.LIST_API_ITEM_TYPE_VALUE : 0) |
                (p == 5 || p == 6 || p == 7 || p == 8 ? ListApiItem.LIST_API_ITEM_TYPE_PICTURE : 0) |
                ListApiItem.LIST_API_ITEM_TYPE_TITLE;


        final String title = params.optString("title", "");

        int width = params.optInt("width", 0);
        int height = params.optInt("height", 0);
        // Missing, zero or negative sizes fall back to 50, so 0 and -10 both become 50.
        width = 0 < width ? width : 50;
        height = 0 < height ? height : 50;


        final ArrayList<ListApiItem> list = new ArrayList<>();
        try {
            final JSONArray listData = params.getJSONArray("listData");
            for (int i = 0, z = listData.length(); i < z; i++) {
                JSONObject item = listData.getJSONObject(i);

                // optString returns "" for a missing key, so these texts are never null, and a set
                // type bit shows them even when they are empty.
                final String t = item.optString("title");
                final String subTitle = item.optString("subtitle");
                final String valueTitle = item.optString("valuetitle");
                final Uri picture = resolveUri(item.optString("picture"));

                list.add(new ListApiItem(i, type, t, subTitle, valueTitle, picture, width, height));
            }
        } catch (JSONException e) {
            // A missing listData array or a non-object entry abandons the whole list and answers
            // the transaction without showing anything.
            notifyWeb(transactionId);
            return true;
        }

        final Intent intent = new Intent(context, ListApiActivity.class);
        intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_TRANSACTION_ID, transactionId);
        // The activity stores the chosen item under this key, and onActivityResult reads it back
        // by the same name.
        intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_RESULT_INTENT_KEY, "SELECTED_ITEM");
        intent.putExtra(ListApiActivity.INTENT_STRING_EXTRA_LIST_TITLE, title);

        intent.putParcelableArrayListExtra(ListApiActivity.INTENT_PARCELABLE_ARRAY_LIST_EXTRA_LIST_DATA, list);
        startActivityForResult(intent, 1);
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {
                // With no data the transaction id is unknown, so nothing can be answered.
                // ListApiActivity's preset cancelled result normally supplies the id.
                if (null == data) {
                    return;
                }

                final String transactionId = data.getStringExtra(ListApiActivity.INTENT_STRING_EXTRA_TRANSACTION_ID);
                if (null == transactionId) {
                    return;
                }

                // Only the chosen item's index goes back to the page.
                if (Activity.RESULT_OK == resultCode) {
                    final ListApiItem item = data.getParcelableExtra("SELECTED_ITEM");
                    if (null != item) {
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("index", item.index);
                        sendEventWithResult(transactionId, resultMap);
                        return;
                    }
                }

                notifyWeb(transactionId);
                break;
            }
        }
    }
}
