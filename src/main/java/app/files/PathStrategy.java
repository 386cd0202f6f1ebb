package app.files;

import android.net.Uri;

import java.io.File;

/** Maps a content URI to the file it stands for. */
public interface PathStrategy {
    /**
     * Each strategy decides how a URI's path maps onto a file.
     */
    File getFileForUri(Uri uri);
}
