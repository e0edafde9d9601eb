/*
 * Lets users control and query server objects by SMS. Each received message is matched by the
 * sender's phone number to a row in a configurable user table, and is then turned into a Message
 * for that user's agent, sent through the server as the internal client kli. A "name=value" text
 * sets the object to a number or a string; a "name=?" text also records a pending request in reqs.
 * Replies of event type 4 are matched against the pending requests by agent and object name, and
 * the value is sent back through SMSSrv.wyslijSMS using the user's SMS login. The system object
 * must be a Serwer, Obiekty and Wyjscie, and incoming messages are ignored unless it is also a
 * KlientBazy.
 */
package pl.garnetra.baseobject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.KlientBazy;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.agent.Wyjscie;
import pl.garnetra.modemgsm.ModemGSM;
import pl.garnetra.modemgsm.SMS;
import pl.garnetra.modemgsm.SMSListener;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.Login;
import pl.garnetra.object.Message;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.serwer.Serwer;
import pl.garnetra.system.event.Event;

public class SMSSterSrv extends SZOBBaseObjectEventReceiver implements SMSListener{

    public static boolean isStaticReq() {
        return true;
    }

    private ModemGSM modem;
    private KlientBazy baza;
    private String q;
    /**
     * Each pending request holds, in order, the agent name, object name, sender phone, SMS login
     * and SMS password.
     */
    private final Vector<String[]> reqs = new Vector<String[]>(5);
    /**
     * sendMessage wraps each message in an Event of type 4, the type that eventReceived accepts,
     * with the sending server client as its source.
     */
    private final Klient kli = new Klient(){//klient serwera, ktoremu agent odsyla odpowiedzi
        public void sendMessage(Message m) {
            eventOccurred(new Event(((Serwer) system).klients.get(m.fromKli), (byte) 4, m));
        }
        public void sendObject(BaseObject o) {}
        public void receiveMessage(Message m) {}
        public void receiveObject(BaseObject o) {}
    };
    
    /**Metoda odpowiedzialna za wstepna konfiguracje obiektu
   @param conf Atrybuty Parametry obiektu
   @exception Exception  Blad konfiguracji obiektu
   */
    public void setConfig(Atrybuty conf) throws Exception {
        modem = ModemGSM.getInstance(conf.wartosc("port" , modem).toString(), 2000);
        modem.addSMSListener(this);
        String tabela = conf.wartosc("tabela", "uzytkownik").toString();
        String agentKol = conf.wartosc("agentKol", "agent").toString();
        String telKol = conf.wartosc("telKol", "telefon").toString();
        String nazwaKol = conf.wartosc("nazwaKol", "login").toString();
        String smsnazwaKol = conf.wartosc("smsnazwaKol", "smsnazwa").toString();
        String smshasloKol = conf.wartosc("smshasloKol", "smshaslo").toString();
        //ZAPYTANIE TYPU SELECT agentKol , nazwaKol , smsnazwaKol , smshasloKol FROM tabela WHERE telKol=?
        StringBuilder sb = new StringBuilder("SELECT ");
        // With all defaults this gives "SELECT agent , login , smsnazwa , smshaslo FROM uzytkownik
        // WHERE telefon=?"; column positions 1 to 4 are what sterowanie reads.
        sb.append(agentKol).append(" , ").append(nazwaKol).append(" , ").append(smsnazwaKol).append(" , ").append(smshasloKol);
        sb.append(" FROM ").append(tabela).append(" WHERE ");
        sb.append(telKol).append("=?");
        q = sb.toString();
        sb = null;
        if (system instanceof KlientBazy){
            baza = (KlientBazy) system;
        }
        else{
            baza = null;
        }
        // The client takes this object's name and the internal client type before being registered
        // with the server, which it needs to appear as a message sender.
        kli.name = name;
        kli.type = Login.KLIENT_INT;
        ((Serwer) system).dodajKlienta(kli);
    }
    /**Metoda odpowiedzialna za odswiezenie obiektu
   @exception  Exception  Blad sprzetowy lub operacji na danych obiektu
   */
    public void updateState() throws Exception {

    }
    /**Sterowanie obiektem
   @param obj
   @exception  Exception  Blad sterowania lub operacji na danych obiektu
   */
    public void setState(SZOBValue obj) throws Exception {

    }
    /**Zamkniecie obiektu
   */
    public void close() {
      // Stops receiving SMS and removes the client from the server before the superclass shuts
      // down.
      modem.removeSMSListener(this);
      ((Serwer) system).usunKlienta(kli);
      super.close();
    }

    /**Metoda odpowiedzialna za dostarczenie formularza konfiguracji obiektu
   @return Atrybuty formularz konfiguracji
   */
    public static Atrybuty getForm(){
        ConfigUtil form = new ConfigUtil();
        form.addParametr("port");
        return form.getForm();
    }

