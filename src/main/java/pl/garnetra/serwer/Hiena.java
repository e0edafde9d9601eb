/*
 * Starts a low-priority daemon thread on construction. The thread blocks in czekaj(0) on the
 * client's link and then calls the client's koniec(), ignoring exceptions from both steps.
 */
package pl.garnetra.serwer;

class Hiena implements Runnable {

    private KlientImpl klient;

    public Hiena(KlientImpl klient) {
        this.klient = klient;
        Thread w = new Thread(this);
        w.setPriority(Thread.MIN_PRIORITY);
        w.setDaemon(true);
        w.start();
    }

    public void run() {
        try {
            klient.l.czekaj(0);      //tu czeka do zrzuceni zwłok

        } catch (Exception e) {
        };
        try {
            klient.koniec();
        } catch (Exception e) {
        };
    }
} // class Hiena
