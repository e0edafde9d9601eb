/*
 * Generates a report through the Raporty module found on the event system. Depending on
 * configuration, it either stores the report Result as its value or mails the report file through
 * the Email module. setConfig must run first: it caches the mail fields, the report index and the
 * ox names that updateState later passes to the report request.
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
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.StringObj;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;
import pl.garnetra.system.modul.Email;
import pl.garnetra.system.modul.Raporty;

public class Raport extends SZOBBaseObject {
	private static final String PREFIX = "prefix";
	private static final String RAPORT = "raport";
	private static final String OX = "ox";

	private String mail;

	private String tresc;

	private String temat;
	
	private String prefix;

	private Atrybuty conf;

	/**
	 * Index into raporty. When negative, the "raport" value is used as a report name instead.
	 */
	private int rap = -1;

	/**
	 * Filled from ox0, ox1 and so on until the first missing key.
	 */
	private BaseObjectV ox;

	/**
	 * Array positions are the indices that getForm offers for "raport" and that updateState looks
	 * up.
	 */
	private static final String[] raporty = { "RaportDzienny",
			"RaportMiesieczny", "RaportTygodniowy", "ZestawienieSum",
			"ZestawienieSumMie", "ZestawienieSumTyg",
			"RaportZdarzen", "RaportAlarmow", };

	@Override
	public void setConfig(Atrybuty conf) throws Exception {
		this.conf = conf;
		Object o = conf.wartosc("mail");
		if (o != null)
			mail = o.toString();
		o = conf.wartosc("tresc");
		if (o != null)
			tresc = String.valueOf(o);
		else
			tresc = "";
		o = conf.wartosc("temat");
		if (o != null)
			temat = String.valueOf(o);
		else
			temat = name;
		o = conf.wartosc(PREFIX);
		if (o != null)
			prefix = o.toString();
		rap = ConfigUtil.getIntConfParam(conf, RAPORT, -1);
		
		ox = new BaseObjectV();
		int n = 0;
		String nazwa = OX + n;
		// A blank value is skipped but does not end the scan; only a missing key stops it. With
		// ox0 missing, no names are read even if ox1 exists.
		while (conf.wartosc(nazwa) != null) {
			String war = conf.wartosc(nazwa).toString();
			if (war != null && war.trim().length() > 0) {
				ox.addElement(new StringObj(war));
				// Collected names are removed from conf so they are not passed again inside the
				// cfg Param.
				conf.usun(nazwa);
			}
			n++;
			nazwa = OX + n;
		}
	}

	@Override
	public void updateState() throws Exception {
		if (!(system instanceof EventDistributor))
			throw new ExecutionException("Nie mogę wygenerować raportu. Zły system");
		EventDistributor ed = (EventDistributor) system;
		List<EventReceiver> er = ed.getReceiver(Raporty.class);
		if (er.isEmpty())
			throw new ExecutionException("Wymagany jest moduł Raporty");
		// Only the first registered Raporty receiver is used.
		Raporty rapMod = (Raporty) er.get(0);
		SZOBObj szobObj = new SZOBObj();
		if (ox.size() > 0)
			szobObj.setValue(OX, ox);
		Object war = conf.wartosc("wzorzec");
		if (war != null)
			szobObj.setValue("wzorzec", new StringObj(war));
		war = conf.wartosc("wykluczenia");
		if (war != null)
			szobObj.setValue("wykluczenia", new StringObj(war));
		// The whole remaining configuration goes along, so form fields such as odw and wykres
		// reach the report module only this way.
		szobObj.setValue("cfg", new Param(conf));
		String nazwaR;
		if (rap >= 0)
			nazwaR = raporty[rap];
		else {
			nazwaR = conf.wartTekst(RAPORT);
			if (nazwaR == null)
				nazwaR = raporty[0];
		}
		szobObj.setValue("r", new StringObj(nazwaR));
		BaseObject raport = rapMod.generujRaport(szobObj,
				Uzytkownik.getSystemInstance());
		if (mail != null) {
			er = ed.getReceiver(Email.class);
			if (er.isEmpty())
				throw new ExecutionException("Wymagany jest moduł Email");
			String temat = this.temat;
			String prefix = this.prefix;
			// With "%2$", argument 2 is the current time minus one month, so "Raport %2$tm" names
			// the previous month. Otherwise "%1$" formats with the current time.
			if (temat.contains("%2$")) {
				Calendar c = Calendar.getInstance();
				c.add(Calendar.MONTH, -1);
				temat = String.format(temat, Calendar.getInstance(), c);
			} else if (temat.contains("%1$"))
				temat = String.format(temat, Calendar.getInstance());
			// An empty prefix takes the formatted subject. Whitespace, '/', '.' and ':' then
			// become '_' before bezOgonkow handles the remaining characters.
			if(prefix==null || prefix.length()<1) prefix = temat;
			else if(prefix.contains("%1$"))prefix=String.format(prefix, Calendar.getInstance());
			prefix = prefix.replaceAll("\\s|/|\\.|:", "_");
			prefix = bezOgonkow(prefix);
			StringBuilder sb = new StringBuilder(15);
			Email emailMod = (Email) er.get(0);
			File plik = null;
			FileObj fileObj = null;
			if (raport instanceof FileObj) {
				fileObj = (FileObj) raport;
				sb.append(FileObj.tempDir.getAbsolutePath());
				sb.append("/");
				sb.append(prefix);
				// The extension is copied from the report file name from its last dot. A name
				// without a dot makes substring throw.
				sb.append(fileObj.name.substring(fileObj.name.lastIndexOf(".")));
				plik = new File(sb.toString());
				// Any older file with the target name is deleted first, so the rename can take its
				// place.
				plik.delete();
				fileObj.file.renameTo(plik);
			} else
				throw new ExecutionException("Raport nie jest plikiem");
			boolean ok = emailMod.wyslijEmail(mail, tresc, temat,
					new File[] { plik }, this.getSource());
			// The renamed file is deleted whether or not sending succeeded; a failure then
			// rethrows the module's last exception.
			if (plik != null)
				plik.delete();
			if (!ok)
				throw emailMod.getLastExc();
			setValue("Wysłano plik " + plik.getName());
		} else {
			// Without mail, only a Result of type 0 becomes the value. Other types throw their
			// message, and a non-Result report leaves the value unchanged.
			if (raport instanceof Result) {
				Result res = (Result) raport;
				if (res.type == 0)
					setValue(res);
				else
					throw new ExecutionException(res.message);
			}
		}
	}

	/**
	 * Makes a string fit for a file name. It turns '\' into '-', '.', ':', space and ',' into '_',
	 * and '"' into a single quote. Each listed non-ASCII letter becomes the plain letter shown,
	 * and all other characters stay as they are.
	 */
	private String bezOgonkow(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			switch (chars[i]) {
				case '\\':
					chars[i]='-'; break;
				case '.':
				case ':':
				case ' ':
				case ',':
					chars[i] = '_';
					break;
				case '\"':
					chars[i] = '\'';
					break;
				case 0xD3:
					chars[i] = 'O';
					break;
				case 0xF3:
					chars[i] = 'o';
					break;
				case 0x104:
					chars[i] = 'A';
					break;
				case 0x105:
					chars[i] = 'a';
					break;
				case 0x106:
					chars[i] = 'C';
					break;
				case 0x107:
					chars[i] = 'c';
					break;
				case 0x118:
					chars[i] = 'E';
					break;
				case 0x119:
					chars[i] = 'e';
					break;
				case 0x141:
					chars[i] = 'L';
					break;
				case 0x142:
					chars[i] = 'l';
					break;
				case 0x143:
					chars[i] = 'N';
					break;
				case 0x144:
					chars[i] = 'n';
					break;
				case 0x15A:
					chars[i] = 'S';
					break;
				case 0x15B:
					chars[i] = 's';
					break;
				case 0x179:
				case 0x17B:
					chars[i] = 'Z';
					break;
				case 0x17A:
				case 0x17C:
					chars[i] = 'z';
					break;
			}

		return String.valueOf(chars);
	}
	

	@Override
	public void close() {

	}

	public static Atrybuty getForm() {
		ConfigUtil cf = new ConfigUtil();
		cf.addArrayParametr(RAPORT, raporty);
		cf.addParametr("mail");
		cf.addParametr("temat");
		cf.addParametr(PREFIX);
		cf.addParametrLabel(PREFIX,"Nazwa pliku");
		cf.addParametrInfo(PREFIX,"Nazwa pliku bez rozszerzenia. Gdy puste nazwa pliku taka jak temat");
		cf.addParametrInfo("temat", "temat wiadomosci email");
		cf.addParametr("tresc");
		String ODW = "odw";
		cf.addBoolParametr(ODW, false);
		cf.addParametrLabel(ODW, "Malejąco");
		cf.addParametrInfo(ODW, "Malejące sortowanie obiektów wg. wartosci");
		cf.addSeparator(null);
		cf.addParametr("wzorzec");
		cf.addParametrLabel("wzorzec", "Wzorzec nazwy");
		cf.addParametrInfo(
				"wzorzec",
				"Wyrażenie regularne stosowane do wybierania obiektów. Zobacz: http://pl.wikipedia.org/wiki/Wyrażenie_regularne");
		cf.addParametr("wykluczenia");
		cf.addParametrLabel("wykluczenia", "Wykluczenia");
		cf.addParametrInfo(
				"wykluczenia",
				"Wyrażenie regularne, nazwy obiektów spełniających to wyrażenie są wykluczane. Zobacz: http://pl.wikipedia.org/wiki/Wyrażenie_regularne");
		cf.addSeparator(null);
		// Seven ox fields are offered, and setConfig reads them in order until the first one that
		// is missing.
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
