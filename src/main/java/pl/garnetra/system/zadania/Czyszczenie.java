/*
 * Periodic housekeeping task: each timer run requests garbage collection and clears stale
 * references in every dm entry of the agent, and every 21st run also checks the logger's files and
 * deletes old files from temp, the FileObj temp directory and log. The period is read through
 * getOkres only once, when ZadanieOkresowe.setTimer schedules the task, so setED must come first
 * or the default applies.
 */
package pl.garnetra.system.zadania;

import java.io.File;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.Agent;
import pl.garnetra.agent.Konfiguracja;
import pl.garnetra.object.FileObj;

/**
 * Zadanie:
 *      - usuwanie plikow tymczasowych i zalegajacych danych
 *
 */
public class Czyszczenie extends ZadanieOkresowe {
    // licznik wywolan - usuwanie plikow przy co 21. uruchomieniu
    private int n = 0;

    /**
     * Czas readktywacji zadania
     *
     * @return czas w ms
     */
    public long getOkres() {
        // The property holds seconds; a missing or non-numeric value makes parseInt throw, and an
        // ed that is not a Konfiguracja also yields the 7200-second default.
        int czysc = 0;
        try {
            if (ed instanceof Konfiguracja) {
                Konfiguracja konf = (Konfiguracja) ed;
                czysc = Integer.parseInt(konf.getProperty("czyszczenie"));
            } else {
                czysc = 7200;
            }
        } catch (Exception E) {
            czysc = 7200;
        }
        // For example, 7200 seconds gives 7,200,000 ms, a two-hour period.
        return czysc * 1000;
    }

    public String getInfo() {
        return "Usuwanie starych plikow, logow, ....";
    }

    public void run() {
        try {
            System.gc();
            System.runFinalization();
            Thread.sleep(500);
            dmClean();
            // n is compared before it is incremented, so the block runs when n reaches 20; with
            // the default period that is about every 42 hours.
            if (n++ == 20) {
                Thread.sleep(500);
                SZOBLogger.sprawdzPliki(255, 40);
                Thread.sleep(500);
                pliki("temp/", 2);
                Thread.sleep(500);
                pliki(FileObj.tempDir.getPath(), 2);
                Thread.sleep(500);
                pliki("log/", 60);
                n = 0;
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!] Czyszczenie: " + E);
        }

    }

    /**
     * Czyszczenie danych w DM
     */
    private void dmClean() {
        // Failures here are swallowed without logging.
        try {
            if (ed instanceof Agent) {
                Agent agent = (Agent) ed;
                if (agent.dm != null) {
                    for (int i = 0; i < agent.dm.size(); i++) {
                        agent.dm.elementAt(i).cleanUpStaleContainerReferences();
                        agent.dm.elementAt(i).cleanUpStalePathReferences();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Usuwanie plikow w katalogu
     *
     * @param kat Sciezka do katalogu
     * @param dni Liczba dni po ktorych pliki sa uznawane jako stare
     */
    private void pliki(String kat, int dni) {
        // If kat is not a directory, listFiles returns null and the resulting exception is logged
        // below.
        try {
            File katTmp = new File(kat);
            File[] pliki = katTmp.listFiles();
            // With dni 2, files last modified more than 172,800,000 ms ago are deleted.
            long term = System.currentTimeMillis() - 86400000L * dni;
            for (int i = 0; i < pliki.length; i++) {
                File plik = pliki[i];
                if (plik.lastModified() < term) // stary plik -> do kasacji
                {
                    if (plik.delete()) {
                        SZOBLogger.logln("[ ] Usunięto stary plik " + plik);
                    }
                }
            }
        } catch (Exception E) {
            SZOBLogger.logln("[!] Usuwanie starych plikow z " + kat + " \n" + E);
        }
    }
}
