package pl.garnetra.agent;

/**
 * Łącznik dla klienta, który sam załadował sterownik; łączy w konstruktorze i woła k.newConn.
 */
public class LacznikBazy1 extends LacznikBazy {

	public LacznikBazy1(String url, String user, String pass, KlientBazy k) {
		super(url, user, pass);
		addKlient(k);
		connect();
	}
}
