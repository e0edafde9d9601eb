package pl.garnetra.lacze;

/**
* Obsługuje podłączenia (odczyt, zapis) wejscia/wyjscia szeregowych interfejsów.
*/
public abstract class LaczeSzeregowe extends Lacze implements OdbiorcaDanych
{
 /* Parametry */

 /** Automatyczne czyszczenie bufora odbiorczego */
 protected boolean autoCzysc = true;

 /** Odstęp w ms aby uznać że wiadomosc sie skończyła */
 protected int odst = 80;

 /** Opóźnienie przed wysyłaniem wiadomosci w ms */
 protected int opoz = 0;

 /** Obiekt odbiorcy wiadomości. Domyślnie sam.*/
 protected OdbiorcaDanych odbiorca = this;

 /**
 * Wysyła podane dane do interfejsu
 * @param dane blok bytów wysyłanych do odbiorcy
 * @throws LinkException wyrzucany przy problemach z wysyłką danych
 */
 abstract public void wyslij(byte[] dane) throws Exception;

 abstract public byte[] odbierz(int timeout) throws Exception;

 abstract public int odbierz(byte[] buf,int timeout) throws Exception;

 abstract public void czysc();

 /**
  * Only sets the flag. It does not clear anything.
  */
 public void czysc(boolean tak)
 {
  autoCzysc = tak;
 }

 /** Ustawia czas oczekiwania na kolejne dane [ms]. */
 public void ustOdst(int odst)
 {
  this.odst = odst;
 }

 /**
  * Ustawia obiekt odbierający wiadomości w zamian za klasę łącza
  * @param od Odbiorca danych
  */
 public void ustOdbiorce(OdbiorcaDanych od)
 {
  // The reader thread delivers data to od instead of this link. A null od stops delivery.
  odbiorca = od;
 }

 /** Wysyła wiadomość i czeka na przychodzącą */
 public synchronized byte[] pytanie(byte[] dane,int limit) throws Exception
 {
  // Synchronized on the link, so two pytanie calls do not interleave their send and receive.
  wyslij(dane);

  return odbierz(limit);
 }

 /** Robocza metoda: przekazuje dane z wątku oczekującego na dane do odpowiedniego miejsca */
 abstract public void noweDane(byte[] buf,int off,int l);
}
