/*
 * Full server variant. Its init adds the message responder, the object manager, the client manager
 * and the sender, then numbers and loads the modules from Modul. Incoming objects become events
 * and are distributed. Object lookups and configuration queries go to objMan, which is created in
 * init, so they need init to have run first.
 */
package pl.garnetra.serwer;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import pl.garnetra.KonfOb;
import pl.garnetra.agent.KlientManager;
import pl.garnetra.agent.MessageResponder;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.agent.Sender;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;

/**
 *
 * Serwer SZOB
 * 
 */
public class SerwerSystemu extends Serwer implements Obiekty { 

  public SerwerSystemu(Properties konf) {
    super(konf);
    }

  @Override
  public void init() {
    super.init();

    new MessageResponder(this);
    objMan = new SerwerObjectManager(this);
    new KlientManager(this);
    new Sender(this);
    
    // Module numbers are filled in before the modules are loaded.
    Modul.uzupelnijNrMo();
    Modul.ladujModuly(this);
    
    }

  @Override
  public synchronized void receiveObject(Klient klient, BaseObject obj) {
    if (klient.type == 0) {
      if (obj instanceof SZOBObj) {
        SZOBObj szobObj = (SZOBObj)obj;
        if (szobObj.rodzaj == 0) szobObj.zrodlo |= 0x20;
        Event evt;
        if (szobObj.rodzaj != 0) switch(szobObj.rodzaj) {
          case 7: 
            evt = Event.systemEventFromSZOBObj(szobObj, klient);
            break;
          case 8: 
            evt = Event.systemEventFromSZOBObj(szobObj, klient);
            break;
          default:
            Message msg = new Message(null, klient.nrkli, obj);
            evt = new Event(klient, (byte) 4, msg);
          }
        else {
          // obiekty kolekcjonowane dostaja dodatkowy znacznik zrodla
          for (KonfOb o : objMan.ObjConfig.values()) {
            // Every configuration with the same name is checked; any collected one adds 0x40 to
            // the source mark.
            if (o.name.equals(szobObj.name) && o.kolekcjonowany) szobObj.zrodlo |= 0x40;
            }
          evt = Event.newValueEvent(szobObj, klient);
          }
        distribute(evt);
        }

      } else {
      // For other client types any object is wrapped in a Message, which also records the sending
      // client in uzy.
      Message msg = new Message(null, klient.nrkli, obj);
      msg.uzy = klient;
      Event ev = new Event(klient, (byte) 4, msg);
      distribute(ev);
      }
    }
  
  @Override
  public SZOBObj getLastValue(int nrob, Klient uzy) {
    return objMan.getLastValue(nrob, uzy);
    }

  @Override
  public SZOBObj getValue(int nrob, Klient source) {
    return null;
    }

  @Override
  public void setValue(SZOBObj obj, Klient source) {
    

    }

  @Override
  public void get(SZOBObj obj, boolean set, Klient source) {
    // The result of przygotuj is passed alongside the original object.
    objMan.get(objMan.przygotuj(obj), obj, set, source);
    }

  @Override
  public List<KonfOb> wszystkie() {
    // Returns a new list of the configurations whose status is not 2.
    return objMan.ObjConfig.values().stream()
        .filter(c -> c.status != 2)
        .collect(Collectors.toList());
    }

  @Override
  public KonfOb getKonfOb(int nrob) {
    return objMan.ObjConfig.get(nrob);
    }

  @Override
  public int getObjId(String name) {
    return objMan.getObjId(name);
    }
  
  }
