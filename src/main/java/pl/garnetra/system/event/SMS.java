/*
 * Builds SMS messages as Wiadomosc objects: type 29 by default, or type 30 when given an address
 * and text.
 */
package pl.garnetra.system.event;

public class SMS extends Wiadomosc {
    public SMS() {
        type = 29;
        typ = "SMS".intern();
        //wiadomosc wazna 2 godziny
        termin_wazn = System.currentTimeMillis() + 7200000L;
    }

    public SMS(String adr, String tresc) {
        this();
        // This runs after this(), so it replaces the 29 set there while keeping the two-hour
        // expiry.
        type = 30;
        add = adr;
        text = tresc;
    }
}
