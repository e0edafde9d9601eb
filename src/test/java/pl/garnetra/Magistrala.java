package pl.garnetra;

import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.lacze.TCPIP;

// Testy: atrapa licznikow (stubs) na wolnym porcie i lacze TCPIP do niej, tak jak obiekt je dostaje.
public class Magistrala {

	public static AtrapaLicznika atrapa(String... arg) throws Exception {
		String[] a = new String[arg.length + 1];
		a[0] = "port=0";
		System.arraycopy(arg, 0, a, 1, arg.length);
		return AtrapaLicznika.dla(AtrapaLicznika.start(a));
	}

	public static Atrybuty konf(int port) {
		Atrybuty a = new Atrybuty();
		a.ustaw("ip", "127.0.0.1");
		a.ustaw("port", String.valueOf(port));
		return a;
	}

	public static TCPIP tcpip(int port) throws Exception {
		TCPIP l = new TCPIP();
		l.setConfig(konf(port));
		l.open();
		return l;
	}
}
