// Stand-in for the OWAPI thermometer interface.
package com.dalsemi.onewire.container;

public interface TemperatureContainer {
	byte[] readDevice() throws Exception;

	void doTemperatureConvert(byte[] stan) throws Exception;

	double getTemperature(byte[] stan) throws Exception;
}
