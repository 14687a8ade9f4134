package ads.util;

import android.content.Context;

/**
 * Reads back the advertising id that AdIdFetchTask stored; "" before it has been fetched.
 */
public class IdfaUtil {

    public static String getIdfa(Context context) {
        // getIdentifier returns 0 when the package has no string resource by that name.
        int idfaKey = context.getResources().getIdentifier("pref_key_idfa", "string", context.getPackageName());
        return PreferenceStore.getStringPref(context, idfaKey);
    }

}
