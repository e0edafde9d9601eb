// Stand-in for the OWAPI device container: one device by its ROM id.
package com.dalsemi.onewire.container;

public class OneWireContainer {
	protected final String id;

	public OneWireContainer(String id) {
		this.id = id;
	}
}
