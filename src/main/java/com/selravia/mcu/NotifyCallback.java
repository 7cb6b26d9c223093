/*
 * Receives notice when the client's notification loop stops.
 */
package com.selravia.mcu;

public interface NotifyCallback {
    void notifyError();
}
