package com.fenmero.app;

import android.app.Application;

/**
 * Base of the application class. The Livepass feature is switched off
 * (FenmeroBuildConfig.LIVEPASS_ENABLED), so this is a plain Application.
 */
public class LivepassApplication extends Application {
}
