/*
 * Timer task that publishes an update event for one object and reschedules itself. Each run
 * distributes the update. Then, when a KonfOb is set and the object's nrob is non-zero, it asks
 * the Agent's or the server's object manager for the next run time and schedules a fresh copy on
 * the same Timer. Every copy points back to the first task, which records the newest copy in akt
 * and holds the cancelled flag.
 */
package pl.garnetra.agent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;

class Kolekcjoner
     extends TimerTask
{
  public SZOBObj obj;
  private final EventDistributor distrib;
  private final String name;
  private final KonfOb konfOb;
  private final Timer t;
  private Kolekcjoner org = null;
  private Kolekcjoner akt = null;
  private boolean anulowany = false;

  public Kolekcjoner(SZOBObj obj, EventDistributor distrib, KonfOb konf, Timer t)
  {
    name = "#Kolekcjoner." + obj.name;
    this.obj = obj;
    this.distrib = distrib;
    this.konfOb = konf;
    this.t = t;
  }
  
  private Kolekcjoner(Kolekcjoner org)
  {
    obj = org.obj;
    distrib = org.distrib;
    konfOb = org.konfOb;
    t = org.t;
    name = org.name;
    this.org = org;
    org.akt = this;
  }
  
  public void run()
  {
    try
    {
      distrib.distribute(Event.updateEvent(obj, Klient.getSystemKlient()));
      if (konfOb != null && obj.nrob != 0)
      {
        if (org == null)
          org = this;
        // A result of 0 or less means no further run, which is logged once.
        long nast = (distrib instanceof Agent ? ((Agent) distrib).objMan : SerwerSystemu.instance.objMan).nastepnyWykon(konfOb, 0L);
        if (nast > 0)
        {
          synchronized (org)
          {
            // The flag is checked under the original's lock, the same one cancel() takes, so a
            // cancel cannot fall between the check and the schedule.
            if (!org.anulowany)
              t.schedule(new Kolekcjoner(org), new Date(nast));
          }
          t.purge();
        }
        else
        {
          SZOBLogger.logln("[.] " + obj.name + " odpytany ostatni raz");
        }
      }
    }
    catch (Exception E)
    {
      SZOBLogger.logln("[!] Kolekcjoner:" + obj.name + E.toString());
    }
  }
  
  public boolean cancel()
  {
    synchronized (this)
    {
      anulowany = true;
      try
      {
        // akt is null until a first copy exists; the resulting exception is ignored.
        akt.cancel();
      }catch (Exception e){}
    }
    return super.cancel();
  }

}
