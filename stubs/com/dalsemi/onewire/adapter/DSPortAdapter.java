// Stand-in for the OWAPI port adapter: the devices on the bus come from the system property "onewire.czujniki",
// a list "ROMID=reading,ROMID=reading" (e.g. "28FF000000000001=21.5,28FF000000000002=85.0"), read at each access.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.TemperatureContainer;

public class DSPortAdapter {
	private final String nazwa;
	private final String port;

	public DSPortAdapter(String nazwa, String port) {
		this.nazwa = nazwa;
		this.port = port;
	}

	/** Reading of the device from the table, null when it is not on the bus. */
	static String odczyt(String id) {
		for (String w : System.getProperty("onewire.czujniki", "").split(",")) {
			int i = w.indexOf('=');
			if (i > 0 && w.substring(0, i).trim().equalsIgnoreCase(id)) return w.substring(i + 1).trim();
		}
		return null;
	}

	public OneWireContainer getDeviceContainer(String id) {
		return id != null && odczyt(id) != null ? new Termometr(id) : null;
	}

	public boolean adapterDetected() {
		return true;
	}

	// The table bus has one speed and no search filter.
	public void setSpeed(int s) {
	}

	public void targetAllFamilies() {
	}

	public void setSearchAllDevices() {
	}

	// No port is held.
	public void freePort() {
	}

	public String getAdapterName() {
		return nazwa + " " + port;
	}

	/** Thermometer whose state holds the reading taken at conversion. */
	static class Termometr extends OneWireContainer implements TemperatureContainer {
		Termometr(String id) {
			super(id);
		}

		public byte[] readDevice() throws Exception {
			if (odczyt(id) == null) throw new Exception("Brak urządzenia " + id);
			return new byte[8];
		}

		public void doTemperatureConvert(byte[] stan) throws Exception {
			String w = odczyt(id);
			if (w == null) throw new Exception("Brak urządzenia " + id);
			java.nio.ByteBuffer.wrap(stan).putDouble(Double.parseDouble(w));
		}

		public double getTemperature(byte[] stan) {
			return java.nio.ByteBuffer.wrap(stan).getDouble();
		}
	}
}
