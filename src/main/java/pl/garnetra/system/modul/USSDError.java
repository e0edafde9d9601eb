/*
 * Carries a numeric error code from the push service's sendMessage response. The constructor turns
 * known codes into fixed English descriptions, and getMessage returns that description or a Polish
 * fallback with the raw number. wyslij compares errorCode with NIEPRAWIDLOWY_BILET to decide
 * whether to log in again and retry.
 */
package pl.garnetra.system.modul;

import javax.xml.soap.SOAPException;

class USSDError extends SOAPException
{

    /**
     * Codes as they arrive in the errorCode element of a sendMessage response.
     */
    static final int NIEJEDNOZNACZNY_BLAD = 99;
    static final int BLAD_POLACZENIA = 100;
    static final int BLAD_WEWNETRZNY_SYSTEMU = 101;
    static final int NIEPRAWIDLOWY_BILET = 1000;
    static final int PRZEKROCZONY_LIMIT = 1001;
    static final int BLAD_PLANOWANIA = 1002;
    static final int NIEPRAWIDLOWY_TYP_WIADOMOSCI = 1010;
    static final int  NIEOBECNOSC_TYPU_WIADOMOSCI = 1011;
    static final int NIEOBECNA_NAZWA_klIENTA = 1013;
    static final int ZA_DLUGI_TEKST = 5000;
    static final int NIEDOZWOLONY_ZNAK_W_TEKSCie = 5001;
    static final int NIEDOSTEPNY_KONETKOR = 60000;
    static final int NIEDOSTEPNY_PUSH = 60001;

    /**
     * Public so that wyslij can read the code directly.
     */
    public int errorCode;
    /**
     * Stays null for any code not listed in the switch.
     */
    private String opis;

    public USSDError(int errorCode)
    {
        this.errorCode = errorCode;
        // There is no default branch, so an unknown code leaves opis null.
        switch (errorCode)
        {
            case NIEJEDNOZNACZNY_BLAD:
                opis = "Undefined error";
                break;
            case BLAD_POLACZENIA:
                opis = "Problem with connection to the USSD Gateway / SMSC";
                break;
            case BLAD_WEWNETRZNY_SYSTEMU:
                opis = "Internal error";
                break;
            case NIEPRAWIDLOWY_BILET:
                opis = "Incorrect ticket";
                break;
            case PRZEKROCZONY_LIMIT:
                opis = "Throttling limit exceeded";
                break;
            case BLAD_PLANOWANIA:
                opis = "Scheduling error";
                break;
            case NIEPRAWIDLOWY_TYP_WIADOMOSCI:
                opis = "Incorrect message type";
                break;
            case NIEOBECNOSC_TYPU_WIADOMOSCI:
                opis = "Message type not present";
                break;
            case NIEOBECNA_NAZWA_klIENTA:
                opis = "Account name not present";
                break;
            case ZA_DLUGI_TEKST:
                opis = "Parameter ‘Text’ is too long";
                break;
            case NIEDOZWOLONY_ZNAK_W_TEKSCie:
                opis = "Parameter ‘Text’ contains invalid character";
                break;
            case NIEDOSTEPNY_KONETKOR:
                opis = "Connector not available";
                break;
            case NIEDOSTEPNY_PUSH:
                opis = "Push not available";
                break;
        }
    }

    @Override
    public String getMessage()
    {
        // Code 1000 gives "Incorrect ticket", while an unlisted code such as 42 gives "Błąd USSD:
        // 42".
        if (opis != null)
        {
            return opis;
        }
        return "Błąd USSD: " + errorCode;
    }

}
