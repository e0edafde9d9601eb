/*
 * Email message expiring two hours after creation; the default constructor sets type 26, the
 * three-argument one 25.
 */
package pl.garnetra.system.event;


public class Listel extends Wiadomosc {
		public String temat;
		
		public Listel() {

			this.type = 26;
			this.typ =  "EMAIL".intern();
			this.termin_wazn = System.currentTimeMillis() + 7200000;
        
		}

		public Listel(String adr, String temat, String tresc) {
			this();
			this.type = 25;
			this.add = adr;
			this.temat = temat;
			this.text = tresc;
		}

	}
