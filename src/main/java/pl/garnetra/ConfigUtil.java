package pl.garnetra;

import java.util.Date;

import pl.garnetra.object.Harm;

/**
 * Klasa do tworzenia formularzy dla konfiguracji rejestratora.<br>
 * Korzysta z klasy Atrybuty.<br>
 * Tworzy wzorzec dla parametru
 *
 */
public class ConfigUtil {

    protected Atrybuty form;
    protected static final String krzyzyk = "#";
    protected static final String TEXT = "#text";
    protected static final String TEXT2 = "#text2";
    protected static final String PASS = "#pass";
    protected static final String intS = "#int";
    protected static final String ARRAY = "#array";
    protected static final String BOOL = "#bool";
    protected static final String FLOAT = "#float";
    protected static final String HARM = "#harm";
    protected static final String DATE = "#date";
    protected static final String at = "@";
    protected static final String SEP = "@sep";
    protected static final String jeden = "1";
    protected static final String zero = "0";
    protected int sepNr = 0;

    /**
     * Tworzy nowy pusty formularz.
     */
    public ConfigUtil() {
        form = new Atrybuty();
    }

    /**
     * Używa u formularza do uzupełnienia.
     *
     * @param form formularz
     */
    public ConfigUtil(Atrybuty form) {
        this.form = form;
    }

    /**
     * Tworzy parametr.
     *
     * @param name nazwa
     */
    public void addParametr(String name) {
        // ustaw replaces an earlier description of the same name and keeps its position.
        form.ustaw(name, TEXT);
    }

    /**
     * Tworzy parametr hasło.
     *
     * @param name nazwa
     */
    public void addPassword(String name) {
        form.ustaw(name, PASS);
    }

