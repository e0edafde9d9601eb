/*
 * Sends an SMS through ModemGSM on the configured port when an event of type 2 arrives, or of type
 * 11 when onevent is "1". setConfig reads the number, port, onevent and disconnect settings.
 * eventReceived dispatches to sendAlarm, which may disconnect the modem link first, builds the
 * text, sends it and releases the modem. updateState and setState do nothing. main drives a serial
 * port directly with AT commands to send one fixed message, apart from the rest of the class.
 */
package pl.garnetra.baseobject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

import pl.garnetra.Atrybuty;
import pl.garnetra.SZOBLogger;
import pl.garnetra.modemgsm.ModemGSM;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.system.event.Event;

/**
 * Wysyła SMS z opisem otrzymanego zdarzenia na zadany numer telefonu
 */
public class SMSAlarm extends SZOBBaseObjectEventReceiver {

    private String disconnect;
    private String number;
    private String port;
    private boolean onEvent=false;

    public static void main(String args[]) {
        // Argument 0 is the port name and argument 1 the number; built-in defaults are used
        // otherwise.
        String to=args.length > 1 ? args[1] : "+48123456789";
        String msg="to jes sms";
        if (to==null) {
            System.out.println("podaj numer");
            return;
        }
        if (msg ==null) {
            System.out.println("podaj tekst");
            return;
        }
        InputStream is;
        OutputStream wy;
        try{
            CommPortIdentifier com = CommPortIdentifier.getPortIdentifier(args.length > 0 ? args[0] : "COM5");
            System.out.println("Otwieram port.");
            CommPort port = com.open("SendSMS", 5000);
            wy=port.getOutputStream();
            new BufferedReader(new InputStreamReader(System.in));
            is=port.getInputStream();
            BufferedReader we = new BufferedReader(new InputStreamReader(is));
            // Each command ends with carriage return 0x0D: ATE0 turns echo off, ATV0 selects
            // numeric result codes and AT+CMGF=1 selects SMS text mode.
            wy.write("ATE0".getBytes());
            wy.write(0x0D);
            wy.flush();
            wy.write("ATV0".getBytes());
            wy.write(0x0D);
            wy.flush();
            wy.write("AT+CMGF=1".getBytes());
            wy.write(0x0D);
            wy.flush();
            // Drains and prints pending modem replies, pausing 200 ms between lines.
            while (is.available()>0){
                System.out.println(we.readLine());
                Thread.currentThread();
                Thread.sleep(200);
            }
            // Type 145 marks the number as international format.
            wy.write(new String("AT+CMGS=\""+to+"\",145").getBytes());
            wy.write(0x0D);
            wy.flush();
            byte odp[]=new byte[4];
            is.read(odp);
            // The modem answers with CR LF and then the '>' prompt, so '>' is expected at index 2
            // of the four bytes read.
            if(odp[2]!='>') System.out.println("BLAD");
            wy.write(msg.getBytes());
            // Ctrl-Z (0x1A) ends the message text and makes the modem send it.
            wy.write(0x1A);
            wy.flush();
            System.out.println(we.readLine());
        } catch(Exception E){
            SZOBLogger.logln("SMSAlarm:"+E.toString());
        }
    }

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        number=conf.wartosc("number", number).toString();
        port=conf.wartosc("port", port).toString();
        // Enabled only by a value equal to the string "1".
        onEvent="1".equals(conf.wartosc("onevent"));
        Object disc=conf.wartosc("disconnect", disconnect);
        disconnect=disc==null ? null : disc.toString();
    }

    @Override
    public void updateState() throws Exception {
    }

    @Override
    public void setState(SZOBValue obj) throws Exception {
    }

    private void sendAlarm(Event alarm) {
        try {
            // With disconnect "1" the agent's modem link is dropped and the code waits 5 s; any
            // error there is ignored.
            if(disconnect!=null && "1".equals(disconnect)) {
                try {
                    agent.lacznik.rozlaczModem();
                    Thread.sleep(5000);
                } catch(Exception e) {}
            }
            StringBuilder msg=new StringBuilder();
            // A timestamp is added only for positive times, giving e.g. "<short date time>.source:
            // text".
            if(alarm.time>0) {
                Date data=new Date(alarm.time);
                msg.append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(data)).append(".");
            }
            msg.append(alarm.source);
            msg.append(": ").append(alarm.text);
            // A missing number is thrown into the catch below and only logged.
            if(number==null) throw new Exception("Nie podano numeru telefonu");
            ModemGSM.getInstance(port,2000).SMS(number, msg.toString());
        } catch (Exception E){
            SZOBLogger.logln("SMSAlarm: "+E.toString());
        }
        // The modem is released in a separate try so it is freed even after a failed send.
        try {
            ModemGSM.getInstance(port,2000).zwolnij();
        } catch(Exception ex){
            SZOBLogger.logln("SMSAlarm.zwalnianie: "+ex.toString());
        }
    }
    @Override
    public void close() {
        super.close();
        try {ModemGSM.getInstance(port,2000).zwolnij();} catch (Exception e){
        }
    }

    @Override
    public void eventReceived(Event event) {
        // Type 2 events always trigger an SMS; type 11 events do so only when onevent was set.
        if(event.type==2) sendAlarm(event);
        else if(onEvent && event.type==11) sendAlarm(event);
    }
}
