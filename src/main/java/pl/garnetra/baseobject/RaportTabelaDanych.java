/*
 * Generates the "TabelaDanych" report through the first Raporty receiver and e-mails the resulting
 * file through the first Email receiver, following the same path as the daily report. setConfig
 * first rewrites the "Od" value into epoch milliseconds, then caches the mail settings and the
 * non-blank ox0, ox1, … entries. updateState reads wzorzec from conf on each run, takes it out of
 * conf while the report is generated and then restores it. A result that is not a file is rejected
 * before any mail is sent. getForm lists the accepted fields, including "Od".
 */
package pl.garnetra.baseobject;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.BaseObjectV;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.Param;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.Email;
import pl.garnetra.system.modul.Raporty;

/**
 * Raport o Tabeli danych
 *
 * @see Raporty
 */
public class RaportTabelaDanych extends SZOBBaseObject {

    /**
     * Filled by setConfig and read on every updateState run; wzorzec has no field here because it
     * is read from conf each time.
     */
    private String mail;
    private String tresc;
    private String temat;
    private String prefix;
    private Atrybuty conf;
    private BaseObjectV ox;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        // Rules for Od: empty gives today's midnight, date-time text gives that instant, 0 gives
        // today's midnight, and a negative number such as -3 gives now minus 3 days at the current
        // time of day. A positive or unparsable value leaves wartOd null.
        String od=conf.wartTekst("Od");
        String wartOd=null;
        if(od==null) {
            Calendar c=Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            wartOd=String.valueOf(c.getTimeInMillis());
        } else {
            Date dataOd=null;
            try {
                // Parsing uses the JVM default locale and style, so the accepted date text depends
                // on where the program runs.
                DateFormat df=DateFormat.getDateTimeInstance();
                dataOd=df.parse(od);
                wartOd=String.valueOf(dataOd.getTime());
            } catch(Exception e) {}
            if(dataOd==null) {
                int wstecz=0;
                try {
                    wstecz=Integer.parseInt(od);
                    Calendar c=Calendar.getInstance();
                    if(wstecz<0) {
                        c.add(Calendar.DATE, wstecz);
                        wartOd=String.valueOf(c.getTimeInMillis());
                    } else if(wstecz==0) {
                        c.set(Calendar.HOUR_OF_DAY, 0);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        wartOd=String.valueOf(c.getTimeInMillis());
                    }
                } catch(Exception e) {}
            }
        }
        // Od in conf now holds milliseconds as text (or null), which is what cfg carries to the
        // report.
        conf.ustaw("Od", wartOd);

