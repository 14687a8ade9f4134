package com.fenmero.app.api.contents;

import android.content.Context;

import com.fenmero.app.api.core.ApiBase;

/**
 * The fenmero.contents object of the page. It registers no methods yet: every call is rejected.
 */
public class Contents extends ApiBase {

    public Contents(Context context) {
        super(context);
    }
}
