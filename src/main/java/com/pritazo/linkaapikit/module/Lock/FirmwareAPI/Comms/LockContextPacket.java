/*
 * Declares an empty class in the lock firmware comms package; it has no fields or methods.
 */
package com.pritazo.linkaapikit.module.Lock.FirmwareAPI.Comms;

public class LockContextPacket {
}
