/*
 * Stand-in for the platform's secured storage, for runs and tests on this machine. The secured
 * storage directory is a private directory of its own ("app_secured_storage"), never the files
 * folder. Sharing a path makes it readable (and, for directories, searchable) by other apps.
 */
package com.amazon.android.os;

import android.content.Context;

import java.io.File;

public final class SharedAssetStorage {

    private static final String SECURED_STORAGE_DIR = "secured_storage";

    private SharedAssetStorage() {
    }

    public static File getSecuredStorageDirectory(Context context) {
        return context.getDir(SECURED_STORAGE_DIR, Context.MODE_PRIVATE);
    }

    /**
     * Sets the path readable and searchable by all when read and search are true; with recursive,
     * the same is done for everything below a directory.
     */
    public static void shareFileOrDirectory(String path, boolean read, boolean search,
                                            boolean recursive) {
        File file = new File(path);
        file.setReadable(read, false);
        file.setExecutable(search && file.isDirectory(), false);
        File[] children = file.listFiles();
        if (recursive && children != null) {
            for (File child : children) {
                shareFileOrDirectory(child.getPath(), read, search, true);
            }
        }
    }
}
