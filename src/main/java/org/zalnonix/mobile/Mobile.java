/*
 * Static entry point for the bound package. Loading the class runs its static block, which loads
 * the Go side through Seq.touch and then calls native _init. Other bound classes call touch() to
 * force that block to run first. The class also holds constants, native factories that return Core
 * instances, and proxy classes for Go-side EventHandler and SecretStore objects, each tracked by
 * Seq under its refnum.
 */
package org.zalnonix.mobile;

import go.Seq;

public abstract class Mobile {
    private Mobile() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();

    static {
        // Load the Go side before any binding in this package is used.
        Seq.touch();
        // This must come after Seq.touch, because _init is native and needs the Go side that
        // Seq.touch loads.
        _init();
    }

    public static final long MaxPullFrames = 48000;

    public static final String BackendKeychainIOS = "keychain-ios";

    public static final String BackendKeystore = "keystore";

    /**
     * Unlike the Core constructors, these factories declare checked exceptions, so creation
     * failures reach the caller as thrown errors.
     */
    public static native Core newCore(byte[] configJSON, SecretStore store, EventHandler handler) throws Exception;

    public static native Core newCoreWithBackend(byte[] configJSON, SecretStore store, EventHandler handler, String backend) throws Exception;

    /**
     * Implements EventHandler for an object on the Go side and forwards onEvent natively through
     * refnum.
     */
    private static final class proxyEventHandler implements Seq.Proxy, EventHandler {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventHandler(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native void onEvent(byte[] bytes);
    }

    /**
     * Implements SecretStore for an object on the Go side; get, set and delete are native and may
     * throw.
     */
    private static final class proxySecretStore implements Seq.Proxy, SecretStore {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySecretStore(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        public native byte[] get(String service) throws Exception;
        public native void set(String service, byte[] value) throws Exception;
        public native void delete(String service) throws Exception;
    }
}
