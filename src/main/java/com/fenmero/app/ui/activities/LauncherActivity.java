/*
 * A base activity whose constructor sets the inherited launch mode to LAUNCHER.
 */
package com.fenmero.app.ui.activities;

public final class LauncherActivity extends BaseAppActivity {
	
    public LauncherActivity() {
    	super();
    	launchMode = LaunchMode.LAUNCHER;
    }
}
