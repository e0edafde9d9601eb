/*
 * Runs a TCP server for devices that exchange Profibus frames over TCP/IP, and keeps the connected
 * ones in the klici list. setConfig starts the Silnik thread, which accepts each connection as a
 * Klient, reads its Profibus address and serial number through pobierzDane, and registers it with
 * addKlient. When ping is positive it also starts the Ciec thread, which periodically measures
 * each client's response time and closes those that stop answering. Each instance also registers
 * itself in the static EGZ list, so other code can find a server by port or a client by serial
 * number; close stops both threads and unregisters the instance.
 */
package pl.garnetra.system.modul;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.lacze.TCPIPSrv;
import pl.garnetra.object.Params;
import pl.garnetra.object.StringObj;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.NoAnsException;
import pl.garnetra.profibus.ProfibusDP;
import pl.garnetra.profibus.pbs.BL04;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;

public class SerwerLicznikow extends Modul {

    private static final String PING = "ping";
    private static final String PORT = "port";
    private static final String TIMEOUT = "timeout";

    /**
     * Log formats for a client leaving (MINUS) and joining (PLUS): server port, Profibus address,
     * serial number and, when joining, the remote address.
     */
    private final MessageFormat WIAD_MINUS = new MessageFormat("[.][SL{0}][-] PB:{1} NS:{2,number,integer}");
    private final MessageFormat WIAD_PLUS = new MessageFormat("[.][SL{0}][+] PB:{1} NS:{2,number,integer} na {3}");

    // przypisane obiekty nie musza byc ostatnie
    private Silnik s;
    private Ciec c;
    /**
     * Every constructed instance stays here until close or finalize removes it.
     */
    private static final ArrayList<SerwerLicznikow> EGZ = new ArrayList<SerwerLicznikow>(2);

    /**
     * Connected clients; every access is synchronized on this list, and Klient.close removes its
     * own entry through its centr reference.
     */
    private final ArrayList<Klient> klici = new ArrayList<Klient>(30);
    private int port = 50000;
    private int timeout = 10000;

    public SerwerLicznikow() {
        super(null, new byte[] {6, 7});
        EGZ.add(this);
    }

    @Override
    public void close() {
        super.close();
        synchronized (klici) {
            for (final Klient k : klici) {
                k.centr = null; // else Klient.close removes itself from klici while it is iterated
                k.close();
            }
            klici.clear();
        }
        if (s != null) {
            s.interrupt();
        }
        if (c != null) {
            c.interrupt();
        }
        EGZ.remove(this);
    }

    @Override
    public void setConfig(final Atrybuty conf) {
        port = ConfigUtil.getIntConfParam(conf, PORT, port);
        timeout = ConfigUtil.getIntConfParam(conf, TIMEOUT, timeout);
        // okres sprawdzania polaczen
        final int ping = ConfigUtil.getIntConfParam(conf, PING, 300000);

        s = new Silnik(this, port);
        s.start();

        if (ping > 0) {
            c = new Ciec(ping, timeout, klici);
            c.setPriority(Thread.MIN_PRIORITY);
            c.start();
        }
    }

    // ========================================= Statyczne zwracajace instancje
    // Centralkowe
    // ========================
    public static SerwerLicznikow getInstance() {
        // Without a port the oldest registered instance is returned, or null when none exists.
        if (EGZ.isEmpty()) {
            return null;
        }
        return EGZ.get(0);
    }

    public static SerwerLicznikow getInstance(final int port) {
        // A port of 0 means any instance; otherwise the first instance bound to that port is
        // returned, or null.
        if (port == 0) {
            return getInstance();
        }
        for (int i = 0; i < EGZ.size(); i++) {
            if (EGZ.get(i).port == port) {
                return EGZ.get(i);
            }
        }
        return null;
    }

    /**
     * Searches every registered server for a client with serial number ns; the address argument 0
     * plays no part when ns is positive.
     */
    public static Klient getKlient(final int ns) {
        final int N = EGZ.size();
        for (int i = 0; i < N; i++) {
            final TCPIPSrv o = EGZ.get(i).getKlient((byte) 0, ns);
            if (o != null) {
                return (Klient) o;
            }
        }
        return null;
    }

