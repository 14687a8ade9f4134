package com.fenmero.app.api.filesystem;

import android.content.Context;

/**
 * The fenmero.filesystem object of the page. Its name and root come from
 * FileSystemFactory.requestFileSystem; it registers no methods of its own.
 */
public class FileSystem extends FileSystemBase {
    public FileSystem(Context context) {
        super(context);
    }
}
