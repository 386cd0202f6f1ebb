/*
 * Resolves a content Uri to a File: the first path segment names a root in mRoots, and the rest is
 * a path under it, canonicalized and then checked to stay inside that root.
 */
package app.files;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class SimplePathStrategy implements PathStrategy {
    public final String mAuthority;
    public final HashMap<String, File> mRoots = new HashMap<String, File>();

    public SimplePathStrategy(String authority) {
        mAuthority = authority;
    }

    public static boolean isSubPath(String subPath, String parent) {
        subPath = subPath.endsWith("/") ? subPath.substring(0, subPath.length() - 1) : subPath;
        parent = parent.endsWith("/") ? parent.substring(0, parent.length() - 1) : parent;
        // Trailing slashes are trimmed, then a match needs equality or a following slash, so
        // /data/app is under /data but /database is not.
        return (subPath.equals(parent)) ||
                (subPath.startsWith(parent + '/'));
    }

    @Override
    public File getFileForUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // For /images/a%20b.png the split is at index 7, giving tag images and path a b.png.
        final int splitIndex = encodedPath.indexOf('/', 1);
        final String tag = Uri.decode(encodedPath.substring(1, splitIndex));
        String path = Uri.decode(encodedPath.substring(splitIndex + 1));
        File root = mRoots.get(tag);
        if (root == null) {
            throw new IllegalArgumentException(
                    "Unable to find configured root for " + uri);
        }
        File file = new File(root, path);
        try {
            // Canonicalizing collapses .. segments and symlinks first, so a path like ../x is
            // judged by where it really lands.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "Failed to resolve canonical path for " + file);
        }
        if (!isSubPath(file.getPath(), root.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }
}
