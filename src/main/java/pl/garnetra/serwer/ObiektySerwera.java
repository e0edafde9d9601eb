/*
 * Reacts to an event of type 20 or 21 by reading every file ending in ".obj" in the konf directory
 * and sending one event per SZOBObj whose rodzaj is 1. Each file is deserialised with
 * BaseObject.readFrom, and each matching object goes out as a set event attributed to the system
 * client. After the files are processed, terminateMe is called. Other event types are ignored.
 */
package pl.garnetra.serwer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import pl.garnetra.SZOBLogger;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

public class ObiektySerwera extends EventReceiver {

    public ObiektySerwera(EventDistributor distributor) {
        super(distributor, null);
    }

    // -------------------------------------------------------------
    @Override
    public void eventReceived(Event event) {
        switch (event.type) {
            case 20:
            case 21:
                wyslijObiekty();
                // terminateMe runs only after all files have been read and their events sent.
                terminateMe();
                break;
            default:
                break;
        }
    }

    private void wyslijObiekty() {
        try  {
            // wczytanie wszystkich objektów z dysku
            try {
                File katKonf = new File("konf/");
                // listFiles returns null when konf/ is missing or not a directory. The loop then
                // throws, the outer handler catches it, and nothing is sent.
                File[] pliki = katKonf.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".obj");
                    }
                });
                for (int i = 0; i < pliki.length; i++) {
                    File plik = pliki[i];
                    DataInputStream dis = null;
                    // Each file has its own try, so a file that cannot be read or parsed is only
                    // reported and the loop moves on to the next file.
                    try {
                        dis = new DataInputStream(new FileInputStream(plik));
                        BaseObject obj = BaseObject.readFrom(dis);
                        if(obj != null && obj instanceof SZOBObj){
                            SZOBObj szobObj = (SZOBObj)obj;
                            // Objects of any other rodzaj are read but not sent.
                            if (1 == szobObj.rodzaj){
                                sendEvent(Event.setEvent(szobObj, Klient.getSystemKlient()));
                            }
                        }

                    } catch (Exception ex) {
                        System.out.println("Wczytywanie konfiguracji z pliku:\n" + ex.toString());
                    }
                    if(dis!=null){
                        dis.close();
                    }
                }
            } catch (Exception e) {
                System.out.println("Wczytywanie konfiguracji:\n" + e.toString());
            }
        } catch (Exception E) {
            SZOBLogger.logln("ObiektySerwera: " + E.toString());
        }
    }
}
