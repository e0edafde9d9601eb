package pl.garnetra.serwer;

import java.util.Deque;
import java.util.LinkedList;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.SZOBObj;

// ==========================================================
// RestKlient
// ==========================================================

/**
 * Klasa kolejki wiadomości do obsługi zapytań REST do serwera Serwer.
 * @see Message 
 */
public class RestKlient extends Klient {

    /** Klucz autoryzacji RESTu */
    final public String kluczRest;
    /** Kolejka wiadomości do wysłania */
    public Deque<Message> wiadomosci = new LinkedList<>();


    /**
     * Konstruktor RestKlient
     * @param nrkli nr klienta
     * @param kluczRest klucz autoryzacji RESTu
     */
    public RestKlient(int nrkli, String kluczRest) {
        super(nrkli);
        this.kluczRest= kluczRest;
    }

    @Override
    public void sendMessage(Message M) {
        // Only the first element is checked. A message whose first element is a SZOBObj with "#pz"
        // is dropped, and an empty message is queued.
        if(!M.v.isEmpty()){
            Object o = M.v.get(0);
            if(o instanceof SZOBObj){
                SZOBObj szobObj = (SZOBObj) o;
                if(szobObj.getValue("#pz")!= null){
                    // obiekty z wartością "#pz" nie trafiają do kolejki
                    return;
                }
            }
        }
        // Adding and notifyAll share this object's lock, which wakes any thread waiting on this
        // client for new messages.
        synchronized (this) {
            wiadomosci.add(M);
            notifyAll();
        }
    }

    /**
     * Wysyłanie obiektu jest niedopuszczalne - istotne są tylko wiadomości.
     */
    @Override
    public void sendObject(BaseObject S) {
        // nic nie rób
    }
    
    @Override
    public void receiveMessage(Message msg) {
        // nic nie rób
    }

    @Override
    public void receiveObject(BaseObject obj) {
        // nic nie rób
    }

}
