package com.fenmero.app.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.h;

class AppNotification21 extends AppNotification19 {

    @Override
    protected h.b_2 createBuilder(Context context, String title) {
        h.b_2 builder = super.createBuilder(context, title);
        if (builder == null) {
            return null;
        }
        // A pattern of a single zero entry means no vibration delay and no buzz.
        long[] pattern = {0};
        builder.a(pattern);
        builder.b(Notification.VISIBILITY_PUBLIC);

        // Returns null only if the base builder does.
        builder.a(null, false);

        return builder;
    }

}
