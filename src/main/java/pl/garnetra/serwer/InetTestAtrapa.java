/*
 * Answers both checks with the fixed value passed to the constructor, without touching the
 * network.
 */
package pl.garnetra.serwer;

class InetTestAtrapa extends InetTest{

	private final boolean wynik;
	
	public InetTestAtrapa(boolean wynik) {
		this.wynik = wynik;
	}
	
	public boolean sprawdz() { return wynik; }
	
	public boolean jestDostęp() { return wynik; }
	
}
