package pl.garnetra.lacze;

import java.awt.event.ActionListener;

import pl.garnetra.Atrybuty;

/**
 * Podstawa każdego łącza urządzeń.
 * Z pause łącze zostaje otwarte między odpytaniami (pause/resume), bez niego jest otwierane i zamykane.
 */
public abstract class Lacze
{
 protected String name;
 /** Konfiguracja łącza; publiczna, bo PamiecLicznikow podmienia w niej klucze. */
 public Atrybuty conf;
 protected boolean pause = false;
 protected boolean debug = false;
 /** Powiadamiany przez podklasy o końcu łącza. */
 protected ActionListener al;
 /** Numer łącza (= nr KonfOb), ustawia ObjectManager. */
 public int nrlac;
 /** Ustawiane przez ObjectManager po usunięciu łącza. */
 public boolean wolne;

 public Lacze()
 {
 }

 public void setConfig(Atrybuty c) throws Exception
 {
  conf = c;
 }

 abstract public void open() throws Exception;

 abstract public void close();

 abstract public void resume() throws Exception;

 abstract public void pause();

 abstract public boolean isOpen();

 public boolean isPauseEnabled()
 {
  return pause;
 }

 public String getName()
 {
  return name;
 }

 public void setName(String n)
 {
  name = n;
 }

 public void setDebug(boolean d)
 {
  debug = d;
 }

 /** Formularz konfiguracji; podklasy podają własny. ObjectManager szuka go przez refleksję. */
 public static Atrybuty getForm()
 {
  return null;
 }
}
