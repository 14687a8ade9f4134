package jp.velsalin.bsoku;

import com.fenmero.app.Application;

/**
 * Application subclass with no members; behaviour is inherited from Application.
 */
public final class MyApplication extends Application {}
