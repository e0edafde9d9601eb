// Stand-in for the OWAPI device monitor: keeps its settings and runs until killed; the table bus never changes.
package com.dalsemi.onewire.application.monitor;

import java.util.Vector;

import com.dalsemi.onewire.adapter.DSPortAdapter;

public class DeviceMonitor implements Runnable {
	private final DSPortAdapter adapter;
	private final Vector<DeviceMonitorEventListener> sluchacze = new Vector<>();
	private int maxBledow, maxStanow;
	private boolean wstrzymany, koniec;

	public DeviceMonitor(DSPortAdapter adapter) {
		this.adapter = adapter;
	}

	public DSPortAdapter getAdapter() {
		return adapter;
	}

	public void setMaxErrorCount(int n) {
		maxBledow = n;
	}

	public void setMaxStateCount(int n) {
		maxStanow = n;
	}

	public void addDeviceMonitorEventListener(DeviceMonitorEventListener l) {
		sluchacze.add(l);
	}

	public synchronized void pauseMonitor(boolean czekaj) {
		wstrzymany = true;
	}

	public synchronized void resumeMonitor(boolean czekaj) {
		wstrzymany = false;
	}

	public synchronized void killMonitor() {
		koniec = true;
		notifyAll();
	}

	// The monitor keeps no device or path references of its own.
	public void cleanUpStaleContainerReferences() {
	}

	public void cleanUpStalePathReferences() {
	}

	public synchronized void run() {
		try {
			while (!koniec) wait();
		} catch (InterruptedException e) {
		}
	}
}
