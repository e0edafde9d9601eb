package pl.garnetra.lacze;

import java.awt.event.ActionEvent;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedByInterruptException;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.LinkException;

/**
* Obsługuje podłączenia (odczyt, zapis) wejscia/wyjscia interfejsu ByteChannel
 */
public abstract class LaczeKanalowe extends LaczeSzeregowe implements Runnable
{
 /* Odebrane i wyslane dane */

 /** Kanał połączenia */
 protected ByteChannel kanal;

 /** Wątek monitorujący wejście */
 protected Thread mon;

 /**
  * Set by close() before the channel is closed, so run() exits without printing the exception that
  * the close causes in the pending read.
  */
 protected boolean zamykam = false;
 
 /** Rozmiar bufora wejściowego */
 protected int inbuffL;
 protected int outbuffL;

 /* Parametry */

 /** Bufor we. */
 private final static String inbuffS = "inbuff";

 /** Bufor wy. */
 private final static String outbuffS = "outbuff";

 /** Automatyczne czyszczenie bufora odbiorczego */
 private final static String autoczyscS = "autoczysc";

 /** Czas oczekiwania na kolejne dane - odstęp miedzy danymi */
 private final static String odstS = "odst";

 /** Opóźnienie przed wysyłaniem */
 private final static String opozS = "opozt";

 /* Robocze parametry */

 /** Bufor na dane podłączenia */
 private ByteBuffer bufWe;

 /** Bufor na dane wysłane */
 private ByteBuffer bufWy;

 /** Bufor na dane odebrane blokowane */
 private ByteBuffer bufOdp;

 /** Ilość odczytanych znaków - pomocnicze */
 private int n;

 @Override
 public void setConfig(Atrybuty conf) throws Exception
 {
  // Buffers are allocated here, so setConfig must run before open() or wyslij. opoz keeps its
  // current value when the key is absent.
  super.setConfig(conf);

  opoz = ConfigUtil.getIntConfParam(conf,opozS,opoz);
  inbuffL = ConfigUtil.getIntConfParam(conf,inbuffS,255);
  outbuffL = ConfigUtil.getIntConfParam(conf,outbuffS,32);
  odst = ConfigUtil.getIntConfParam(conf,odstS,20);

  autoCzysc = ConfigUtil.getBoolConfParam(conf,autoczyscS,true);

  bufWe = ByteBuffer.allocate(inbuffL);
  bufWy = ByteBuffer.allocate(outbuffL);
 }

 /** Ustawia kanał wejścia i wyjścia */
 protected void ustKanal(ByteChannel kanal)
 {
  this.kanal = kanal;
 }

 /**
 * Wysyła podane dane do interfejsu
 * @param dane blok bytów wysyłanych do odbiorcy
 * @throws LinkException wyrzucany przy problemach z wysyłką danych
 */
 public void wyslij(ByteBuffer dane) throws Exception
 {
  try
  {
   if (!isOpen()) throw new LinkException("Łącze zamknięte",null,this);

   if (opoz != 0) Thread.sleep(opoz);
   // Drops unread received data before sending, so a following receive sees only the reply.
   if (autoCzysc) czysc();

   /* Wypisanie debugowe dane */
   if (debug)
   {
    try
    {
     StringBuilder sb = new StringBuilder("[<]");
     String ods = " ";
     // The debug dump reads the backing array from index 0 to limit.
     byte[] buf = dane.array();
     int l = dane.limit();
     for (int i = 0; i < l; i++)
     {
      String hexS = Integer.toHexString(buf[i] & 0xff);

      sb.append(ods);
      if (hexS.length() < 2) sb.append("0");
      sb.append(hexS);
     }
     System.out.println(sb);

    } catch (Exception E) {E.printStackTrace();}
   }

   kanal.write(dane);
  } catch (Exception E)
  {
   E.printStackTrace();
   // Every failure, including the closed-link LinkException thrown above, is rethrown as "Łącze
   // zerwane".
   throw new LinkException("Łącze zerwane",E,this);
  }
 }

