package pl.garnetra.serwer;

import pl.garnetra.Uzytkownik;

/**
 * Klasa klienta API do obsługi zapytań REST. 
 * Używana do przechowywania parametrów do autoryzacji użytkownika w sesji 
 * REST API
 */
public class RestKlientApi extends RestKlient {

    /** 
     * Konstruktor RestKlientApi
     * @param nrkli nr klienta 
     * @param kluczRest klucz autoryzacji RESTu
     */
    public RestKlientApi(int nrkli, String kluczRest) {
        super(nrkli, kluczRest);
        this.type = 6;
    }

    /**
     * Konstruktor RestKlientApi
     * @param u obiekt reprezentujący użytkownika
     */
    public RestKlientApi(Uzytkownik u) {
        // The user's pass becomes the REST key and the client number is 0. Copying the user's
        // fields gives the session the user's name, permissions and group.
        super(0, u.pass);
        this.type = 6;
        name = u.name;
        pass = u.pass;
        telefon = u.telefon;
        email = u.email;
        nazwisko = u.nazwisko;
        uprObie = u.uprObie;
        uprInne = u.uprInne;
        uprRap = u.uprRap;
        uprSchem = u.uprSchem;
        status = u.status;
        grupa = u.grupa;
        nruzy = u.nruzy;
    }

}
