/*
 * Extends the object manager so that requests for objects assigned to an agent go to that agent
 * through the server instead of being handled locally. For events of type 6 and 7, the object is
 * looked up by nrob in ObjConfig. An object without an agent is passed to the superclass. An
 * object whose agent is present is forwarded in a Message carrying the source client as uzy. If
 * the agent is absent, an error Result is returned to the source client. Type 8 stores the last
 * value before delegating, type 16 answers from stored last values, and type 32 keeps agent object
 * configurations registered and forwards changes.
 */
package pl.garnetra.serwer;

import pl.garnetra.KonfOb;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.object.Message;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;

// ==========================================================

/** Klasa- ObjecttManager dla serwera SZOBA. 
 * Dodatkowo obsługuje wiadomości dla agentów nieprzyłączonych
 * do tego serwera.
 */
public class SerwerObjectManager extends ObjectManager {

    /**
     * Set only when the distributor is itself a Serwer. Every forwarding and reply path below
     * sends through it.
     */
    private Serwer serw;

    /** Konstruktor SerwerObjectManager
     * @param dist EventDistributor dla tego obiektu klasy
     */
    public SerwerObjectManager(EventDistributor dist) {
        super(dist);
        if (dist instanceof Serwer) {
            serw = (Serwer) dist;
        }
    }

    /* 
     * Obsługuje zdarzenia dla serwera SZOBA. Dodatkowo obsługuje wiadomości dla agentów nieprzyłączonych
     * do tego serwera.
     * @param event zdarzenie do obługi
     */
    @Override
    public void eventReceived(Event event) {
        switch (event.type) {
            case 6: {
                if(event.szobObj.rodzaj == 9){
                    //obiekt logowania - pomijany
                    break;
                }
                //zlecenie Usera dla Obiektu wirtualnego?
                KonfOb obj = ObjConfig.get(event.szobObj.nrob);
                // In type 6 an unknown nrob is dropped without a reply, unlike type 7, which
                // answers "Niema takiego obiektu".
                if (obj == null) {
                    break;
                }
                // The configured name replaces the incoming one, so both the forwarded object and
                // the error reply carry the configured name.
                event.szobObj.name = obj.name;
                if (obj.agent == null) {
                    super.eventReceived(event);
                    break;
                }
                Message m;
                // A forwarded message is addressed to the agent by name with the source client
                // number as sender. An error reply goes to the source client number with -1 as
                // sender. For example, if agent "A" is absent, the client receives a SZOBObj with
                // the object's name holding the Result 'Agent "A" jest nieobecny'.
                if(serw.obecny(obj.agent)){
                    m = new Message(obj.agent, event.source.nrkli, event.szobObj);
                    m.uzy = event.source;
                } else {
                    StringBuilder sb = new StringBuilder("Agent \"");
                    sb.append(obj.agent).append("\" jest nieobecny");
                    m = new Message(event.source.nrkli, -1,
                            new SZOBObj(event.szobObj.name, null, new Result(sb.toString())));
                }
                serw.sendMessage(m);
            } break;
            case 7: {
                // rodzaj 1–6, 11 and 13 go straight to the superclass, 0 is routed by its agent,
                // and any other rodzaj is ignored.
                switch (event.szobObj.rodzaj) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 11:
                    case 13:
                        super.eventReceived(event);
                        break;
                    case 0:
                        //obiekt obsługiwany przez Agenta, jeśli ma przypisanego
                        KonfOb obj = ObjConfig.get(event.szobObj.nrob);
                        if (obj == null) {
                            Message m = new Message(event.source.nrkli, -1,
                                    new SZOBObj(event.szobObj.name, null, new Result("Niema takiego obiektu")));
                            serw.sendMessage(m);
                            break;
                        }
                        if (obj.agent != null) {
                            Message m;
                            if(serw.obecny(obj.agent)){
                                m = new Message(obj.agent, event.source.nrkli, event.szobObj);
                                m.uzy = event.source;
                            } else {
                                StringBuilder sb = new StringBuilder("Agent \"");
                                sb.append(obj.agent).append("\" jest nieobecny");
                                m = new Message(event.source.nrkli, -1,
                                        new SZOBObj(event.szobObj.name, null, new Result(sb.toString())));
                            }
                            serw.sendMessage(m);
                            break;
                        } else {
                            super.eventReceived(event);
                        }
                        break;
                }
            }
            break;
            case 8: {
                // The value is stored here before the superclass handles the event, so a later
                // type 16 request can return it.
                setLastValue(event.szobObj);
                super.eventReceived(event);
            } break;
            case 16: {
                Message msg = new Message();
                msg.toKli = event.source.nrkli;
                msg.fromKli = -1;
                // A SZOBObjReq asks for a single object's last value, looked up by its nrob and
                // the requesting client. Any other request object gets every stored last value in
                // one message.
                if (event.object instanceof SZOBObjReq) {
                    SZOBObj o = getLastValue(((SZOBObjReq) event.object).nrob, event.source);
                    msg.addElement(o);
                } else {
                    msg.v.addAll(lastValue.values());
                }
                serw.sendMessage(msg);
            } break;
            case 32: {
                // For type 32, object2 is expected to hold the KonfOb, and its rodzaj decides the
                // branch. rodzaj values other than 1, 11, 2 and 3 are ignored.
                KonfOb conf = (KonfOb) event.object2;
                switch (conf.rodzaj) {
                    case 1:
                    case 11:
                        if (conf.agent != null) {
                            // The old configuration is removed first and registered again unless
                            // status is 2, so status 2 leaves it removed. A change from a client is
                            // then forwarded to the agent (the agent loads its own at login).
                            removeSZOBObjConf(conf.nr);
                            if (conf.status != 2) {
                                setSZOBObjConf(conf);
                            }
                            Message msg = new Message(conf.agent, event.source.nrkli, KonfOb.toSZOBObj(conf));
                            msg.uzy = event.source;
                            // Changes that originate from the system client are registered locally
                            // but not forwarded to the agent.
                            if (event.source != Klient.getSystemKlient()) serw.sendMessage(msg);
                            break;
                        } else {
                            super.eventReceived(event);
                        }
                        break;
                    case 2:
                        // rodzaj 2 with an agent is only forwarded and never registered or removed
                        // here.
                        if (conf.agent != null) {
                            Message msg = new Message(conf.agent, event.source.nrkli, KonfOb.toSZOBObj(conf));
                            msg.uzy = event.source;
                            if (event.source != Klient.getSystemKlient()) serw.sendMessage(msg);
                        } else {
                            super.eventReceived(event);
                        }
                        break;
                    case 3:
                        super.eventReceived(event);
                        break;
                }
            } break;
        }
    }
}