    public void cbmDelivered(ModemGSM.CBM cbm){

    }
    public void srDelivered(ModemGSM.SR sr){

    }

    public void ussdDelivered(ModemGSM.USSD ussd) {
        
    }

    public void smsDelivered(SMS sms) {
        // Without a database connection the sender cannot be looked up, so the SMS is dropped.
        if ( baza == null ){
            return;
        }
        sterowanie(sms);
    }

    private void sterowanie(SMS sms) {
        try{
            Connection conn = baza.getConn();
            PreparedStatement ps = conn.prepareStatement(q);
            try{
            ps.setString(1, sms.add);
            ResultSet rs = ps.executeQuery();
            if ( rs.next() ){
                //rekord poprawnie odnaleziony
                String agentN = rs.getString(1);//Agent ktory jest polaczony z uzytkownikiem
                // The login column is read but its value is not used.
                rs.getString(2);//Nazwa uzytkownika
                BaseObject obj = null;
                // Only exactly one '=' gives two parts: "temp=?" becomes ["temp","?"], "a=b=c"
                // gives three and "temp=" gives only ["temp"] because split drops the trailing
                // empty string, so both are ignored.
                String[] ster = sms.text.split("\\=");
                if ( ster.length != 2 ){
                    return;
                }
                if ( "?".equals( ster[1]) ){
                    obj = new SZOBObjReq( ster[0] , null );
                    ((SZOBObjReq) obj).nrob = ((Obiekty) system).getObjId(ster[0]);//numer obiektu agenta z obiektow serwera
                    String smsnazwa = rs.getString(3);
                    String smshaslo = rs.getString(4);
                    String[] req = new String[] { agentN , ster[0] , sms.add , smsnazwa , smshaslo };
                    reqs.addElement(req);
                    SZOBLogger.logln("SMSSterSrv: Rzadanie wartosci");
                }
                else{
                    try{//Probuje sie sparsowac liczbe
                        // "21.5" becomes a FloatValue; a value that cannot be parsed, such as
                        // "on", falls back to a StringObj.
                        float f = Float.parseFloat(ster[1]);
                        obj = new SZOBObj( ster[0] , null , new FloatValue(f) );
                        SZOBLogger.logln("SMSSterSrv: Sterowanie liczba");
                    }
                    catch(Exception E){//Jak to sie nie powiodlo to niech bedzie String
                        obj = new SZOBObj( ster[0] , null , new StringObj( ster[1] ) );
                        SZOBLogger.logln("SMSSterSrv: Sterowanie tekst");
                    }
                    ((SZOBObj) obj).nrob = ((Obiekty) system).getObjId(ster[0]);
                }
                // A query and a control command both go to the agent named in the user's row, with
                // kli as the sender so the reply comes back through kli.
                Message m = new Message(agentN, kli.nrkli, obj);
                m.uzy = kli;
                ((Wyjscie) system).sendMessage(m);//do agenta uzytkownika
            }
            }
            finally{
                ps.close();//zamyka rowniez ResultSet
            }
        }
        catch(Exception e){
          SZOBLogger.logln("SMSSterSrv:".concat(e.toString()) );
        }        
    }
    
    /**
     * Only the first element of the message is checked. The first pending request with the same
     * agent and object name is removed and answered, so a single reply answers at most one
     * request.
     */
    public void eventReceived(Event event){
        try{
        if ( event.type != 4 ){
            return;
        }
        Message M = (Message) event.object;
        if ( M.size() == 0 ){
            return;
        }
        if ( M.elementAt( 0 ) instanceof SZOBObj ){
            SZOBObj obj = (SZOBObj)M.elementAt(0);
            //szukam oczekujacego rzadania pasujacego do zdarzenia
            for ( int i = 0 ; i < reqs.size() ; i++ ){
                String[] req = reqs.elementAt(i);
                if (req[0].equals(event.source.name) && req[1].equals(obj.name) ){
                    //wyslac SMS
                    reqs.removeElementAt(i);
                    String tresc = obj.name.concat("=").concat( String.valueOf(obj.getValue()) );
                    // Sending through SMSSrv charges the user's SMS account from the stored login
                    // and fails if no SMSSrv has been configured.
                    SMSSrv.wyslijSMS(new SMS(req[2] , tresc), req[3], req[4]);
                    SZOBLogger.logln("SMSSterSrv,wysylam SMS:".concat(req[2]).concat(tresc) );
                    return;
                }
            }
        }
        }
        catch( Exception E ){
            SZOBLogger.logln("SMSSterSrv.eventRece:".concat(E.toString()) );
        }
    }

}
