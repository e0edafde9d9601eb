/*
 * Sends an email through the first registered Email module on each state update when an address is
 * configured, then stores a confirmation text as the value. The subject may hold String.format
 * date placeholders: %1$ refers to the current time and %2$ to the same time one month earlier.
 */
package pl.garnetra.baseobject;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.Email;

public class WyslijEmail extends SZOBBaseObject {

    private String email, temat, tresc, plik;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        email = conf.wartTekst("email");
        temat = conf.wartTekst("temat");
        tresc = conf.wartTekst("tresc");
        plik = conf.wartTekst("plik");
    }

    @Override
    public void updateState() throws Exception {
        EventDistributor ed = system;
        // Without an address the update sends nothing and leaves the value unchanged; with one,
        // temat must also be set, since contains is called on it.
        if (email != null) {
            List<EventReceiver> er = ed.getReceiver(Email.class);
            if (er.isEmpty()) throw new ExecutionException("Wymagany jest moduł Email");
            String tematWys = temat;
            // Both dates are passed only when %2$ appears; e.g. "%1$tB/%2$tB" yields this and last
            // month's names.
            if (temat.contains("%2$")) {
                Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, -1);
                tematWys = String.format(temat, Calendar.getInstance(), c);
            } else if (temat.contains("%1$")) {
                tematWys = String.format(temat, Calendar.getInstance());
            }
            StringBuilder comments = new StringBuilder(15);
            Email emailMod = (Email) er.get(0);
            File[] pliki;
            // The optional path becomes a one-element attachment array, otherwise an empty one.
            if (plik != null) pliki = new File[]{new File(plik),};
            else pliki = new File[]{};
            boolean ok = emailMod.wyslijEmail(email, tresc, tematWys, pliki, getSource());
			// A false result rethrows the module's last exception, so no confirmation is stored.
			if(!ok) throw emailMod.getLastExc();
			setValue(new StringObj("Wysłano wiadomość do "+email));
        }

    }

    @Override
    public void setState(SZOBValue obj) throws Exception {

    }

    @Override
    public void close() {

    }

    public static Atrybuty getForm() {
        ConfigUtil cf = new ConfigUtil();
        cf.addParametr("email");
        cf.addParametr("temat");
        cf.addParametr("tresc");
        cf.addParametr("plik");
        return cf.getForm();
    }
}