    // ========================================= Zwraca Klienta podanego adresu PB
    // lub numeru seryjnego
    // =================================
    public TCPIPSrv getKlient(final byte addr, final int ns) {
        // With a positive ns, clients are matched by serial number; otherwise they are matched by
        // Profibus address. Only the first match counts: if it is closed it is dropped from the
        // list and null is returned without searching further, so a caller may need to ask again.
        // For example, ns 0 and addr 5 match the first client whose pb is 5.
        int r = 0;
        Klient k;
        synchronized (klici) {
            final Iterator<Klient> iter = klici.iterator();
            while (iter.hasNext()) {
                k = iter.next();
                if ((ns > 0 ? k.ns == ns : k.pb == addr)) {
                    if (k.isOpen()) {
                        return k;
                    } else {
                        // centr is cleared first so that close does not remove the client through
                        // its owner while this iterator is removing it.
                        k.centr = null;
                        k.close();
                        iter.remove();
                        SZOBLogger.logln("[*][SL] L% PD:" + k.pb);
                        return null;
                    }
                }
            }
            return null;
        }
    }

    private void addKlient(final Klient k) {
        // Klient equality uses the Profibus address and the serial number, so a device that
        // reconnects replaces its earlier connection: the old client is detached, closed and
        // removed before the new one is added.
        synchronized (klici) {
            if (klici.contains(k)) {
                // stare polaczenie z tym samym licznikiem jest zlikwidowane
                final Klient stary = klici.get(klici.indexOf(k));
                stary.centr = null;
                try {
                    stary.close();
                } catch (final Exception e) {
                }
                klici.remove(stary);
            }
            klici.add(k);
        }
    }

    public List<Klient> getKlienci() {
        // Returns a shallow copy, so callers can iterate over it while the live list keeps
        // changing.
        return (List<Klient>) klici.clone();
    }

