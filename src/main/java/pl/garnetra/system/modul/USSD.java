/*
 * Sends text messages to phone numbers through a SOAP push service over HTTPS and reports the
 * outcome in the module's stan. A send goes wyslij, then polaczenie to prepare the shared SSL
 * context once, then getServiceTicket to log in if no ticket is held, then sendMessage; pytanie
 * posts every request and parses the reply. The ticket and the counters ilosc and iloscW are
 * shared per instance, and wyslij is synchronized so sends do not interleave. Events drive the
 * module: type 28 resets the daily counter, and type 30 sends an SMS object and records its
 * status.
 */
package pl.garnetra.system.modul;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.zensalia.lib.Uzytkowe;
import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.Params;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.ModulSMS;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.Modul;
import pl.garnetra.system.event.SMS;

public class USSD extends Modul implements ModulSMS {

    /**
     * Namespace for every request element, always bound to the prefix in SER.
     */
    private static final String XMLNS_URL = "http://service.push.ussd.vsoft.pl/";
    private static final String SER = "ser";
    /**
     * Configuration keys shared by getForm and setConfig; both must use the same names.
     */
    private static final String USLUGA = "usluga";
    private static final String KONTO = "konto";
    private static final String LOGIN = "login";
    private static final String HASLO = "haslo";
    private static final String LIMIT = "limit";
    private static final String SCENARIUSZ = "scenariusz";

    /**
     * Defaults used until setConfig replaces them from the configuration.
     */
    private String usluga = "https://203.0.113.10/PushService/";
    private String konto = "demo";
    private String login = "demo";
    private String haslo = "PASSWORD_PLACEHOLDER";
    private int limit = 0;
    private String scenariusz = "3";

    /**
     * Session ticket from getServiceTicket. It is null until the first send, then reused across
     * sends and replaced only after the service reports an invalid ticket.
     */
    private String ticket;
    /**
     * ilosc counts messages since the last type 28 event and is compared against limit; iloscW
     * counts all messages since the instance was created.
     */
    private int ilosc = 0;
    private int iloscW = 0;
    /**
     * Static, so every instance shares them. polaczenie creates them once, and pytanie applies
     * them only when hv is non-null.
     */
    private static SSLContext ssl;
    private static HostnameVerifier hv;
    /**
     * Cached URL object, rebuilt by pytanie only when the service string changes.
     */
    private URL uslugaURL;

    /**
     * Never throws: success stores recipient, text and PSI plus both counters in stan and returns
     * true, while any failure stores the message under "błąd" and returns false.
     */
    public synchronized boolean wyslij(String odbiorca, String tresc)
    {
        try
        {
            polaczenie();
            if (ticket == null)
            {
                getServiceTicket();
            }
            String psi;
            try
            {
                psi = sendMessage(odbiorca, tresc);
            }
            catch (USSDError err)
            {
                // Only an invalid ticket is retried; every other code goes to the outer catch.
                if (err.errorCode != USSDError.NIEPRAWIDLOWY_BILET)
                {
                    throw err;
                }
                SZOBLogger.logln("[*] Nieważny bilet");
                // sendMessage counted the rejected attempt before sending, so both counters are
                // rolled back and the retry counts once. For example, ilosc 5 becomes 6 on the
                // failed call, 5 here, and 6 again after the retry.
                ilosc--;
                iloscW--;
                getServiceTicket();
                // A second failure is not caught here and ends in the outer catch.
                psi = sendMessage(odbiorca, tresc);
            }

            Params p = new Params();
            p.set("odbiorca", new StringObj(odbiorca));
            p.set("tresc", new StringObj(tresc));
            p.set("PSI", new StringObj(psi));
            // Cleared first so keys from an earlier success or error do not remain beside the new
            // ones.
            stan.clear();
            stan.set("wysłano", p);
            stan.set("dzis", new StringObj(Integer.valueOf(ilosc)));
            stan.set("razem", new StringObj(Integer.valueOf(iloscW)));
            SZOBLogger.logln("[.] USSD: " + p);
            return true;
        }
        catch (Exception ex)
        {
            stan.clear();
            // For a USSDError this is its description or "Błąd USSD: " with the code.
            stan.set("błąd", new StringObj(ex.getMessage()));
            SZOBLogger.logln("[!] USSD: " + ex);
            ex.printStackTrace();

            return false;
        }
    }

