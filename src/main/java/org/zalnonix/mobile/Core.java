/*
 * Java handle for an object held on the Go side and identified by an integer reference number.
 * Each constructor gets that number, either passed in or returned by a native factory, and then
 * registers this instance with Seq so the Go reference is tracked. Every operation is a native
 * method that acts through the same number.
 */
package org.zalnonix.mobile;

import go.Seq;

import java.util.Arrays;

public final class Core implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    /**
     * Set once in a constructor and used by every native call to find the Go object.
     */
    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a number that already exists on the Go side instead of creating a new object.
     */
    Core(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public Core(byte[] configJSON, SecretStore store, EventHandler handler) {
        this.refnum = __NewCore(configJSON, store, handler);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewCore(byte[] configJSON, SecretStore store, EventHandler handler);

    /**
     * Mobile defines the backend strings "keychain-ios" and "keystore".
     */
    public Core(byte[] configJSON, SecretStore store, EventHandler handler, String backend) {
        this.refnum = __NewCoreWithBackend(configJSON, store, handler, backend);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewCoreWithBackend(byte[] configJSON, SecretStore store, EventHandler handler, String backend);

    public native void close();

    public native byte[] call(byte[] reqJSON) throws Exception;

    public native void audioPush(byte[] pcm16Mono48k);

    public native byte[] audioPull(long maxFrames);


    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Core)) {
            return false;
        }
        Core that = (Core)o;
        return true;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Core").append("{");
        return b.append("}").toString();
    }
}
