/*
 * Backup agent that hands backup and restore to BackupAgentHelper's default handling and discards
 * any IOException those calls throw.
 */
package com.fenmero.app;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class BaseAppBackupAgent extends BackupAgentHelper {

    private static final String TAG = "Fenmero_" + BaseAppBackupAgent.class.getSimpleName();

    @Override
    public void onCreate() {
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) {
        // A failed helper backup is swallowed here, so the backup framework gets no exception for
        // this run.
        try {
            super.onBackup(oldState, data, newState);
        } catch (IOException e) {

        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) {
        // A restore IOException is likewise discarded, and the restore simply ends without raising
        // an error.
        try {
            super.onRestore(data, appVersionCode, newState);
        } catch (IOException e) {

        }
    }
}
