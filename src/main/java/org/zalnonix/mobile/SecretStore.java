/*
 * Declares storage of byte values keyed by service name; every operation may throw.
 */
package org.zalnonix.mobile;

public interface SecretStore {
    byte[] get(String service) throws Exception;
    void set(String service, byte[] value) throws Exception;
    void delete(String service) throws Exception;
}