        String prefixS="prefix";
        this.conf=conf;
        Object o=conf.wartosc("mail");
        if(o!=null) mail=o.toString();
        tresc=String.valueOf(conf.wartosc("tresc"));
        temat=String.valueOf(conf.wartosc("temat"));
        o=conf.wartosc(prefixS); if(o!=null) prefix=o.toString();
        ox=new BaseObjectV();
        int n=0;
        String oxStr="ox";
        String nazwa=oxStr+n;
        String war=null;
        // Stops at the first missing index; non-blank entries are removed from conf so cfg does
        // not repeat them.
        while(conf.wartosc(nazwa)!=null) {
            war=conf.wartosc(nazwa).toString();
            if(war!=null && war.trim().length()>0) {
                ox.addElement(new StringObj(war));
                conf.usun(nazwa);
            }
            n++;
            nazwa=oxStr+n;
        }
    }

    @Override
    public void updateState() throws Exception {
        if(system instanceof EventDistributor) {
            EventDistributor ed=(EventDistributor)system;
            List<EventReceiver> er=ed.getReceiver(Raporty.class);
            if(!er.isEmpty()) {
                Raporty rapMod=(Raporty) er.get(0);
                SZOBObj szobObj=new SZOBObj();
                if(ox.size()>0) szobObj.setValue("ox",ox);
                String s="wzorzec";
                // Read fresh each run, so a restored value is seen again on the next call.
                Object w=conf.wartosc(s);
                // A String wzorzec is passed separately and removed from conf before conf is
                // wrapped as cfg, then put back once the report is generated.
                if(w instanceof String) {
                    szobObj.setValue(s,new StringObj(w));
                    conf.usun(s);
                }
                szobObj.setValue("cfg",new Param(conf));
                szobObj.setValue("r",new StringObj("TabelaDanych"));
                BaseObject raport;
                try {
                    // The finally block restores wzorzec even when generation throws, keeping conf
                    // intact for later runs.
                    raport=rapMod.generujRaport(szobObj, Uzytkownik.getSystemInstance());
                } finally {
                    if(w instanceof String) conf.ustaw(s, (String)w);
                }
                if(mail!=null) {
                    er=ed.getReceiver(Email.class);
                    if(!er.isEmpty()) {
                        String temat=this.temat;
                        String prefix=this.prefix;
                        // Same subject rules as the daily report: %2$ gets now and one month back,
                        // %1$ gets only now.
                        if(temat.contains("%2$")) {
                            Calendar c=Calendar.getInstance();
                            c.add(Calendar.MONTH,-1);
                            temat=String.format(temat, Calendar.getInstance(), c);
                        } else if(temat.contains("%1$")) {
                            temat=String.format(temat, Calendar.getInstance());
                        }
                        if(prefix==null || prefix.length()<1) {
                            prefix=temat;
                        }else if(prefix.contains("%1$")) {
                            prefix=String.format(prefix, Calendar.getInstance());
                        }
                        // Slash and whitespace are replaced here, and backslash in bezOgonkow, so
                        // the prefix cannot introduce directory levels into the temp path.
                        prefix=prefix.replaceAll("\\s|/|\\.|:", "_");
                        prefix=bezOgonkow(prefix);
                        StringBuilder sb=new StringBuilder(15);
                        File plik=null;
                        Email emailMod=(Email)er.get(0);
                        FileObj fileObj=null;
                        if(raport instanceof FileObj) {
                            fileObj=(FileObj)raport;
                            sb.append(FileObj.tempDir.getAbsolutePath());
                            sb.append("/");
                            sb.append(prefix);
                            // Appends the generated file's extension from its last dot; a name
                            // without a dot throws StringIndexOutOfBoundsException.
                            sb.append(fileObj.name.substring(fileObj.name.lastIndexOf(".")));
                            plik=new File(sb.toString());
                            // Removes a same-named file left from an earlier run before renaming.
                            plik.delete();
                            fileObj.file.renameTo(plik);
                        } else throw new ExecutionException("Raport nie jest plikiem");
                        boolean ok=emailMod.wyslijEmail(mail, tresc, temat, new File[]{plik}, getSource());
                        // The temp file is removed whether or not sending succeeded; a failure
                        // rethrows the Email module's last exception.
                        if(plik!=null) plik.delete();
                        if(ok) {
                            setValue("Wysłano plik "+plik.getName());
                            return;
                        } else throw emailMod.getLastExc();
                    } else throw new ExecutionException("Wymagany jest moduł Email");
                } else throw new ExecutionException("Brak adresu do wysyłki");
            } else throw new ExecutionException("Wymagany jest moduł Raporty");
        } else throw new ExecutionException("Nie mogę wygenerować raportu. Zły system");
    }

    /**
     * Like the daily report's version, but it also turns double quotes into single quotes.
     */
    private String bezOgonkow(String s) {
        char[] chars=s.toCharArray(); // Ą Ę Ć Ł Ń Ó Ś Ż Ź  ą ę ć ł ń ó ś ż ź
        for(int i=0; i<chars.length; i++) {
            switch(chars[i]) {
                case '\u0104': chars[i]='A';break;
                case '\u0118': chars[i]='E';break;
                case '\u0106': chars[i]='C';break;
                case '\u0141': chars[i]='L';break;
                case '\u0143': chars[i]='N';break;
                case '\u00D3': chars[i]='O';break;
                case '\u015A': chars[i]='S';break;
                case '\u0179': chars[i]='Z';break;
                case '\u017B': chars[i]='Z';break;

                case '\u0105': chars[i]='a';break;
                case '\u0119': chars[i]='e';break;
                case '\u0107': chars[i]='c';break;
                case '\u0142': chars[i]='l';break;
                case '\u0144': chars[i]='n';break;
                case '\u00F3': chars[i]='o';break;
                case '\u015B': chars[i]='s';break;
                case '\u017A': chars[i]='z';break;
                case '\u017C': chars[i]='z';break;

                case '\"': chars[i]='\'';break;
                case ' ':
                case ',':
                case '.':
                case ':': chars[i]='_';break;
                case '\\': chars[i]='-';break;
            }
        }
        return String.valueOf(chars);
    }

    @Override
    public void close() {
    }

    public static Atrybuty getForm() {
        ConfigUtil cf=new ConfigUtil();

        cf.addParametr("mail");
        cf.addParametr("temat");
        cf.addParametr("prefix"); cf.addParametrLabel("prefix", "Prefiks nazwy pliku");
        cf.addParametrInfo("prefix", "Prefiks nazwy pliku");
        cf.addParametrInfo("temat", "temat wiadomosci email");
        cf.addParametr("tresc");
        String odStr="Od";
        // The info text matches setConfig: empty means from midnight, a negative number means that
        // many days back.
        cf.addParametr(odStr); cf.addParametrInfo(odStr, "puste-od rana, <0 - ilosc dni wstecz");
        cf.addParametr("wzorzec"); cf.addParametrLabel("wzorzec", "Wzorzec nazwy");
            cf.addParametrInfo("wzorzec", "Wyrażenie regularne stosowane do wybierania obiektów. Zobacz: http://pl.wikipedia.org/wiki/Wyrażenie_regularne");
        // A separator without a title splits the mail settings from the ox slots.
        cf.addSeparator(null);
        cf.addParametr("ox0");
        cf.addParametr("ox1");
        cf.addParametr("ox2");
        cf.addParametr("ox3");
        cf.addParametr("ox4");
        cf.addParametr("ox5");
        cf.addParametr("ox6");
        cf.addBoolParametr("wykres",true);
        return cf.getForm();
    }
}
