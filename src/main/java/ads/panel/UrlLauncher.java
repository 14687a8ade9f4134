package ads.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens an ad's URL (click URL, offline-ad page, info page) outside the app.
 */
public class UrlLauncher {

    public static void open(Context context, String url) {
        // AdClickHandler reports an empty click URL as a failed click and still asks for it to be opened.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        open(context, Uri.parse(UrlCompat.toCompatibleUrl(url)));
    }

    public static void open(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // A context that is not an activity has no task to start the new activity in, so
        // startActivity throws unless FLAG_ACTIVITY_NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

}
