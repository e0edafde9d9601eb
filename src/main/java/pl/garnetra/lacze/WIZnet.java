/*
 * Connects over TCP to a device, taking the address from the constructor, then from an address
 * remembered in the configuration, then from network discovery, in that order.
 */
package pl.garnetra.lacze;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.LinkException;

public class WIZnet extends TCPIP {
	private String ip0;
	private int port0;

	public WIZnet() {}
	
	public WIZnet(pl.zensalia.wiznet.WIZnet wiz) {
		ip = wiz.ip.getHostAddress();
		port = wiz.port;
	}

	public void setConfig(Atrybuty conf) throws Exception {
		super.setConfig(conf);
		ip0 = this.conf.wartTekst("ip0");
		port0 = ConfigUtil.getIntConfParam(conf, "port0", 0);
	}

	/**
	 * Metoda otwierajaca gniazdo i polaczenie
	 */
	public void open() throws Exception {
		if(ip != null) {
			super.open();
			return;
		}
		if(ip0 != null && port0 != 0) {
			ip = ip0;
			port = port0;
			try {
				super.open();
				return;
			} catch(Exception E) {
				conf.usun("ip0");
				ip0 = null;
				conf.usun("port0");
				port0 = 0;
			} finally {
				ip = null;
				port = 0;
			}
		}
		pl.zensalia.wiznet.WIZnet wiz = pl.zensalia.wiznet.WIZnet.szukajPierszy(600, null);
		if(wiz == null)
			throw new LinkException("Nie znaleziono urządzena WIZnet", null, this);
		if(wiz.tryb_pracy != 2)
			throw new LinkException("Nieprawidłowy tryb pracy WIZnet", null, this);
		ip = wiz.ip.getHostAddress();
		port = wiz.port;
		super.open();
		// Only a successful open reaches here, so an address that refuses the connection is not
		// remembered.
		conf.ustaw("ip0", ip);
		conf.ustaw("port0", String.valueOf(port));
	}
}
