/*
 * Builds a report through the first receiver registered for Raporty on the event system and
 * e-mails the resulting file through the first registered Email receiver. setConfig must run
 * before updateState: it caches the address, subject (temat), body (tresc), file-name prefix,
 * wzorzec and the non-blank ox0, ox1, … entries. updateState packs ox, wzorzec, the remaining conf
 * and the report name into an SZOBObj and asks Raporty for the report. It then formats the subject
 * and prefix with the current date, renames the generated file in FileObj.tempDir after the
 * prefix, sends it and deletes it. getForm lists the configuration fields this object accepts.
 */
package pl.garnetra.baseobject;

import java.io.File;
import java.util.Calendar;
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
 * Raport dzienny
 *
 * @see Raporty
 */
public class RaportDzienny extends SZOBBaseObject {

    /**
     * Fields are filled by setConfig and read on every updateState run; temat and prefix are
     * formatted there into local copies.
     */
    private String mail;
    private String tresc;
    private String temat;
    private String prefix;
    private Atrybuty conf;
    /**
     * Holds one StringObj per non-blank ox entry, in index order.
     */
    private BaseObjectV ox;
    /**
     * Kept as a raw Object; updateState forwards it only when it is a String.
     */
    private Object wzorzec;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        String prefixS="prefix";
        this.conf=conf;
        // A missing address leaves mail null, which makes updateState throw "Brak adresu do
        // wysyłki" after the report is already generated.
        Object o=conf.wartosc("mail");
        if(o!=null) mail=o.toString();
        // String.valueOf turns a missing value into the text "null", so temat and tresc are never
        // null and temat.contains in updateState cannot fail.
        tresc=String.valueOf(conf.wartosc("tresc"));
        temat=String.valueOf(conf.wartosc("temat"));
        o=conf.wartosc(prefixS); if(o!=null) prefix=o.toString();
        wzorzec=conf.wartosc("wzorzec");
        ox=new BaseObjectV();
        int n=0;
        String oxStr="ox";
        String nazwa=oxStr+n;
        String war=null;
        // Scans ox0, ox1, … and stops at the first index with no value, so with ox0 and ox2 set
        // but ox1 absent, ox2 is never read.
        while(conf.wartosc(nazwa)!=null) {
            war=conf.wartosc(nazwa).toString();
            // Blank entries are skipped and left in conf; non-blank ones are removed, so cfg built
            // later carries them only through ox.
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
        // Each precondition below (event system, Raporty module, address, Email module) throws its
        // own ExecutionException from the matching else branch at the end.
        if(system instanceof EventDistributor) {
            EventDistributor ed=(EventDistributor)system;
            List<EventReceiver> er=ed.getReceiver(Raporty.class);
            if(!er.isEmpty()) {
                Raporty rapMod=(Raporty) er.get(0);
                SZOBObj szobObj=new SZOBObj();
                // ox is attached only when at least one entry was configured.
                if(ox.size()>0) szobObj.setValue("ox",ox);
                String s="wzorzec";
                Object w=wzorzec;
                // A String wzorzec travels as its own value and is removed from conf before conf
                // is wrapped as cfg.
                if(w instanceof String) {
                    szobObj.setValue(s,new StringObj(w));
                    conf.usun(s);
                }
                szobObj.setValue("cfg",new Param(conf));
                szobObj.setValue("r",new StringObj("RaportDzienny"));
                BaseObject raport=rapMod.generujRaport(szobObj, Uzytkownik.getSystemInstance());
                if(mail!=null) {
                    er=ed.getReceiver(Email.class);
                    if(!er.isEmpty()) {
                        String temat=this.temat;
                        String prefix=this.prefix;
                        // %2$ is checked first because such a subject needs two arguments: the
                        // current time and a calendar one month back, e.g. "%2$tB" gives last
                        // month's name. Formatting it with only one argument would throw
                        // MissingFormatArgumentException.
                        if(temat.contains("%2$")) {
                            Calendar c=Calendar.getInstance();
                            c.add(Calendar.MONTH,-1);
                            temat=String.format(temat, Calendar.getInstance(), c);
                        } else if(temat.contains("%1$")) {
                            temat=String.format(temat, Calendar.getInstance());
                        }
                        // An empty prefix falls back to the already formatted subject.
                        if(prefix==null || prefix.length()<1) {
                            prefix=temat;
                        }else if(prefix.contains("%1$")) {
                            prefix=String.format(prefix, Calendar.getInstance());
                        }
                        // Whitespace, slash, dot and colon become underscores before bezOgonkow
                        // strips diacritics, e.g. "Zużycie: hala/1" becomes "Zuzycie__hala_1".
                        prefix=prefix.replaceAll("\\s|/|\\.|:", "_");
                        prefix=bezOgonkow(prefix);
                        StringBuilder sb=new StringBuilder(15);
                        File plik=null;
                        Email emailMod=(Email)er.get(0);
                        FileObj fileObj=null;
                        // Any other report type leaves plik null, and the mail is sent with that
                        // null as its only attachment entry.
                        if(raport instanceof FileObj) {
                            fileObj=(FileObj)raport;
                            sb.append(FileObj.tempDir.getAbsolutePath());
                            sb.append("/");
                            sb.append(prefix);
                            // The extension is taken from the last dot of the generated name, e.g.
                            // "raport.pdf" with prefix "Zuzycie" gives tempDir/Zuzycie.pdf. A name
                            // without a dot makes substring(-1) throw
                            // StringIndexOutOfBoundsException.
                            sb.append(fileObj.name.substring(fileObj.name.lastIndexOf(".")));
                            plik=new File(sb.toString());
                            // Clears a leftover file of the same name from an earlier run before
                            // the rename.
                            plik.delete();
                            fileObj.file.renameTo(plik);
                        }
                        boolean ok=emailMod.wyslijEmail(mail, tresc, temat, new File[]{plik}, getSource());
                        // The renamed file is deleted whether or not sending succeeded.
                        if(plik!=null) plik.delete();
                        if(ok) {
                            setValue("Wysłano plik "+(plik!=null ? plik.getName() : ""));
                            return;
                        } else throw emailMod.getLastExc();
                    } else throw new ExecutionException("Wymagany jest moduł Email");
                } else throw new ExecutionException("Brak adresu do wysyłki");
            } else throw new ExecutionException("Wymagany jest moduł Raporty");
        } else throw new ExecutionException("Nie mogę wygenerować raportu. Zły system");
    }

