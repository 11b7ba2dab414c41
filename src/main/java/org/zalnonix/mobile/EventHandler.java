/*
 * Declares a single callback that receives each event payload as raw bytes.
 */
package org.zalnonix.mobile;

public interface EventHandler {
    void onEvent(byte[] bytes);
}
