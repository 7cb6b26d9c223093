/*
 * Output resolutions that callers can request for a rendered stream.
 */
package com.selravia.mcu;

public enum IResolution {
    CIF,
    QVGA,
    ONE_THIRD_D1,
    QCIF;
}