    /**
     * Replaces each Polish diacritic letter with its base ASCII letter, turns space, comma, dot
     * and colon into '_' and backslash into '-', and leaves other characters as they are. After
     * the replaceAll in updateState, the comma and backslash rules are the ones that still change
     * anything.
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
                case '\u015A': chars[i]='S';break;
                case '\u00D3': chars[i]='O';break;
                case '\u0179': chars[i]='Z';break;
                case '\u017B': chars[i]='Z';break;

                case '\u0105': chars[i]='a';break;
                case '\u0119': chars[i]='e';break;
                case '\u0107': chars[i]='c';break;
                case '\u0142': chars[i]='l';break;
                case '\u0144': chars[i]='n';break;
                case '\u015B': chars[i]='s';break;
                case '\u00F3': chars[i]='o';break;
                case '\u017A': chars[i]='z';break;
                case '\u017C': chars[i]='z';break;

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

    /**
     * Describes the editable fields; the seven ox slots match the consecutive scan in setConfig.
     */
    public static Atrybuty getForm() {
        ConfigUtil cf=new ConfigUtil();

        String WYKRES="wykres";
        cf.addParametr("mail");
        cf.addParametr("temat");
        cf.addParametr("prefix"); cf.addParametrLabel("prefix", "Prefiks nazwy pliku");
            cf.addParametrInfo("prefix", "Prefiks nazwy pliku");
            cf.addParametrInfo("temat", "temat wiadomosci email");
        cf.addParametr("tresc");
        cf.addParametr("wzorzec"); cf.addParametrLabel("wzorzec", "Wzorzec nazwy");
            cf.addParametrInfo("wzorzec", "Wyrażenie regularne stosowane do wybierania obiektów. Zobacz: http://pl.wikipedia.org/wiki/Wyrażenie_regularne");
        cf.addParametr("ox0");
        cf.addParametr("ox1");
        cf.addParametr("ox2");
        cf.addParametr("ox3");
        cf.addParametr("ox4");
        cf.addParametr("ox5");
        cf.addParametr("ox6");
        cf.addSeparator("Konfiguracja raportu:");
        cf.addArrayParametr("Okres", new String[]{"Godzina","Dwie godziny","Trzy godziny","Cztery godziny"});
        cf.addIntParametr("okres", 10, 240, 60); cf.addParametrLabel("okres", "Okres[min]");
        cf.addArrayParametr("Format", new String[]{"PDF","CSV"});
        cf.addBoolParametr(WYKRES, true); cf.addParametrInfo(WYKRES, "Rysowanie wykresu danych z tabeli na drugiej stronie raportu.");
            cf.addParametrLabel(WYKRES, "Wykres");
        cf.addDateParametr("Data", 0L, Long.MAX_VALUE, System.currentTimeMillis());
        return cf.getForm();
    }
}
