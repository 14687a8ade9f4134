package jp.velsalin.bsoku;

import com.fenmero.app.BaseApplication;

/**
 * Application subclass with no members; behaviour is inherited from BaseApplication.
 */
public final class MyApplication extends BaseApplication {}