 /**
 * Wysyła podane dane do interfejsu.
 * Dzieli komunikat na wiele mniejszych.
 * Uzywa bufora wyjsciowego.
 * @param dane blok bytów wysyłanych do odbiorcy
 * @throws LinkException wyrzucany przy problemach z wysyłką danych
 */
 public void wyslij(byte[] dane) throws Exception
 {
  int L = dane.length;
  int off = 0;

  while (L > 0)
  {
   int l = L;
   bufWy.clear();
   if (l > bufWy.remaining()) l = bufWy.remaining();

   // Sends in chunks of outbuffL bytes. 70 bytes with outbuff 32 go out as 32, 32, 6. Each chunk
   // repeats the opoz delay and autoCzysc.
   bufWy.put(dane,off,l);
   // Position 0 and limit l make the write send exactly this chunk.
   bufWy.rewind();
   bufWy.limit(l);
   wyslij(bufWy);

   L -= l;
   off += l;
  }
 }

 /**
  * Odbiera dane zbuforowane w obiekcie.
  * Nie szybko wznawia jesli docieraja kolejne dane porcjami (co odst).
  * Czeka jednak nie wiecej niz timeout.
  * Zwraca odebrane dane w przekazanym buforze.
  * Copia danych pomiedzy buforami.
  * Wiadomosciu moga byc rozbito na mniejsze kawalki.
  * @param cel do tego bufora wpisuje ograniczona ilosc bytow ktora zmiescila sie do kolejkie odbiorczej.
  * @param timeout czas oczekiwania [ms] w jedym bloku odbierajaca bajty 
  * @return ilość bajtów zwróconych do bufora.
  */
 public synchronized int odbierz(ByteBuffer cel,int timeout) throws Exception
 {
  if (!isOpen()) throw new LinkException("Łącze zamknięte (odbierz)",null,this);

  if (bufOdp != null)
  {
   /* Powstrzymywanie się ze zwróceniem danych - do odst */
   if (odst > 0)
   do
   {
    n = 0;
    // The reader thread sets n on each read. Waiting repeats while new bytes keep arriving and
    // returns only after an odst-long quiet gap. With odst 20 and chunks every 10 ms it keeps
    // waiting until 20 ms pass with no data.
    wait(odst); // czeka odst czasu
    if (debug && n > 0) System.out.println("Dociagam " + n + " ...");
   } while (n > 0);

   int l;
   // Copies min(cel.remaining(), bytes held). Bytes that do not fit are lost, because bufOdp is
   // dropped.
   if (cel.remaining() < bufOdp.position()) l = cel.remaining();
   else l = bufOdp.position();

   bufOdp.limit(l);
   bufOdp.rewind();
   cel.put(bufOdp);
   bufOdp = null;
   return l;
  }
  // One wait only. It may end early on any notifyAll (noweDane, czysc, close), and then 0 is
  // returned if nothing is held.
  wait(timeout);

  /* Czeka na np otrzymanie przerwania */
  /* Powstrzymywanie się ze zwróceniem danych - do odst */
  if (bufOdp != null)
  {
   if (odst > 0)
   do
   {
    n = 0;
    wait(odst); // czeka odst czasu
    if (debug && n > 0) System.out.println("Dociagam " + n + " ...");
   } while (n > 0);

   int l;
   if (cel.remaining() < bufOdp.position()) l = cel.remaining();
   else l = bufOdp.position();

   bufOdp.limit(l);
   bufOdp.rewind();
   cel.put(bufOdp);
   bufOdp = null;
   return l;
  }

  return 0;
 }

 /**
  * Odbiera dane zbuforowane w obiekcie.
  * Nie szybko wznawia jesli docieraja kolejne dane porcjami (co odst).
  * Czeka jednak nie wiecej niz timeout.
  * Zwraca odebrane dane w buforze odbiorczym.
  * Wiadomosciu moga byc rozbito na mniejsze kawalki.
  * @param timeout czas oczekiwania [ms] w jedym bloku odbierajaca bajty 
  * @return bufor z odebranymi danymi lub null gdy nic nie odebrano.
  */
 public synchronized ByteBuffer odbierzBuffer(int timeout) throws Exception
 {
  if (!isOpen()) throw new LinkException("Łącze zamknięte (odbierz)",null,this);

  if (bufOdp != null)
  {
   /* Powstrzymywanie się ze zwróceniem danych - do odst */
   if (odst > 0)
   do
   {
    n = 0;
    wait(odst); // czeka odst czasu
    if (debug && n > 0) System.out.println("Dociagam " + n + " ...");
   } while (n > 0);

    // The internal buffer itself is handed to the caller, flipped to 0..position. Clearing bufOdp
    // means the next noweDane allocates a fresh one.
    ByteBuffer daneWy = bufOdp;
  	daneWy.limit(daneWy.position());
  	daneWy.rewind();
  	bufOdp = null;
  	return daneWy;
  }
  wait(timeout);

  /* Czeka na np otrzymanie przerwania */
  /* Powstrzymywanie się ze zwróceniem danych - do odst */
  if (bufOdp != null)
  {
   if (odst > 0)
   do
   {
    n = 0;
    wait(odst); // czeka odst czasu
    if (debug && n > 0) System.out.println("Dociagam " + n + " ...");
   } while (n > 0);

  	ByteBuffer daneWy = bufOdp;
  	daneWy.limit(daneWy.position());
  	daneWy.rewind();
  	bufOdp = null;
  	return daneWy;
  }

  return null;
 }
 
