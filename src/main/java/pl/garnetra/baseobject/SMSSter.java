package pl.garnetra.baseobject;

import java.util.Vector;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;
import pl.garnetra.modemgsm.ModemGSM;
import pl.garnetra.modemgsm.SMS;
import pl.garnetra.modemgsm.SMSListener;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.serwer.Klient;

/** SMSSter - obiekt sterowany wiadomoscia SMS. Pozwala na sterowanie i rzadanie wartosci z autoryzowanych numerow.
Korzysta z modemu na jednym porcie COM.

Rzadanie wartosci:
nazwa=?
Wysterowanie:
nazwa=wartosc
liczba
tekst
*/
public class SMSSter extends SZOBBaseObject implements SMSListener{
    
    public static boolean isStaticReq() { return true; }

    private ModemGSM modem;
    private Vector<String> numery = new Vector<String>(2);
    
    /**Metoda odpowiedzialna za wstepna konfiguracje obiektu
   @param conf Atrybuty Parametry obiektu
   @exception Exception  Blad konfiguracji obiektu
   */
    public void setConfig(Atrybuty conf) throws Exception {
        String port = conf.wartosc("port" , "COM1").toString();
        Object o = conf.wartosc("numery");
        if ( o != null ){
            String[] nums = o.toString().split("[\\,\\;]");
            for ( int i = 0 ; i < nums.length ; i++ ){
                String tmp = nums[i].trim();
                if (tmp.length() > 0 ){
                    numery.addElement(tmp);
                }
            }    
        }
        modem = ModemGSM.getInstance(port , 2000);
        modem.addSMSListener(this);
    }
    /**Metoda odpowiedzialna za odswiezenie obiektu
   @exception  Exception  Blad sprzetowy lub operacji na danych obiektu
   */
    public void updateState() throws Exception {
        setValue( modem.getManufacturer() );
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
      modem.removeSMSListener(this);
      numery.removeAllElements();
    }
    
    /**Metoda odpowiedzialna za dostarczenie formularza konfiguracji obiektu
   @return Atrybuty formularz konfiguracji
   */
    public static Atrybuty getForm(){
        ConfigUtil form = new ConfigUtil();
        form.addParametr("port");
        form.addParametr("numery");
        form.addParametrInfo("port", "nazwa portu na ktorym jest modem");
        form.addParametrLabel("numery", "Numery tel.");
        form.addParametrInfo("numery", "Numer telefonow uprawnionych do sterowania odzczielone przecinkiem lub srednikiem. Lub gwiazdka dla wszystkich");
        return form.getForm();
    }
    
    public void cbmDelivered(ModemGSM.CBM cbm){
        
    }
    public void srDelivered(ModemGSM.SR sr){
        
    }
    public void ussdDelivered(ModemGSM.USSD ussd){
        
    }

    public void smsDelivered(SMS sms) {
        try{;
        for ( int i = 0 ; i < numery.size() ; i++  ){
            String num = numery.elementAt(i);
            if ( num.equals(sms.add) || "*".equals(num) ){
                //Wiadomosc nadeszla z autoryzowanego numeru
            }
            else{
                continue;
            }
            setValue("numer" , sms.add);
            setValue(sms.text);
            setValue("czas" , sms.timestamp);
            String[] ster = sms.text.split("\\=");
            if ( ster.length != 2 ){
                break;
            }
            if ( "?".equals( ster[1]) ){
                SZOBObj obj = new SZOBObj(ster[0] , null); 
                obj.nrob = agent.getObjId(ster[0]);
                agent.get(obj , false , Klient.getSystemKlient() );
                String tresc = obj.name.concat("=").concat( String.valueOf(obj.getValue()) );
                SZOBLogger.logln("SMSSter: Wysylam SMS:".concat(tresc));
                modem.SMS(sms.add, tresc);
                return;                
            }
            BaseObject valObj = null;
            try{//Probuje sie sparsowac liczbe
                float f = Float.parseFloat(ster[1]);
                valObj = new FloatValue(f);
                SZOBLogger.logln("SMSSter: Sterowanie liczba");
            }
            catch(Exception E){//Jak to sie nie powiodlo to niech bedzie String
                valObj = new StringObj(ster[1]);
                SZOBLogger.logln("SMSSter: Sterowanie tekst");
            }
            if (valObj != null ){
                SZOBObj ust = new SZOBObj(ster[0] , null , valObj);
                ust.nrob = agent.getObjId(ster[0]);
                agent.setValue( ust , Klient.getSystemKlient() );
                SZOBLogger.logln("SMSSter: Wysterowałem ".concat( ster[0] ).concat("=").concat( ster[1] ));
            }
            break;
        }
        }
        catch(Exception e){
          SZOBLogger.logln("SMSSter: ".concat(e.toString()) );
        }
    }  
    
    public static void main( String[] argv ){
        String s = "123;456,789 123, 456; 789";
        String[] nums = s.split("[\\,\\;]");
        for ( int i = 0 ; i < nums.length ; i++ ){
            String tmp = nums[i].trim();
            System.out.println(tmp);
        } 
    }
}
