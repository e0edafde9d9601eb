// Stand-in for the OWAPI adapter provider: hands out table-driven adapters (see adapter.DSPortAdapter).
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

public class OneWireAccessProvider {
	public static DSPortAdapter getAdapter(String nazwa, String port) throws Exception {
		if (nazwa == null) throw new Exception("Brak nazwy adaptera 1-Wire");
		return new DSPortAdapter(nazwa, port);
	}

	public static DSPortAdapter getDefaultAdapter() throws Exception {
		return getAdapter("domyslny", "");
	}
}
