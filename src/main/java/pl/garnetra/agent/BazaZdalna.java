/*
 * Mirrors object and link configuration between the konf/ directory and the server, driven by
 * events. eventReceived forwards some event types, saves incoming configuration objects as files,
 * and on startup events either waits for a server connection or reads the files back and replays
 * them as set events. Each object is stored as one file named after it, with .obj for kinds 1 and
 * 11 and .lac for kind 2. Files are written with writeTo and read back with BaseObject.readFrom.
 * The static konf, wy, util and filtrPlk are shared by every instance and call.
 */
package pl.garnetra.agent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBObjUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.Message;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

public class BazaZdalna
     extends EventReceiver
{
  /**
   * Single shared helper; saveSZOBObjConf loads each object into it to look for the #del marker.
   */
  private static final SZOBObjUtil util = new SZOBObjUtil();
  private static final File katKonf = new File("konf/");
  private static final String rozObj = ".obj";
  private static final String rozL = ".lac";
  /**
   * One static filter whose name and extension each saveSZOBObjConf call overwrites, so it holds
   * the values of the latest save.
   */
  private static final Filtr filtrPlk = new Filtr("", rozObj);
  /**
   * Set only when the distributor given to the constructor implements the matching interface;
   * being static, they otherwise keep whatever an earlier construction set.
   */
  private static Konfiguracja konf;
  private static Wyjscie wy;

  public BazaZdalna(EventDistributor dist)
  {
    super(dist, null);
    if (dist instanceof Konfiguracja)
    {
      konf = (Konfiguracja) dist;
    }
    if (dist instanceof Wyjscie)
    {
      wy = (Wyjscie) dist;
    }
    // mkdir creates only the last directory level and returns false without error when konf/
    // already exists.
    katKonf.mkdir();
  }

  public void eventReceived(Event event)
  {
    try
    {
      switch (event.type)
      {
        // Types 2 and 11 are converted to a SZOB object and passed on as a send event.
        case 2:
        case 11:
          sendEvent(Event.sendEvent(Event.toSZOBObj(event)));
          break;
        case 6:
          // For kinds 1, 2 and 11 the object is saved to a file only when the event did not come
          // from the system user; other kinds are ignored.
          if (2 == event.szobObj.rodzaj)
          {
            if (event.source != Uzytkownik.getSystemInstance())
            {
              saveSZOBObjConf(event.szobObj);
            }
          }
          else if ( (1 == event.szobObj.rodzaj ||
                     11 == event.szobObj.rodzaj) &&
                   event.source != Uzytkownik.getSystemInstance()) //czyli z serwera
          {
            saveSZOBObjConf(event.szobObj);
          }
          break;
        case 8:
        case 14:
          sendEvent(Event.sendEvent(event.szobObj)); //wysylam Eventy do bazy na serwerze
          break;
        case 20:
        case 21:
          // With a server address configured, the file fallback runs on a low-priority daemon
          // thread, so event handling returns at once.
          if (konf.getProperty("serwerip") != null)
          {
            Thread t = new Thread()
            {
              public void run()
              {
                // czeka coraz dluzej na polaczenie z serwerem, najwyzej 10 prob
                byte r = 0;
                // r runs from 1 to 10; the first try sleeps 3000 + 500 ms, later ones r*500 ms, at
                // most 30.5 s in all before the files are used.
                while (r++ < 10)
                {
                  try
                  {
                    if (r == 1)
                      sleep(3000);
                    sleep(r * 500);
                  }
                  catch (InterruptedException e)
                  {
                  }
                  if (wy.podlaczony())
                    break;
                }
                if (!wy.podlaczony())
                  konfZPlikow(); //niepozadane ladowanie konf z plikow
              }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            t.start();
          }
          else
          {
            konfZPlikow();
          }
          break;

        // Lacznik distributes an event of this type right after each login.
        case 24:
          konfZSerwera();
          break;
      }
    }
    catch (Exception ex)
    {
      SZOBLogger.logln("BazaZdalana,Przetwarzanie zdarzenia:\n" + ex.toString());
    }
  }

  /**
   * Requests object configuration (request kind 1) and then link configuration (kind 2) from the
   * server, replacing the local files of each group with the reply. It returns true only if both
   * exchanges complete. stop stays true for the whole exchange and is cleared in finally.
   */
  private boolean konfZSerwera()
  {
    boolean ok = false;
    stop = true;
    try
    {
      SZOBLogger.logln("Ładowanie konfiguracji obektow z Serwera ...");
      SZOBObj getConf;
      SZOBObj objConf;
      Message msg;
      getConf = new SZOBObj(null, (byte) 1);
      getConf.setValue("agent", new StringObj(konf.getProperty("user")));
      // A receive with a 1 ms timeout comes before each request, then the reply is awaited for up
      // to 15000 ms; a null reply aborts everything after it.
      wy.odbierz(1);
      wy.sendObject(getConf);
      msg = (Message) wy.odbierz(15000);
      if (msg == null)
        throw new Exception("Nie otrzymałem odpowiedzi.");
      // An empty reply deletes every .obj file. Otherwise files are deleted only after the first
      // element passes the kind check: a wrong first element leaves the old files intact, while a
      // wrong later element aborts after part of the new set is saved.
      if (msg.size() == 0)
        usunPliki(plikiKonfF); //serwer nie ma nowych
      for (int i = 0; i < msg.size(); i++)
      {
        objConf = (SZOBObj) msg.elementAt(i);
        if (1 != objConf.rodzaj &&
            11 != objConf.rodzaj)
          throw new Exception("Nieprawidlowy obiekt");
        if (i == 0)
          usunPliki(plikiKonfF);
        saveSZOBObjConf(objConf);
      }
      try
      {
        Thread.sleep(500);
      }
      catch (Exception e)
      {
      }
      SZOBLogger.logln("Ładowanie konfiguracji łącz z Serwera ...");
      getConf = new SZOBObj(null, (byte) 2);
      getConf.setValue("agent", new StringObj(konf.getProperty("user")));
      wy.odbierz(1);
      wy.sendObject(getConf);
      msg = (Message) wy.odbierz(15000);
      if (msg == null)
        throw new Exception("Nie otrzymałem odpowiedzi.");
      // The link reply follows the same rules, but with .lac files and kind 2 only.
      if (msg.size() == 0)
        usunPliki(plikiLaczaF); //serwer nie ma nowych lacz
      for (int i = 0; i < msg.size(); i++)
      {
        objConf = (SZOBObj) msg.elementAt(i);
        if (2 != objConf.rodzaj)
          throw new Exception("Nieprawidlowy obiekt");
        if (i == 0)
          usunPliki(plikiLaczaF);
        saveSZOBObjConf(objConf);
      }
      try
      {
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
      }
      ok = true;
    }
    catch (Exception E)
    {
      SZOBLogger.logln(E);
      ok = false;
    }
    finally
    {
      stop = false;
    }
    return ok;
  }

  private void konfZPlikow()
  {
    // Each stored object is replayed as a set event, in the order listFiles returned the files.
    SZOBLogger.logln("Ładowanie konfiguracji z plikow.");
    Vector<SZOBObj> allConf = null;
    allConf = getSZOBObjConf();
    if (allConf != null)
    {
      Event e;
      for (int i = 0; i < allConf.size(); i++)
      {
        e = Event.setEvent(allConf.elementAt(i), null);
        sendEvent(e);
      }
    }
  }

  /**
   * Deletes every file in konf/ that the filter accepts; a single delete that fails is not
   * reported.
   */
  private void usunPliki(FileFilter f)
  {
    try
    {
      File[] plikiKonf = katKonf.listFiles(f);
      for (int i = 0; i < plikiKonf.length; i++)
      {
        plikiKonf[i].delete();
      }
    }
    catch (Exception E)
    {
      // If konf/ cannot be listed, listFiles returns null and the resulting exception is only
      // logged here.
      SZOBLogger.logln("usunPLiki:" + E);
    }
  }

  /**
   * Reads every .obj and .lac file back. Files that fail to parse are logged and skipped, and
   * objects of other kinds are left out.
   */
  private Vector<SZOBObj> getSZOBObjConf()
  {
    Vector<SZOBObj> v = new Vector<SZOBObj>();
    File[] plikiKonf = katKonf.listFiles(plikiF);
    for (int i = 0; i < plikiKonf.length; i++)
    {
      DataInputStream dis = null;
      try
      {
        dis = new DataInputStream(
            new FileInputStream(plikiKonf[i]));
        SZOBObj obj = (SZOBObj) BaseObject.readFrom(dis);
        if (obj != null &&
            (1 == obj.rodzaj ||
             11 == obj.rodzaj ||
             2 == obj.rodzaj
            ))
          v.addElement(obj);
      }
      catch (Exception E)
      {
        SZOBLogger.logln("Pobieranie konf z pliku " +
            plikiKonf[i].getName() + ":" + E);
      }
      finally
      {
        try
        {
          dis.close();
        }
        catch (Exception e)
        {
        }
      }
    }
    return v;
  }

  /**
   * Writes one object to its file, replacing any existing file with the same name and extension;
   * an object carrying #del only has its file deleted.
   */
  private void saveSZOBObjConf(SZOBObj szobObj)
  {
    util.setSZOBObj(szobObj);
    File plikKonf = null;
    if (szobObj.name == null)
      return;
    filtrPlk.nazwa = szobObj.name;
    if (1 == szobObj.rodzaj || 11 == szobObj.rodzaj)
      filtrPlk.roz = rozObj;
    else if (2 == szobObj.rodzaj)
      filtrPlk.roz = rozL;
    // Filtr matches the exact name plus extension, so for name "Pump" it finds "Pump.obj" but not
    // "Pump2.obj".
    File[] pliki = katKonf.listFiles(filtrPlk);
    if (pliki != null && pliki.length > 0)
    {
      // The old file is deleted first and its File reused as the target, so a write that fails
      // leaves no file.
      pliki[0].delete();
      plikKonf = pliki[0];
    }
    if (util.get("#del") != null)
    {
      return; //jezeli obj ma przypisany wskaznik #del to zostal skasowany
    }
    DataOutputStream dos = null;
    try
    {
      if (plikKonf == null)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(katKonf.getPath());
        sb.append("/").append(szobObj.name);
        sb.append(filtrPlk.roz);
        plikKonf = new File(sb.toString());
        // A name that resolves outside konf/, such as one containing "..", is refused with an
        // IOException, which the catch below logs.
        if (!wKatalogu(plikKonf))
          throw new IOException("Nieprawidlowa nazwa obiektu: " + szobObj.name);
      }
      dos = new DataOutputStream(
            new FileOutputStream(plikKonf));
      szobObj.writeTo(dos);
    }
    catch (Exception E)
    {
      SZOBLogger.logln("Zapisywanie konf do pliku:" + E);
    }
    finally
    {
      if (dos != null)
      {
        try
        {
          dos.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Compares canonical paths against konf/ plus a separator, so a sibling directory such as konf2/
   * does not match.
   */
  private static boolean wKatalogu(File plik) throws IOException
  {
    String baza = katKonf.getCanonicalPath() + File.separator;
    return plik.getCanonicalPath().startsWith(baza);
  }

  /**
   * Group filters: plikiKonfF selects object files, plikiLaczaF link files and plikiF both, each
   * by extension only.
   */
  private static final FileFilter plikiKonfF = new FileFilter()
  {
    public boolean accept(File f)
    {
      return (f.getName().endsWith(rozObj));
    }
  };

  private static final FileFilter plikiLaczaF = new FileFilter()
  {
    public boolean accept(File f)
    {
      return (f.getName().endsWith(rozL));
    }
  };

  private static final FileFilter plikiF = new FileFilter()
  {
    public boolean accept(File f)
    {
      return (f.getName().endsWith(rozL) ||
              f.getName().endsWith(rozObj));
    }
  };

  /**
   * Stand-alone check that prints the matching files under pl/garnetra/ and whether a baseobject
   * subdirectory exists; it plays no part in the event flow.
   */
  public static void main(String[] args) throws IOException
  {
    File f = new File("pl/garnetra/");
    Filtr fil = new Filtr("Alarm", "class");
    System.out.println(Arrays.toString(f.listFiles(fil)));
    f = new File(f.getPath() + "/baseobject/");
    System.out.println("kat:" + f.getPath());
    if (f.exists())
      System.out.println("jest");
  }
}
