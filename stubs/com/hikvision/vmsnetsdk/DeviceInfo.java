/*
 * Stand-in for the video platform SDK's device (package com.hikvision.vmsnetsdk): a device that
 * serves camera streams. No caller reads its members, so it has none.
 */
package com.hikvision.vmsnetsdk;

public class DeviceInfo {
}
