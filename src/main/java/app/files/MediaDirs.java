/*
 * Returns Context's external media directories; an entry may be null while its storage is
 * unavailable.
 */
package app.files;

import android.content.Context;

import java.io.File;

public abstract class MediaDirs {
    public static File[] getMediaDirs(Context context) {
        return context.getExternalMediaDirs();
    }
}
