/*
 * Private constructor plus a nested holder class: the single instance is created only when the
 * holder class first loads.
 */
package com.fenmero.app.api.cloudpreferences;

public class BackupAgentProxy {

    private static final String TAG = "FenmeroApi_" + BackupAgentProxy.class.getSimpleName();

    private BackupAgentProxy() {
    }

    private static final class InstanceHolder {
        private static final BackupAgentProxy INSTANCE = new BackupAgentProxy();
    }

}