    @Override
    public Params getValue(final Event e) {
        // Reports each client as a sub-entry keyed by its list position ("0", "1", ...), with its
        // last ping result, remote address and Profibus address.
        synchronized (klici) {
            final Params p = new Params();
            final int N = klici.size();
            for (int i = 0; i < N; i++) {
                final Klient k = klici.get(i);
                final Params pp = new Params();
                pp.set("ping", new StringObj(k.ping));
                pp.set("lacze", new StringObj(k.getRemoteAddres()));
                pp.set("pb", new StringObj(k.pb));
                p.set(String.valueOf(i), pp);
            }
            return p;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        EGZ.remove(this);
        super.finalize();
    }

    // ===========================================================================
    // ========================== CIEC =======================
    // ===============================
    class Ciec extends Thread {

        /**
         * Each round starts after sleeping ping milliseconds. It then repeatedly picks, under the
         * lock, the client with the oldest tp that is still older than tost, the time the previous
         * round ended (initially the thread start); stamping that tp with the current time keeps
         * the client from being picked again. For example, with tost 1000 and clients at tp 500,
         * 800 and 1200, the round checks 500, then 800, and skips 1200. The round ends when no
         * client qualifies.
         */
        private final int ping;
        private final int timeout;
        private final ArrayList<Klient> klici;

        public Ciec(final int ping, final int timeout, final ArrayList<Klient> klici) {
            this.ping = ping;
            this.timeout = timeout;
            this.klici = klici;
        }

        @Override
        public void run() {
            long tost = System.currentTimeMillis();
            try {
                while (true) {
                    Thread.sleep(ping);
                    try {
                        Klient K;
                        do {
                            synchronized (klici) {
                                long tmin = Long.MAX_VALUE;
                                K = null;
                                Klient k;
                                for (int i = 0; i < klici.size(); i++) {
                                    k = klici.get(i);
                                    if (k.tp < tmin && k.tp < tost) {
                                        tmin = k.tp;
                                        K = k;
                                    }
                                }
                                if (K != null) {
                                    K.tp = System.currentTimeMillis();
                                }
                            }
                            if (K != null) {
                                // ========================== sprawdzam klienta
                                // ==================
                                K.ping = K.sprawdz(timeout);
                                // A negative ping means the status query failed; one immediate
                                // retry is made before the link is treated as dead.
                                if (K.ping < 0) {
                                    System.out.println("[.]SL.C Powtarzam");
                                    K.ping = K.sprawdz(timeout);
                                }
                                if (K.ping < 0) {
                                    try {
                                        SZOBLogger.logln("[*][SL.C]: PB:" + K.pb
                                                + "\t Lacze martwe");
                                        // Closing also removes the client from klici through its
                                        // centr, so it drops out of later rounds.
                                        K.close();
                                    } catch (final Exception E) {
                                        SZOBLogger.logln("[!][SL.C]: " + E);
                                    }
                                }
                            }
                        } while (K != null);
                        Thread.sleep(1000);
                        tost = System.currentTimeMillis();
                    } catch (final InterruptedException iE) {
                        break;
                    } catch (final Exception E) {
                        SZOBLogger.logln("[!][SL.C]: " + E);
                    }
                }
            } catch (final Exception E) {
                SZOBLogger.logln("[!!][SL.C] koniec. " + E);
            }
        }
    }

    // ===========================================================================
    // ========================== SILNIK =======================
    // ===============================
    class Silnik extends Thread {

        private static final String BLAD1 = "[!][SL] ";
        private final SerwerLicznikow serw;
        private final int port;

        public Silnik(final SerwerLicznikow serw, final int port) {
            this.serw = serw;
            this.port = port;
        }

        @Override
        public void run() {
            // Binds a blocking server socket on port with no accept timeout. Each new Klient is
            // given a configuration that repeats the port and sets timeout 0, then it is opened,
            // identified with pobierzDane and registered. A failure with one client is logged,
            // that client is closed and the loop continues. An interrupt, a BindException, or any
            // failure after the thread has been interrupted ends the loop and the thread.
            try {
                Klient kli = null;
                final Atrybuty kliKonf = new Atrybuty();
                kliKonf.ustaw(PORT, String.valueOf(port));
                kliKonf.ustaw(TIMEOUT, String.valueOf(0));
                final ServerSocketChannel ssc = ServerSocketChannel.open();
                ssc.configureBlocking(true);
                final ServerSocket ss = ssc.socket();
                ss.bind(new InetSocketAddress(port));
                ss.setSoTimeout(0);
                while (true) {
                    try {
                        kli = new Klient(ss, serw);
                        kli.setConfig(kliKonf);
                        kli.open();
                        kli.odbierz(100);
                        try {
                            final String ra = kli.getRemoteAddres();
                            // Debug output is switched on only while identifying a client whose
                            // remote address contains this text; the finally block switches it off
                            // again after each pass.
                            if (ra.contains("203.0.113.10")) {
                                SZOBLogger.logln("[SL]<-" + ra);
                                kli.setDebug(true);
                            }
                        } catch (final Exception e) {
                        }
                        kli.pobierzDane();
                        kli.setDebug(false);
                        serw.addKlient(kli);
                        SZOBLogger.logln(WIAD_PLUS.format(new Object[]{port, kli.pb, kli.ns, kli.getRemoteAddres()}));
                    } catch (final InterruptedException IE) {
                        SZOBLogger.logln("[!][SL] " + IE);
                        IE.printStackTrace();
                        if (kli != null) {
                            kli.close();
                        }
                        throw IE;
                    } catch (final BindException be) {
                        SZOBLogger.logln("[!][SL] " + be);
                        be.printStackTrace();
                        if (kli != null) {
                            kli.close();
                        }
                        throw be;
                    } catch (final Exception E) {
                        if (isInterrupted()) {
                            throw new Exception("Koniec");
                        } else {
                            SZOBLogger.logln("[!][SL] " + E);
                            E.printStackTrace();
                            if (kli != null) {
                                kli.close();
                            }
                        }
                    } finally {
                        if (kli != null) {
                            kli.setDebug(false);
                        }
                    }
                }
            } catch (final Exception E) {
                SZOBLogger.logln("[!][SL] " + E);
                SZOBLogger.logln("[!!] Serwer licznik\u00f3w zako\u0144czy\u0142 dzialanie");
            }
        }
    } // silnik

    // ===========================================================================
    // ========================== KLIENT =======================
    // ===============================

    public class Klient extends TCPIPSrv {

        /**
         * Profibus address read from the device's answer; together with ns it defines client
         * equality.
         */
        public byte pb;
        public int ns;
        public int ping; // wynik = czas trwania transmisji TCP/IP w milisekundach
        public long tp; // czas poprzedniego sprawdzania
        /**
         * Owning server; while it is set, close removes this client from the owner's list. It is
         * set to null when the owner is already removing the client itself.
         */
        public SerwerLicznikow centr;

        public DataLayer dl;

        private Klient(final ServerSocket ss, final SerwerLicznikow centr) {
            super(ss);
            this.centr = centr;
            this.tp = System.currentTimeMillis();
            dl = new DataLayer(this);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Klient other = (Klient) obj;
            if (this.pb != other.pb) {
                return false;
            }
            if (this.ns != other.ns) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields as equals. For example, pb 5 and ns 1000 give 17 * (17
            // * 3 + 5) + 1000 = 1952; pb is a signed byte, so addresses above 127 add a negative
            // term.
            int hash = 3;
            hash = 17 * hash + this.pb;
            hash = 17 * hash + this.ns;
            return hash;
        }

        @Override
        public void run() {
            // Whenever the inherited connection loop ends, for any reason, the client is closed
            // and its departure is logged.
            try {
                super.run();
            } finally {
                close();
                SZOBLogger.logln(WIAD_MINUS.format(new Object[]{SerwerLicznikow.this.port, pb, ns}));
            }
        }

        public void pobierzDane() throws Exception {
            // Requires a connected socket. At most two attempts are made, 1 second apart: the
            // first failure is logged and retried, the second is rethrown. Each attempt clears the
            // link, sends an input read with the server's timeout, takes the Profibus address from
            // the source address of the answer, and then asks for the serial number. Afterwards
            // name becomes address:localPort, for example "5:50000".
            if (socket == null || !socket.isConnected()) {
                throw new ExecutionException("Brak aktywnego po\u0142\u0105czenia");
            }

            byte[] imp = null;
            for (byte r = 0; r < 2; r++) {
                try {
                    dl.setDa((byte) 127);
                    dl.setAdres((byte) 1);
                    dl.setEXT((byte) 3);
                    try {
                        dl.lacze.czysc();
                        imp = dl.SRD(ProfibusDP.RD_Inp(), SerwerLicznikow.this.timeout);
                    } catch (final Exception E) {
                        String s = E.getMessage();
                        if (s == null) {
                            s = E.toString();
                        }
                        throw new ExecutionException(s);
                    }
                    // na danych zaczytuje profibusowy adres
                    pb = dl.getSA();
                    if (pb == 0) {
                        SZOBLogger.logln("[*] PB: 0");
                    }
                    // potem numer seryjny
                    final BL04 bl = new BL04((byte) 0, pb);
                    bl.M = dl;
                    ns = bl.pobNrS();

                    // w tym miejscu wysylam komunikat ze jestem online
                    if ((imp[6] & (byte) 0x80) == 0) {
                        try {
                            bl.ustawKomunikat(SerwerLicznikow.this.timeout, pl.garnetra.baseobject.BL04.getKomunikatPolaczenia(), 300, (byte) 1, (byte) 1);
                        } catch (final Exception E) {
                            E.printStackTrace();
                        }
                    }
                } catch (final Exception E) {
                    // druga nieudana proba konczy sie wyjatkiem
                    if (r >= 1) {
                        throw E;
                    }
                    SZOBLogger.logln(E.getMessage() + ". Powtarzam.");
                    Thread.sleep(1000);
                    continue;
                }
                break;
            }

            final StringBuilder sb = new StringBuilder();
            sb.append(pb);
            sb.append(":").append(socket.getLocalPort());
            this.name = sb.toString();
        }

        public int stan() throws Exception {
            // Reads the current counter value with a fixed timeout of 10000. Byte 0 of the answer
            // must equal 17, otherwise the device type is rejected.
            dl.setDa((byte) 127);
            dl.setAdres((byte) 1);
            dl.setEXT((byte) 3);

            dl.setDa((byte) 127);
            dl.setAdres((byte) 1);
            dl.setEXT((byte) 3);

            // odbior ramki
            byte[] imp;
            try {
                imp = dl.SRD(ProfibusDP.RD_Inp(), 10000);
            } catch (final NoAnsException nae) {
                throw new ExecutionException("Licznik nie odpowiada");
            } catch (final Exception E) {
                String s = E.getMessage();
                if (s == null) {
                    s = E.toString();
                }

                throw new ExecutionException(s);
            }

            // sprawdzanie odpowiedzi
            if (imp[0] != 17) {
                throw new ExecutionException("Nieprawid\u0142owy rodzaj urz\u0105dzenia");
            }
            // stan licznika z bajtow 4..1, od najstarszego
            int stan = 0;
            int n = 0;
            // For example, bytes 1 to 4 of 0x10, 0x27, 0x00, 0x00 give 0x00002710 = 10000. A byte
            // 4 of 0x80 or more makes the int negative, which the range check below rejects along
            // with anything above 99999999.
            n = (0xFF & imp[4]);
            stan = n;
            stan *= 256;
            n = (0xFF & imp[3]);
            stan += n;
            stan *= 256;
            n = (0xFF & imp[2]);
            stan += n;
            stan *= 256;
            n = (0xFF & imp[1]);
            stan += n;
            if (stan > 99999999 || stan < 0) {
                throw new ExecutionException("Nieprawidlowa wartosc: w=" + stan);
            }
            return stan;
        }

        public int sprawdz(final int timeout) {
            // Times a status query sent with EXT 0 and returns the round trip in milliseconds,
            // capped at Integer.MAX_VALUE. A negative status or any exception gives -1, which Ciec
            // treats as a failed check.
            dl.setDa((byte) 127);
            dl.setAdres((byte) 1);
            dl.setEXT((byte) 0);
            try {
                long t = System.currentTimeMillis();
                final int i = dl.Status(pb, timeout);
                t = System.currentTimeMillis() - t;
                if (i < 0) {
                    return -1;
                } else if (t > Integer.MAX_VALUE) {
                    return Integer.MAX_VALUE;
                } else {
                    return (int) t;
                }
            } catch (final Exception ex) {
                SZOBLogger.logln("[!] Sprawdzanie stanu. " + ex);
                return -1;
            }
        }

        @Override
        public void close() {
            // Closes the socket and the inherited connection, ignoring failures, then removes this
            // client from its owner's list under the owner's lock.
            try {
                socket.close();
            } catch (final Exception e) {
            }
            try {
                super.close();
            } catch (final Exception e) {
            }
            if (centr != null) {
                synchronized (centr.klici) {
                    centr.klici.remove(this);
                }
            }
        }
    }

    // ===========================================================================
    // ========================== MAIN =======================
    // ===============================
    public static void main(final String[] args) {
        // Standalone start: the port comes from the first argument or defaults to 5001, and the
        // other settings keep their defaults.
        final Atrybuty conf = new Atrybuty();
        if (args.length > 0) {
            conf.ustaw(PORT, args[0]);
        } else {
            conf.ustaw(PORT, "5001");
        }
        final SerwerLicznikow sl = new SerwerLicznikow();
        sl.setConfig(conf);
    }

    public static Atrybuty getForm() {
        // Describes the configuration form: port 0..65535 with default 50000; ping
        // 0..Integer.MAX_VALUE with default 300000, where 0 disables the checker; and timeout
        // 0..65535 with default 10000.
        final ConfigUtil form = new ConfigUtil();
        form.addIntParametr(PORT, 0, 65535, 50_000);
        form.addParametrLabel(PORT, "Port nas\u0142uchiwania");
        form.addIntParametr(PING, 0, Integer.MAX_VALUE, 300_000);
        form.addParametrInfo(PING, "Okres sprawdzania po\u0142aczenia z licznikiem");
        form.addIntParametr(TIMEOUT, 0, 65535, 10_000);
        form.addParametrInfo(TIMEOUT, "maksymalny czas odpowiedzi licznika");
        return form.getForm();
    }
}
