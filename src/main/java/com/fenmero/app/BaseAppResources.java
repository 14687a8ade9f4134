/*
 * Final class with a private constructor and a lazily created singleton holder.
 */
package com.fenmero.app;

public final class BaseAppResources {

  private static final class InstanceHolder {
    private static final BaseAppResources INSTANCE = new BaseAppResources();
  }

  private BaseAppResources() {

  }
}
