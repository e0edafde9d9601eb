package pl.garnetra.lacze;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.LinkException;

public abstract class LaczeWeWy extends LaczeSzeregowe implements Runnable
{
 /* Odebrane i wyslane dane */
 protected InputStream we;    // czyta
 protected OutputStream wy;   // pisze

 /** Wątek monitorujący wejście */
 protected Thread mon;

 /** Obiekt synchronizacyjny */
 protected final Object lock = new Object();

 /** Odebrane dane oczekujące na odczyt */
 protected byte[] danewe;

 protected boolean zamykam = false;

 /* Parametry */
 /** Opóźnienie przed wysyłaniem */
 public final static String opozS = "opozt";

 /** Bufor we. */
 public final static String inbuffS = "inbuff";

 /** Bufor wy. */
 public final static String outbuffS = "outbuff";

 /* Robocze parametry */
 /** Bufor na dane podłączenia */
 private byte[] buff = new byte[512];

 /** Ilość odczytanych znaków - pomocnicze */
 private int n;

 /** Opóźnienie wysyłania wiadomości w ms */
 private int opoz = 0;

 /**
 * Konfiguruje łącze
 * @param conf zawiera konfigurację parametrów łącza
 */
 public void setConfig(Atrybuty conf) throws Exception
 {
  super.setConfig(conf);

  try
  {
   // A missing or unparsable value keeps the previous opoz. This private field, not the inherited
   // one, is used by wyslij.
   opoz = Integer.parseInt(conf.wartTekst("opozt"));
  } catch (Exception e) {}

  /* Glowne czytanie */
  int i = 512;
  // buff size defaults to 512. It also sets the limit at which noweDane discards unread data.
  try {i = Integer.parseInt(conf.wartTekst(inbuffS));} catch (Exception e) {}
  buff = new byte[i];
 }

  /** Ustawianie strumieni we/wy */
  protected void setWeWy(InputStream we,OutputStream wy)
  {
   this.we = we;
   this.wy = wy;
  }

  public void wyslij(byte[] dane) throws Exception
 {
  try
  {
   // Only checks that the monitor thread is alive.
   if ((mon == null) || (!mon.isAlive())) throw new LinkException("Łącze zostało zerwane (wyslij)",null,this);

   /* Oczekiwanie przed wysłaniem danych */
   if (opoz != 0) Thread.sleep(opoz);
   if (autoCzysc) czysc();
   wy.write(dane);
   wy.flush();
  } catch (Exception E)
  {
   E.printStackTrace();
   throw new LinkException("Łącze zerwane",E,this);
  }
 }

 public synchronized byte[] odbierz(int timeout) throws Exception
 {
  if (!isOpen()) throw new LinkException("Łącze zamknięte (odbierz)",null,this);

  // Returns everything accumulated at once, with no odst wait.
  if (danewe != null)
  {
   byte[] temp = danewe;
   danewe = null;
   return temp;
  }
  wait(timeout);

  if (danewe != null)
  {
   byte[] temp = danewe;
   danewe = null;
   return temp;
  }

  return null;
 }

 /**
  * Odbiera dane zbuforowane na **buf**
  * w razie potrzeby przekazuje tylko czesc wiadomosci.
  * Dane nie mieszczace sie w buf sa odrzucane.
  * <b>Przerwanie w timeoucie: zwraca liczbe dotad odebranych bajtow</b>
  * @see #odbierz(byte[],int)
  */
 public int odbierz(byte[] buf,int timeout) throws Exception
 {
  long start = System.currentTimeMillis();
  long koniec = start + timeout;

  /* Stwierdza, czy wystapi timeout i czy juz czas zakonczyc */
  byte[] czesc = null;

  int i = 0; // jak czesc == null to 0
  int ci = 0;

  czesc = odbierz(timeout);
  ci = 0;
  long teraz = System.currentTimeMillis();

  // Joins received parts into buf until it is full, the deadline passes, or a receive returns
  // null. Bytes of a part that do not fit are dropped.
  while ((czesc != null) && (i < buf.length) && (koniec > teraz))
  {
   while ((ci < czesc.length) && (i < buf.length)) buf[i++] = czesc[ci++];

   if (i >= buf.length) break;

   czesc = null;
   if (koniec <= teraz) break; // timeout

   // The check above keeps this positive, so wait never gets 0.
   czesc = odbierz((int)(koniec - teraz));
   ci = 0;

   teraz = System.currentTimeMillis();
  }

  return i;
 }