 /**
  * Odbiera dane zbuforowane w obiekcie.
  * Czeka nie wiecej niz timeout.
  * Zwraca odebrane dane w tablicy.
  * @return bufor nie-null jesli ilość bajtów zwróconych do bufora jest większa od 0.
  */
 public byte[] odbierz(int timeout) throws Exception
 {
  ByteBuffer b = odbierzBuffer(timeout);
  if (b != null)
  {
   // A full buffer (inbuffL bytes) returns its backing array without copying. Otherwise a copy of
   // limit bytes is returned.
   if (b.limit() == b.capacity()) return b.array(); // pełny bufor - bez kopiowania
   byte[] tab = new byte[b.limit()];
   b.get(tab);
   return tab;
  }
  return null;
 }

 /**
  * Odbiera dane zbuforowane w obiekcie **do buf**
  * w razie potrzeby przekazuje tylko czesc wiadomosci.
  * Dane nie mieszczace sie w buf sa odrzucane.
  * <b>Przerwanie w timeoucie: 0</b>
  * @see #odbierz(byte[],int)
  */
 public int odbierz(byte[] buf,int timeout) throws Exception
 {
	long start = System.currentTimeMillis();
	long koniec = start + timeout; 

  synchronized(this)
  {
	long teraz = System.currentTimeMillis(); 

   /* Stwierdza, czy wystapi timeout i czy juz czas zakonczyc */
   int i;
   if (bufOdp != null) i = bufOdp.position();
   else i = 0;
  
   while ((i < buf.length) && (koniec > teraz))
   {
    n = 0;
    // The loop condition keeps koniec - teraz positive. wait(0) would block with no time limit.
    wait(koniec - teraz);
    teraz = System.currentTimeMillis(); 

    if (bufOdp != null) i = bufOdp.position();
    else i = 0;
  
    // When a wait ends with no new read (timeout, czysc or close), collecting stops.
    if (n == 0) break;
   }

  // Copies at most buf.length bytes and drops the rest of the held data. Returns 0 when nothing
  // arrived.
  if (bufOdp != null)
  {
   i = bufOdp.position();
   bufOdp.rewind();
   if (i > buf.length) i = buf.length;
   bufOdp.get(buf,0,i);
   bufOdp = null;
   return i;
  }
  }

  return 0;
 }

 /**
 * Wysyła wiadomość i czeka na przychodzącą
 */
 public synchronized ByteBuffer pytanie(ByteBuffer dane,int limit) throws Exception
 {
  wyslij(dane);

  return odbierzBuffer(limit);
 }

 /** Przechowuje nadchodzace dane w buforze bufOdp. Jest wywoływany z wątku WE łącza */
 public synchronized void noweDane(byte[] buf,int off,int l)
 {
  if (debug) try
  {
   StringBuilder sb = new StringBuilder("[>]");
   String ods = " ";
   for (int i = off; i < off+l; i++)
   {
    String hexS = Integer.toHexString(buf[i] & 0xff);

    sb.append(ods);
    if (hexS.length() < 2) sb.append("0");
    sb.append(hexS);
   }
   System.out.println(sb);

  } catch (Exception e) {}

  /* Tworzenie bufora */
  if (bufOdp == null)
  bufOdp = ByteBuffer.allocate(inbuffL);

  /* Dopisanie danych do bufora - jesli sie zmiesci. */
  if (bufOdp.remaining() > 0)
    if (l > bufOdp.remaining()) bufOdp.put(buf,off,bufOdp.remaining());
    else bufOdp.put(buf,off,l);

  notifyAll();
 }

