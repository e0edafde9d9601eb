/*
 * A client whose send and receive methods all do nothing. Klient uses it for its fixed system and
 * anonymous clients and in atrapa().
 */
package pl.garnetra.serwer;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;

class Atrapa extends Klient {

    public Atrapa(int nr) {
        super(nr);
    }

    public void sendMessage(Message msg) {
    }

    public void sendObject(BaseObject obj) {
    }

    public void receiveMessage(Message msg) {
    }

    public void receiveObject(BaseObject obj) {
    }
}
