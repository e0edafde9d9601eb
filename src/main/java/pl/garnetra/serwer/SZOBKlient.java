/*
 * Wraps a connected client so that it logs in to an agent before serving. run asks the server for
 * the user's agent and performs a login handshake with it. It then sends the agent name, or the
 * error text, back over the link and hands control to the inherited loop. Until the handshake sets
 * aName, receiveObject drops every object. After that, each object except Logout is wrapped in a
 * Message to the agent. An outgoing Message is unpacked and sent one object at a time.
 */
package pl.garnetra.serwer;

import java.util.Iterator;

import pl.garnetra.SZOBLogger;
import pl.garnetra.lacza.LaczeObj;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Logout;
import pl.garnetra.object.Message;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;

// ==========================================================
// SZOBKlient
// ==========================================================

/** Klasa-wrapper klienta serwera Serwer. 
 */

public class SZOBKlient extends KlientImpl {
     /** Nazwa agenta, do którego następuje przyłączenie */
    protected String aName = null;
    
    public SZOBKlient(Serwer serw, LaczeObj l, int nrkli){
        super(serw, l, nrkli);
    }

    // ---------------------------------------------------------------------
    public void receiveObject(BaseObject S) {
        // aName is set only at the end of a successful agentLoguj, so anything a client sends
        // before login completes is discarded.
        if (aName == null) return;
        if (S instanceof Logout) {
            koniec();
        } else {
            Message msg = new Message(aName, nrkli, S);
            super.receiveMessage(msg);
        }
    }

    // ---------------------------------------------------------------------
    public void sendMessage(Message M) {
        // Any exception while sending is swallowed, so the rest of the message's objects are
        // skipped without notice.
        try {
            Iterator<BaseObject> iter = M.iterator();
            while (iter.hasNext()) {
                super.sendObject(iter.next());
            }
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------------
    public void wybierzAgenta() throws Exception {
        // The agent name comes from the server's mapping for this user name, and the user's own
        // password is passed on as the agent login password.
        String aN = serw.getUzyAgent(name);
        agentLoguj(aN, pass);
    }

    // ---------------------------------------------------------------------
    public void run() {
        try {
            wybierzAgenta();
            Result r = new Result();
            // On success, the client gets a Result whose message is the agent name. On failure,
            // the Result carries the error text instead.
            r.message = aName;
            l.wyslij(r);
            super.run();
        } catch (Exception E) {
            String s = E.getMessage();
            // The exception message can be null, so toString is used to give the client and the
            // log some text.
            if (s == null) {
                s = E.toString();
            }
            try {
                l.wyslij(new Result(s));
            } catch (Exception e) {
            }
            SZOBLogger.logln("SZOBKlient.run:" + s);
        }
    }

    // ---------------------------------------------------------------------
    protected void agentLoguj(String agentNa, String aPass) throws Exception, InterruptedException {
        Message msg = new Message();
        msg.toUzyN = agentNa;
        msg.fromKli = nrkli;
        msg.uzy = this;
        // A target equal to the server's own name skips the presence check. Any other target must
        // be a connected client with that name and type 0, otherwise login fails at once.
        if (!agentNa.equals(serw.getName())) {
            //czy chodzi o agenta przyłączonego do tego samego serwera ?
            if (!serw.klients.values().stream().anyMatch(k -> k.name.equals(agentNa) && k.type == 0)) {
                throw new Exception("Agent \"".concat(agentNa).concat("\" jest nieobecny."));
            }
        }
        msg.removeAllElements();
        SZOBObj loginObj = new SZOBObj(name, null, new StringObj("login"));
        // rodzaj 9 marks the object as a login object. SerwerObjectManager skips such objects in
        // its type 6 handling.
        loginObj.rodzaj = 9;
        loginObj.setValue("pass", new StringObj(aPass));
        msg.addElement(loginObj);
        // msgs is cleared before the request is sent, so what is read after the wait arrived after
        // the request.
        msgs.clear();
        serw.sendMessage(msg);
        Result result = null;
        // oczekiwanie na odpowiedź agenta (maks. 10 s)
        synchronized (lock) {
            // The wait ends after at most 10000 ms, or earlier when lock is notified. If msgs is
            // still empty at that point, login fails with "Brak potwierdzenia".
            lock.wait(10000);
        }
        if (msgs.isEmpty()) {
            throw new Exception("Brak potwierdzenia");
        } else {
            // Only the first object received is examined. sendMessage hands on the reply's
            // elements one by one, so a single object is taken as a one-element reply.
            BaseObject o = msgs.remove(0);
            if (!(o instanceof Message)) o = new Message(o);
            if (o instanceof Message) {
                Message odpM = (Message) o;
                if (odpM.size() > 0) {
                    o = odpM.v.remove(0);
                    // A Result reply is a refusal, and its text becomes the exception that run
                    // reports to the client.
                    if (o instanceof Result) {
                        Result res = (Result) o;
                        throw new Exception(res.message);
                    } else if (o instanceof SZOBObj) {
                        //login OK!
                        loginObj.clear();
                        // The same msg still holds loginObj, so clearing it and setting "potw"
                        // turns the resend into the confirmation. aName is set only after that
                        // confirmation is sent.
                        loginObj.setValue(new StringObj("potw"));
                        msgs.clear();
                        serw.sendMessage(msg);
                        aName = agentNa;
                    } else {
                        throw new Exception("Nieprzewidziana wiadomość od serwera: " + String.valueOf(o));
                    }
                    return;
                }
                throw new Exception("Nieprzewidziana odpowiedź serwera:" + odpM.toString());
            } else {
                throw new Exception("Nieprzewidziana wiadomość od serwera: " + String.valueOf(o));
            }
        }
    }

}
