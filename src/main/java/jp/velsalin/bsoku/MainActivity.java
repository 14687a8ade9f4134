/*
 * An activity with no members of its own; all of its behaviour comes from BaseAppActivity.
 */
package jp.velsalin.bsoku;

import com.fenmero.app.ui.activities.BaseAppActivity;

public final class MainActivity extends BaseAppActivity {}