    /**
     * Tworzy parametr tekstowy
     *
     * @param name nazwa
     * @param def wartosć domyślna
     */
    public void addParametr(String name, String def) {
        StringBuilder sb = new StringBuilder(TEXT);
        sb.append(krzyzyk);
        // def is appended as is, so a "#" inside it adds extra parts, and null gives "#text#null".
        sb.append(def);
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr tekstowy z możłiwością wpisania wieloliniowego tekstu.
     *
     * @param name nazwa
     */
    public void addTextParametr(String name) {
        form.ustaw(name, TEXT2);
    }

    /**
     * Tworzy parametr tekstowy z możłiwością wpisania wieloliniowego tekstu.
     *
     * @param name nazwa
     * @param def wartosć domyślna
     */
    public void addTextParametr(String name, String def) {
        StringBuilder sb = new StringBuilder(TEXT2);
        sb.append(krzyzyk);
        sb.append(def);
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr liczbowy.
     *
     * @param name nazwa
     */
    public void addIntParametr(String name) {
        form.ustaw(name, intS);
    }

    /**
     * Tworzy parametr liczbowy całkowity z podanym zakresem.
     *
     * @param name nazwa
     * @param min minimalna wartośc
     * @param max maksymalna wartość
     */
    public void addIntParametr(String name, int min, int max) {
        StringBuilder sb = new StringBuilder(intS);
        sb.append(krzyzyk).append(min);
        sb.append(krzyzyk).append(max);
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr liczbowy całkowity z podanym zakresem i wartością
     * domyślną.
     *
     * @param name nazwa
     * @param min minimalna wartośc
     * @param max maksymalna wartość
     * @param def wartość domyślna
     */
    public void addIntParametr(String name, int min, int max, int def) {
        StringBuilder sb = new StringBuilder(intS);
        sb.append(krzyzyk).append(min);
        sb.append(krzyzyk).append(max);
        // An out-of-range default is dropped, leaving only min and max, e.g. "#int#1#10".
        if (def >= min && def <= max) {
            sb.append(krzyzyk).append(def);
        }
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr logiczny (true/false).
     *
     * @param name nazwa
     * @param def wartość domyślna
     */
    public void addBoolParametr(String name, boolean def) {
        StringBuilder sb = new StringBuilder(BOOL);
        if (def) {
            // A boolean always carries its default, e.g. "#bool#1".
            sb.append(krzyzyk).append(jeden);
        } else {
            sb.append(krzyzyk).append(zero);
        }
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr harm.
     *
     * @param name nazwa
     */
    public void addHarmParametr(String name) {
        form.ustaw(name, HARM);
    }

    /**
     * Tworzy parametr data.
     *
     * @param name nazwa
     * @param min minimalna wartość daty
     * @param max maksymalna wartość daty
     * @param def wartość domyślna
     */
    public void addDateParametr(String name, long min, long max, long def) {
        StringBuilder sb = new StringBuilder(DATE);
        // The range is written only when min > 0, and def only when def > 0. For example,
        // min=1000, max=2000, def=0 gives "#date#1000#2000".
        if (min > 0) {
            sb.append(krzyzyk).append(min);
            sb.append(krzyzyk).append(max);
            if (def > 0) {
                sb.append(krzyzyk).append(def);
            }
        }
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr zmiennoprzecinkowy.
     *
     * @param name nazwa
     */
    public void addFloatParametr(String name) {
        form.ustaw(name, FLOAT);
    }

    /**
     * Tworzy parametr zmiennoprzecinkowy z podanym zakresem.
     *
     * @param name nazwa
     * @param min minimalna wartośc
     * @param max maksymalna wartość
     */
    public void addFloatParametr(String name, float min, float max) {
        StringBuilder sb = new StringBuilder(FLOAT);
        // Floats use Float.toString, so 1f is written as "1.0".
        sb.append(krzyzyk).append(min);
        sb.append(krzyzyk).append(max);
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr zmiennoprzecinkowy z podanym zakresem i wartością
     * domyślną.
     *
     * @param name nazwa
     * @param min minimalna wartośc
     * @param max maksymalna wartość
     * @param def wartość domyślna
     */
    public void addFloatParametr(String name, float min, float max, float def) {
        StringBuilder sb = new StringBuilder(FLOAT);
        sb.append(krzyzyk).append(min);
        sb.append(krzyzyk).append(max);
        // A NaN default fails both comparisons and is dropped.
        if (def >= min && def <= max) {
            sb.append(krzyzyk).append(def);
        }
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr do wyboru z listy.
     *
     * @param name nazwa
     * @param array lista do wyboru
     */
    public void addArrayParametr(String name, String[] array) {
        StringBuilder sb = new StringBuilder(ARRAY);
        // An empty array gives just "#array".
        for (int i = 0; i < array.length; ++i) {
            sb.append(krzyzyk).append(array[i]);
        }
        form.ustaw(name, sb.toString());
    }

    /**
     * Tworzy parametr do wyboru z listy.
     *
     * @param name nazwa
     * @param v1 wybór 1
     * @param v2 wybór 2
     * @param v3 wybór 3
     */
    public void addArrayParametr(String name, String v1, String v2, String v3) {
        addArrayParametr(name, new String[]{v1, v2, v3});
    }

    /**
     * Dodatkowa podpowiedź dla parametru.
     *
     * @param name nazwa parametru
     * @param info podpowiedź
     */
    public void addParametrInfo(String name, String info) {
        // A hint is stored only for a parameter that already exists.
        if (form.wartosc(name) != null) {
            form.ustaw(name.concat("@info"), info);
        }
    }

    /**
     * Dodatkowe podpowiedzi dla parametru.
     *
     * @param name nazwa parametru
     * @param info tablica podpowiedzi
     */
    public void addParametrInfo(String name, String[] info) {
        // The info list is kept only for list parameters, and it too starts with "#array".
        if (form.wartosc(name) != null && form.wartosc(name).toString().startsWith(ARRAY)) {
            StringBuilder sb = new StringBuilder(ARRAY);
            for (int i = 0; i < info.length; ++i) {
                sb.append(krzyzyk).append(info[i]);
            }
            form.ustaw(name.concat("@infos"), sb.toString());
        }
    }

    /**
     * Dodatkowe labele w ramach parametru.
     *
     * @param name nazwa parametru
     * @param label tablica labeli
     */
    public void addParametrVLabels(String name, String[] label) {
        if (form.wartosc(name) != null && form.wartosc(name).toString().startsWith(ARRAY)) {
            // Labels have no type prefix, so {"a","b"} gives "#a#b".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < label.length; ++i) {
                sb.append(krzyzyk).append(label[i]);
            }
            form.ustaw(name.concat("@labels"), sb.toString());
        }
    }

    /**
     * Wyświetlana w nagłówku label parametru.
     *
     * @param name nazwa parametru
     * @param label label
     */
    public void addParametrLabel(String name, String label) {
        if (form.wartosc(name) != null) {
            form.ustaw(name.concat("@label"), label);
        }
    }

    /**
     * Dodanie separatora.
     *
     * @param lbl nagłówek separatora.
     */
    public void addSeparator(String lbl) {
        if (lbl == null) {
            lbl = "";
        }
        // Separators are keyed "@sep0", "@sep1" and so on. The counter belongs to this object, so
        // a new ConfigUtil on an existing form starts again at "@sep0" and overwrites it.
        form.ustaw(SEP + sepNr, lbl);
        sepNr++;
    }

    /**
     * Usuwa parametr i jego podparametry (np. info).
     *
     * @param name nazwa parametru
     */
    public void removeParametr(String name) {
        // This is a prefix match, so removing "port" also removes "port2" and its hints.
        for (int i = 0; i < form.rozmiar(); ++i) {
            Object kl = form.klucz(i);
            if (kl != null && kl.toString().startsWith(name)) {
                form.usun(kl);
                // po usunięciu kolejny wpis przesuwa się na bieżący indeks
                i--;
            }
        }
    }

    public void setForm(Atrybuty form) {
        // sepNr is not reset for the new form.
        this.form = form;
    }

    public Atrybuty getForm() {
        return form;
    }

    /**
     * Pobiera wartość liczbową z konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @param def wartość domyślna
     * @return wartość
     */
    public static int getIntConfParam(Atrybuty conf, String name, int def) {
        // A missing key or unparsable text both yield def.
        int r;
        try {
            r = getIntConfParam(conf, name);
        } catch (Exception e) {
            r = def;
        }
        return r;
    }

    /**
     * Pobiera wartość zmiennoprzecinkową z konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @param def wartość domyślna
     * @return wartość
     */
    public static float getFloatConfParam(Atrybuty conf, String name, float def) {
        float r;
        try {
            r = getFloatConfParam(conf, name);
        } catch (Exception e) {
            r = def;
        }
        return r;
    }

    /**
     * Pobiera wartość całkowitą konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @return wartość
     * @throws Exception
     */
    public static int getIntConfParam(Atrybuty conf, String name) throws Exception {
        // A missing key throws NullPointerException; bad text throws NumberFormatException.
        return Integer.parseInt(conf.wartosc(name).toString());
    }

    /**
     * Pobiera wartość zmiennoprzecinkową z konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @return wartość
     * @throws Exception
     */
    public static float getFloatConfParam(Atrybuty conf, String name) throws Exception {
        return Float.parseFloat(conf.wartosc(name).toString());
    }

    /**
     * Pobiera wartość Date z konfiguracji.
     *
     * @param conf konfiguracja.
     * @param name nazwa parametru
     * @param def wartość domyślna klasa Date.
     * @return wartość;
     */
    public static Date getDateConfParam(Atrybuty conf, String name, Date def) {
        Date d;
        try {
            d = getDateConfParam(conf, name);
        } catch (Exception E) {
            d = def;
        }
        return d;
    }

    /**
     * Pobiera wartość Date z konfiguracji.
     *
     * @param conf konfiguracja.
     * @param name nazwa parametru
     * @return wartość;
     * @throws Exception
     */
    public static Date getDateConfParam(Atrybuty conf, String name) throws Exception {
        // The value is milliseconds since the epoch.
        return new Date(Long.parseLong(conf.wartosc(name).toString()));
    }

    /**
     * Pobiera wartość Harm z konfiguracji.
     *
     * @param conf konfiguracja.
     * @param name nazwa parametru.
     * @return Harm.
     */
    public static Harm getHarmConfParam(Atrybuty conf, String name) {
        Object s = conf.wartosc(name);
        try {
            if (s == null) {
                return null;
            }
            // Null is returned when the key is missing or Harm rejects the text.
            return new Harm(s.toString());
        } catch (Exception E) {
            return null;
        }
    }

    /**
     * Pobiera wartość logiczną z konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @param def wartość domyślna
     * @return wartość
     */
    public static boolean getBoolConfParam(Atrybuty conf, String name, boolean def) {
        boolean r;
        try {
            r = getBoolConfParam(conf, name);
        } catch (Exception E) {
            r = def;
        }
        return r;
    }

    /**
     * Pobiera wartość logiczną z konfiguracji.
     *
     * @param conf konfiguracja
     * @param name nazwa parametru
     * @return wartość
     * @throws Exception
     */
    public static boolean getBoolConfParam(Atrybuty conf, String name) throws Exception {
        if (conf.wartosc(name) == null) {
            throw new NullPointerException("Brak parametru " + name);
        }
        // Only exactly "1" or "true" count as true; "TRUE" or "yes" give false.
        return (jeden.equals(conf.wartosc(name).toString()) || "true".equals(conf.wartosc(name).toString()));
    }
}