    private void polaczenie() throws Exception
    {
        try
        {
            // Runs only while the static context is unset, so the first call from any instance
            // builds it.
            if (ssl == null)
            {
                ssl = SSLContext.getInstance("SSL");

                // Create a trust manager that does not validate certificate chains
                TrustManager[] trustAllCerts = new TrustManager[]
                {
                    new X509TrustManager()
                    {

                        public X509Certificate[] getAcceptedIssuers()
                        {
                            return null;
                        }

                        public void checkClientTrusted(X509Certificate[] certs, String authType)
                        {
                        }

                        public void checkServerTrusted(X509Certificate[] certs, String authType)
                        {
                        }
                    }
                };
                // Initialise the context with the all-trusting trust manager
                ssl.init(null, trustAllCerts, new SecureRandom());
                // Create all-trusting host name verifier
                HostnameVerifier allHostsValid = new HostnameVerifier()
                {

                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                };
                // Keep the all-trusting host verifier for this module's connections only
                hv = allHostsValid;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Logs in with konto, login and haslo as arg0 to arg2 and stores the returned text as ticket.
     * The reply's first body child must be getServiceTicketResponse, and its first child holds the
     * ticket.
     */
    private String getServiceTicket() throws Exception
    {
        SOAPMessage req = MessageFactory.newInstance().createMessage();
        QName n = new QName(XMLNS_URL, "getServiceTicket", SER);
        QName arg0 = new QName(XMLNS_URL, "arg0", SER);
        QName arg1 = new QName(XMLNS_URL, "arg1", SER);
        QName arg2 = new QName(XMLNS_URL, "arg2", SER);

        SOAPBodyElement getST = (SOAPBodyElement) req.getSOAPBody().addBodyElement(n);
        getST.addNamespaceDeclaration(SER, XMLNS_URL);
        getST.addChildElement(arg0).setTextContent(konto);
        getST.addChildElement(arg1).setTextContent(login);
        getST.addChildElement(arg2).setTextContent(haslo);

        SZOBLogger.logln("[.][SMS] B*:" + req);
        SOAPMessage res=pytanie(req, usluga);

        // sprawdzanie odpowiedzi
        SOAPFault fault = res.getSOAPBody().getFault();
        if (fault != null)
        {
            // A SOAP fault becomes a SOAPException with the fault text and ends the send.
            throw new SOAPException(fault.getFaultString());
        }
        Node odp = res.getSOAPBody().getFirstChild();
        if (!"getServiceTicketResponse".equals(odp.getLocalName()))
        {
            throw new SOAPException("Nieprawidłowa odpowiedź: " + odp.getNodeName());
        }
        try
        {
            this.ticket = odp.getFirstChild().getTextContent();
            // The literal text "null" is treated like a missing ticket.
            if (this.ticket == null || "null".equals(this.ticket))
            {
                throw new SOAPException("Logowanie nie powiodło się. Nieprawidlowe dane");
            }
        }
        catch (Exception E)
        {
            // Every failure inside the try, including the one just above, is replaced by this one
            // general message.
            throw new SOAPException("Logowanie nie powiodło się");
        }
        // The ticket itself is not written to the log.
        SZOBLogger.logln("[.][SMS] B: ***");

        return ticket;
    }

    private boolean checkServiceTicket() throws SOAPException
    {
        SOAPMessage req = MessageFactory.newInstance().createMessage();
        QName n = new QName(XMLNS_URL, "checkServiceTicket", SER);

        SOAPBodyElement getST = (SOAPBodyElement) req.getSOAPBody().addBodyElement(n);
        getST.addChildElement("arg0").setValue(ticket);

        SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();
        SOAPMessage res = conn.call(req, usluga);

        // sprawdzanie odpowiedzi
        SOAPFault fault = res.getSOAPBody().getFault();
        if (fault != null)
        {
            throw new SOAPException(fault.getFaultString());
        }
        Node odp = res.getSOAPBody().getFirstChild();
        if ("checkServiceTicketResponse".equals(odp.getNodeName()))
        {
            throw new SOAPException("Nieprawidłowa odpowiedź: " + odp.getNodeName());
        }
        String s = odp.getFirstChild().getNodeValue();
        return "true".equalsIgnoreCase(s);
    }

    private String sendMessage(String tel, String tekst) throws SOAPException, IOException
    {
        // A limit of 0 means no limit. With limit 100, the call where ilosc is already 100 is
        // refused before anything is counted.
        if (limit > 0 && ilosc >= limit)
        {
            throw new SOAPException("Przekroczony limit wiadomości");
        }
        // Counted before the request goes out, so sends that fail later still count, except an
        // invalid ticket, which wyslij rolls back.
        ilosc++;
        iloscW++;
        if (tel != null && tel.length() > 0 && tel.charAt(0) == '+')
        {
            // A leading plus becomes "00", so "+48123456789" is sent as "0048123456789"; other
            // numbers pass unchanged.
            tel = "00" + tel.substring(1);
        }
        SOAPMessage req = MessageFactory.newInstance().createMessage();
        QName n = new QName(XMLNS_URL, "sendMessage", SER);

        SOAPBodyElement getST = (SOAPBodyElement) req.getSOAPBody().addBodyElement(n);
        getST.addChildElement(getST.createQName("arg0", SER)).setTextContent(ticket);
        getST.addChildElement(getST.createQName("arg1", SER)).setTextContent(tel);
        getST.addChildElement(getST.createQName("arg2", SER)).setTextContent(Uzytkowe.bezOgonkow(tekst));
        // arg3 and arg5 are fixed values; arg4 is the configured scenario.
        getST.addChildElement(getST.createQName("arg3", SER)).setTextContent("http://203.0.113.20:12580");
        getST.addChildElement(getST.createQName("arg4", SER)).setTextContent(scenariusz);
        getST.addChildElement(getST.createQName("arg5", SER)).setTextContent("NOTIFICATION_WITH_AUTOMATIC_CLOSE");

        SZOBLogger.logln("[.][SMS] M*:" + req);
        SOAPMessage res = pytanie(req, usluga);

        SZOBLogger.logln("[.][SMS] M:" + res.getSOAPBody().getNodeName());
        String psi;
        // sprawdzanie odpowiedzi
        SOAPFault fault = res.getSOAPBody().getFault();
        if (fault != null)
        {
            throw new SOAPException(fault.getFaultCode() + ": " + fault.getFaultString());
        }
        Node odp = res.getSOAPBody().getFirstChild();
        if (odp != null && "sendMessageResponse".equals(odp.getLocalName()))
        {
            // Result fields are read in document order from the first child of the response
            // element. A non-zero errorCode before psi throws USSDError, and a psi found first is
            // returned at once. A non-numeric code makes parseInt throw NumberFormatException.
            NodeList childNodes = odp.getFirstChild().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++)
            {
                if ("errorCode".equals(childNodes.item(i).getLocalName()))
                {
                    if (!"0".equals(childNodes.item(i).getTextContent()))
                    {
                        throw new USSDError(Integer.parseInt(childNodes.item(i).getTextContent()));
                    }
                }
                else if ("psi".equals(childNodes.item(i).getLocalName()))
                {
                    psi = childNodes.item(i).getTextContent();
                    return psi;
                }
            }
            // The response had the right element but no psi child.
            throw new SOAPException("Brak PSI w odpowiedzi");
        }
        // odp can be null when the body is empty, hence the guarded name.
        throw new SOAPException("Nieprawidłowa odpowiedź: " + (odp == null ? null : odp.getLocalName()));

    }

    /**
     * Posts one SOAP message and returns the parsed reply. The URL must be https, since the
     * connection is cast to HttpsURLConnection. Only reads are bounded, at 17 seconds; the reply
     * is built with the request's MIME headers and the connection is disconnected in the finally
     * block.
     */
    private SOAPMessage pytanie(SOAPMessage pyt, String usluga) throws SOAPException, IOException
    {
        HttpsURLConnection conn = null;

        try
        {
            // Rebuilds the URL only when the passed string differs from the cached one.
            if (uslugaURL == null || !usluga.equals(uslugaURL.toString()))
            {
                uslugaURL = new URL(usluga);
            }
            conn = (HttpsURLConnection) uslugaURL.openConnection();
            if (hv != null)
            {
                conn.setSSLSocketFactory(ssl.getSocketFactory());
                conn.setHostnameVerifier(hv);
            }
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setReadTimeout(17000);
            conn.connect();
            // send request
            OutputStream os = conn.getOutputStream();

            pyt.writeTo(os);
            // read response
            BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
            SOAPMessage odp = MessageFactory.newInstance().createMessage(pyt.getMimeHeaders(), is);

            return odp;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Manual run: the first argument overrides the service URL, and the second, if given, the
     * recipient.
     */
    public static void main(String[] args)
    {
        USSD sms = new USSD();
        if (args.length > 0) sms.usluga = args[0];

        sms.wyslij(args.length > 1 ? args[1] : "+48123456789", "TEST");
    }

    /**
     * Describes the editable settings and their defaults: limit ranges from 0 to Integer.MAX_VALUE
     * and defaults to 0, and scenariusz ranges from 0 to 4 and defaults to 3.
     */
    public static Atrybuty getForm()
    {
        ConfigUtil form = new ConfigUtil();
        form.addParametr(USLUGA, "https://203.0.113.10/PushService");
        form.addParametr(KONTO, "demo");
        form.addParametr(LOGIN, "demo");
        form.addParametr(HASLO, "PASSWORD_PLACEHOLDER");
        form.addSeparator("Inne");
        form.addIntParametr(LIMIT, 0, Integer.MAX_VALUE, 0);
        form.addParametrInfo(LIMIT, "Limit dzienny wysłanych wiadomośći. 0 - brak limitu");
        form.addIntParametr(SCENARIUSZ, 0, 4, 3);
        form.addParametrInfo(SCENARIUSZ, "Tzw. scenariusz wysyłanych wiadomości. Wiadomość USSD: 1 lub 2, SMS: 3 lub 4");
        return form.getForm();
    }

    /**
     * The held ticket is kept when the account data changes, so it is replaced only after the
     * service rejects it.
     */
    @Override
    public void setConfig(Atrybuty conf)
    {
        super.setConfig(conf);
        this.usluga = String.valueOf(conf.wartosc(USLUGA, usluga));
        this.konto = String.valueOf(conf.wartosc(KONTO, konto));
        this.login = String.valueOf(conf.wartosc(LOGIN, login));
        this.haslo = String.valueOf(conf.wartosc(HASLO, haslo));
        // Cast, not String.valueOf, so a non-String scenariusz value throws ClassCastException
        // here.
        scenariusz = (String) conf.wartosc(SCENARIUSZ, scenariusz);
        limit = ConfigUtil.getIntConfParam(conf, LIMIT, limit);
    }

    @Override
    public void eventReceived(Event ev) {
        super.eventReceived(ev);
        switch (ev.type) {
            // Reset under the instance lock so it cannot interleave with a send running in wyslij.
            case 28:
                // zerowanie dziennego licznika wiadomości
                synchronized (this) {
                    ilosc = 0;
                }
                break;
            case 30:
                SMS sms = (SMS) ev;
                try {
                    // Only a status 0 SMS is claimed, and setting it to 1 under the event's lock
                    // stops a second handler from sending it as well; an SMS already claimed
                    // returns without notifyAll.
                    synchronized (ev) {
                        if (sms.status != 0) {
                            return;
                        }
                        sms.status = 1;//wysyłana
                    }

                    // Status ends at 3 on success or 4 on failure; a thrown exception also gives
                    // 4, and blad keeps the exception.
                    if (wyslijSMS(sms.add, sms.text)) {
                        synchronized (sms) {
                            sms.status = 3;//pomyślnie wysłana
                        }
                    } else {
                        synchronized (sms) {
                            sms.status = 4;//błędnie wysłana
                        }
                    }
                } catch (Exception E) {
                    synchronized (sms) {
                        sms.status = 4;
                        sms.blad = E;
                    }
                }
                synchronized (ev) {
                    // Wakes threads waiting on the event for its final status; sms and ev are the
                    // same object, so every lock here is one monitor.
                    ev.notifyAll();
                }
                break;
        }
    }

    /**
     Metoda wysyłająca SMS, zwraca true jeśli udało się wysłać SMS
     */
    @Override
    public boolean wyslijSMS(String odbiorca, String tersc) {
        return wyslij(odbiorca, tersc);
    }
}
