// Stand-in for go.Seq, the gomobile runtime class that loads the Go library (libgojni) and counts
// the references that cross between Java and Go. Here only the members the bindings call, with no
// native library: nothing is loaded and nothing needs counting on the JVM.
package go;

public final class Seq {
    private Seq() {}

    /** Would load the native library; there is none here. */
    public static void touch() {}

    /** A Java object standing for a Go object known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    public static void incGoRef(int refnum, Proxy obj) {}

    public static void trackGoRef(int refnum, Proxy obj) {}
}