 /** Czyści bufor danych */
 public void czysc()
 {
  try
  {
   wy.flush();
  } catch (Exception E) {}

  synchronized(this)
  {
   danewe = null;
   notifyAll();
  }
 }

 /** Automatyczne czyszczenie bufora wejsciowego */
 public void czysc(boolean tak)
 {
  autoCzysc = tak;
 }

 /** Otwiera podłączenie */
 public void open() throws Exception
 {
  zamykam = false;
  mon = new Thread(this);
  mon.setPriority(Thread.MAX_PRIORITY);
  mon.setDaemon(true);
  if (name != null) mon.setName(name);
  else mon.setName("Monitor");
  mon.start();
 }

 /** Zamyka podłączenie */
 public void close()
 {
  zamykam = true;
  try
  {
   // Closing the streams unblocks the read in run(). zamykam keeps that from being printed.
   if (we != null) we.close();
   if (wy != null) wy.close();
  } catch (IOException E) {}

  if (mon != null) mon.interrupt();
  we = null;
  wy = null;
 }

 public boolean isOpen()
 {
  return (mon != null) && mon.isAlive();
 }

 /** <i>Wątek monitorujący wejście</i> */
 public void run()
 {
  zamykam = false;
  try
  {
   while (!zamykam)
   {
    n = we.read(buff);
    // Data read while closing is not delivered.
    if (zamykam) return;
    if (n < 0) break; // koniec strumienia
    if (n < 1)
    {
     // n == 0 waits 400 ms and reads again.
     Thread.sleep(400);
    } else if (odbiorca != null) odbiorca.noweDane(buff,0,n);
   }
  } catch (Exception E)
  {
   if (!zamykam) E.printStackTrace();
  }
  zamykam = false;
 }

 /** Przechowuje nadchodzace dane w tablicy danewe. Wywoływany z wątku WE łącza. */
 public synchronized void noweDane(byte[] buf,int off,int l)
 {
  if (danewe == null)
  {
   danewe = new byte[l];
   System.arraycopy(buf,off,danewe,0,l);
  } else if (danewe.length >= buff.length) // overflow - skasuj poprzednie
  {
   System.out.println("[*]+- Nie odebrane dane. Przekroczono");
   danewe = null;
   danewe = new byte[l];
   System.arraycopy(buf,off,danewe,0,l);
  } else // dopisz inne
  {
   System.out.println("[*]++ Nie odebrane dane. Dopisuje");
   byte[] temp = new byte[danewe.length + l];
   System.arraycopy(danewe,0,temp,0,danewe.length);
   System.arraycopy(buf,off,temp,danewe.length,l);
   danewe = null;
   danewe = temp;
  }
  notifyAll();
 }

 /* --------------------------------------------------------------------------- */

 public static Atrybuty getForm()
 {
  ConfigUtil form = new ConfigUtil();

  // The form default is 32, while setConfig falls back to 512.
  form.addIntParametr(inbuffS,1,1024,32);
  form.addParametrLabel(inbuffS,"Bufor we.");

  form.addIntParametr(outbuffS,1,1024,32);
  form.addParametrLabel(outbuffS,"Bufor wy.");

  form.addIntParametr(opozS,0,2000,0);
  form.addParametrLabel(opozS,"Opóźnienie transmisji [ms]");
  form.addParametrInfo(opozS,"Czas opóźnienia przed wyslaniem danych. Ustaw gdy są problemy z komunikacja wynikajace z za szybkiego lacza.");

  form.addBoolParametr("pause",true);

  form.addParametrLabel(opozS,"Opóźnienie transmisji [ms]");
  form.addParametrInfo(opozS,"Czas opóźnienia przed wyslaniem danych. Ustaw gdy są problemy z komunikacja wynikajace z za szybkiego lacza.");
  return form.getForm();
 }
}
