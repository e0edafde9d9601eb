// Stand-in for the OWAPI device monitor listener (a type only; the stand-in monitor reports no events).
package com.dalsemi.onewire.application.monitor;

public interface DeviceMonitorEventListener {
}
