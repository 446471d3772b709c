/*
 * Wraps the array of device ids.
 */
package peldeTra;

import zenvifen.DeviceId;

public class DeviceDetails {
   public DeviceId[] Devices;
}
