// Stands in for gomobile's go.Seq runtime (loads the Go library and keeps the table of objects shared with Go);
// here nothing is loaded, and the native core itself is a Robolectric shadow (stubs/host/shadows/ShadowAndroid).
package go;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void trackGoRef(int refnum, Object obj) {
    }

    public static void incGoRef(int refnum, Object obj) {
    }
}