 /** Czyści bufor danych */
 public void czysc()
 {
  synchronized(this)
  {
   notifyAll();
   if (bufOdp != null) bufOdp.clear();
   bufOdp = null;
  }
 }

 /** Otwiera podłączenie */
 public void open() throws Exception
 {
  zamykam = false;
  // ustKanal must be called first, because run() reads kanal at once. As a daemon the thread does
  // not keep the JVM alive.
  mon = new Thread(this);
  mon.setPriority(Thread.MAX_PRIORITY);
  mon.setDaemon(true);
  if (name != null) mon.setName(name);
  else mon.setName("Monitor");
  mon.start();
 }

 /** Zamyka połączenie */
 public void close()
 {
  zamykam = true;
  try
  {
   // Closing the channel makes a blocked read end with AsynchronousCloseException, which run()
   // treats as normal.
   kanal.close();
  } catch (Exception E) {}
  try
  {
   if (mon != null) mon.interrupt();
   kanal = null;
  } catch (Exception E) {}
  synchronized(this)
  {
   // Wakes threads waiting in the receive methods.
   notifyAll();
  }
 }

 public boolean isOpen()
 {
  // After end of stream the monitor thread ends, so the link reports closed and send and receive
  // throw.
  return (mon != null) && mon.isAlive() && (kanal != null) && kanal.isOpen();
 }

 /**
  * Ustawia czas oczekiwania przed wznowieniem danych [ms]. Czas podliczany jest
  * od ostatnich nadwyzszonych danych.
  */
 public void ustOdst(int odst)
 {
  this.odst = odst;
 }

 /** <i>Wątek monitorujący wejście</i> */
 public void run()
 {
  zamykam = false;
  try
  {
   while (!zamykam)
   {
    bufWe.rewind();
    // bufWe is reused for every read, so a receiver must copy the bytes before the next read. The
    // limit stays at capacity, so rewind is enough to refill it from index 0.
    n = kanal.read(bufWe);
    if (n == 0) // pusty
    {
     SZOBLogger.logln("[*] puste dane "+name);
    } else if (n < 0) // koniec strumienia
    {
     SZOBLogger.logln("[*] Koniec strumienia "+name);
     // Leaves the loop through the quiet EOF catch.
     throw new EOFException();
    } else if (odbiorca != null) // czyta
    {
     odbiorca.noweDane(bufWe.array(),0,n);
    }
   }
  } catch (EOFException | ClosedByInterruptException e1) {} // normalne zamykanie
  catch (AsynchronousCloseException e2) {}
 catch (Exception E) {if (!zamykam) E.printStackTrace();}

 // Runs however the loop ended: end of stream, close or error.
 if (al != null) al.actionPerformed(new ActionEvent(this,1,"Lacze.koniec"));
 }

 /* ----------------------------------------------------------------------- */

 public static Atrybuty getForm()
 {
  ConfigUtil form = new ConfigUtil();
  form.addIntParametr(inbuffS,1,1024,255);
  form.addParametrLabel(inbuffS,"Bufor we.");

  form.addIntParametr(outbuffS,1,1024,32);
  form.addParametrLabel(outbuffS,"Bufor wy.");

  form.addIntParametr(opozS,0,2000,0);
  form.addParametrLabel(opozS,"Opóźnienie transmisji [ms]");
  form.addParametrInfo(opozS,"Czas opóźnienia przed wyslaniem danych. Ustaw gdy są problemy z komunikacja wynikajace z za szybkiego lacza.");
  
  // Form default 0 turns off the odst wait. When the key is missing, setConfig uses 20 instead.
  form.addIntParametr(odstS,0,2000,0);
  form.addParametrLabel(odstS,"Odstęp [ms]");
  form.addParametrInfo(odstS,"Maksymalny odstęp miedzy danymi tej samej wiadomosci. Jeśli ustawione pozwala na pobranie danych które przyszły w kilku częściach jako jedna wiadomość.");

  form.addBoolParametr(autoczyscS,true);
  form.addParametrLabel(autoczyscS,"Czyść");
  form.addParametrInfo(autoczyscS,"Automatycznie wyczyśc bufor wejsciowy przed wysylaniem.");

  return form.getForm();
 }
}
