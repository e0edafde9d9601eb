// Stand-in for the SZOB web server's value source: answers the ${name} placeholders of served pages.
package pl.zensalia.szob.httpserver;

public interface DostawcaWartosci {
	Object dajWartosc(String nazwa);
}
