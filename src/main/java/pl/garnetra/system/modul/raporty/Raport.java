/*
 * Abstract base for reports, plus lookup and discovery of the report classes in this package. A
 * report is created from its simple class name by getRaport. It receives its system,
 * configuration, module and objects through the setters or wybierzObiekty, and is then asked to
 * generate a result for a user. wszystkie and getAll both return class names that getRaport
 * accepts: the first gets them through SZOBSystem.listaKlas, the second by scanning the package on
 * the class path.
 */
package pl.garnetra.system.modul.raporty;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.regex.Pattern;

import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;
import pl.garnetra.Uzytkownik;
import pl.garnetra.object.BaseObject;
import pl.garnetra.system.modul.Raporty;

public abstract class Raport
{
    /** Nazwa raportu */
    protected String name;
    /** Obiekt rodzica */
    protected Object system;
    /** Konfiguracja raportu */
    protected Atrybuty conf;
    /** Modul w którym raport pracuje */
    protected Raporty modul;
    /** Obiekty którego dotyczy raport */
    protected List<KonfOb> objs;

    /**
     * Joined with a simple class name to form the full name, e.g. RaportAlarmow becomes
     * pl.garnetra.system.modul.raporty.RaportAlarmow.
     */
    private static final String packagePre = "pl.garnetra.system.modul.raporty.";

    public void setSystem(Object system)
    {
        this.system = system;
    }

    public void setConfig(Atrybuty conf)
    {
        this.conf = conf;
    }

    public void setModul(Raporty modul)
    {
        this.modul = modul;
    }

    public String getNiceName()
    {
        return name;
    }

    /**
     * Zwraca opis formularza lub null jeśli raport nie wymaga żadnych danych.
     */
    public static Atrybuty getForm()
    {
        // Being static, this is hidden rather than overridden: a subclass's own getForm, as in
        // RaportAlarmow, runs only when it is called on that class.
        return null;
    }

    /**
     * Generuje raport za argumenty do raportu są ustawione przez
     * setSystem(),setConfig(),setModul(), setObiekty()
     *
     * @return może być Result o ile raport nie udał się poprawnie
     */
    public abstract BaseObject generate(Uzytkownik uzy);

    public static Raport getRaport(String name)
    {
        try
        {
            // initialize=false leaves static initialisation to newInstance, which runs the
            // no-argument constructor. A missing class, a missing constructor or a class that is
            // not a Raport (ClassCastException) is logged and gives null.
            Class c = Class.forName(packagePre + name, false, ClassLoader.getSystemClassLoader());
            return (Raport)c.newInstance();
        }
        catch (Exception E)
        {
            SZOBLogger.logln("getRaport(): " + E);
        }
        return null;
    }

    public static List<String> wszystkie()
    {
        List<String> lista = new ArrayList<String>();
        List<Class> listaKlas = SZOBSystem.listaKlas("pl/garnetra/system/modul/raporty", "pl.garnetra.system.modul.raporty.Raport");
        for(Class c: listaKlas)
        {
            // Abstract classes are skipped because getRaport could not instantiate them.
            if(Modifier.isAbstract(c.getModifiers()))
                continue;
            lista.add(c.getSimpleName());
        }
        return lista;
    }

    public static Vector<String> getAll()
    {
        String classRoz = ".class";
        String krop = ".";
        Vector<String> V = new Vector<String>(5);
        try
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> e = cl.getResources("pl/garnetra/system/modul/raporty");
            while(e.hasMoreElements())
            {
                URL url = e.nextElement();
                // In a jar, every .class entry of the whole jar is cut to its simple name, e.g.
                // a/b/RaportAlarmow.class becomes RaportAlarmow. sprawdzKlase then drops names
                // that are not report classes of this package.
                if(url.getProtocol().equals("jar"))
                {
                    try
                    {
                        URLConnection con = url.openConnection();
                        if (con instanceof JarURLConnection)
                        {
                            JarURLConnection jarconn = (JarURLConnection) con;
                            Enumeration<JarEntry> entries = jarconn.getJarFile().entries();
                            while (entries.hasMoreElements())
                            {
                                String name = entries.nextElement().getName();
                                if (name.endsWith(".class"))
                                {
                                    name = name.substring(name.lastIndexOf("/") + 1, name.lastIndexOf("."));
                                    if (sprawdzKlase(name))
                                        V.addElement(name);
                                }
                            }
                        }
                    }
                    catch (Exception e1)
                    {
                        SZOBLogger.logln("getAll(): " + url + ": " + e1);
                    }
                }
                else
                {
                    // Directory resources arrive as URLs, so percent escapes such as %20 are
                    // decoded before the path is used as a file.
                    File kat = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
                    File[] pliki = kat.listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File dir, String name)
                        {
                            // Raport.class is excluded here; in the jar branch it is dropped by
                            // sprawdzKlase instead, because that walk starts from the superclass.
                            return name.endsWith(classRoz) && !name.equals("Raport.class");
                        }
                    });
                    for (File file : pliki)
                    {
                        String name = file.getName();
                        name = name.substring(0, name.lastIndexOf(krop));
                        if (sprawdzKlase(name))
                            V.addElement(name);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure ends the scan, and the names gathered so far are returned.
            SZOBLogger.logln("getAll(): " + e);
        }
        return V;
    }

    private static boolean sprawdzKlase(String nazwa)
    {
        try
        {
            // The one-argument forName initialises the class. Throwable is caught, so linkage
            // errors or failing static initialisers only mark the name as not a report.
            Class c = Class.forName(packagePre + nazwa);
            // The walk starts at the superclass and compares names as strings, so Raport itself
            // never matches. Abstract subclasses do match, unlike in wszystkie.
            c = c.getSuperclass();
            while(c != null)
            {
                if(c.getName().equals("pl.garnetra.system.modul.raporty.Raport"))
                    return true;
                c = c.getSuperclass();
            }
        }
        catch (Throwable e)
        {
        }
        return false;
    }

    /**
     * Ustawia obiekty na których wykonano raport (nr, type)
     */
    public void setObiekty(List<KonfOb> V)
    {
        // Stores the caller's list itself, so later changes to it show up in objs.
        objs = V;
    }

    /**
     * Przeciążenie tej metody pozwala filtrować listę obiektów raportu do ustawionych za pomocą setObiekty(List<KonfOb> V)
     * @return filtr jako wyrażenie regularne dla KonfOb.type
     */
    public String getFiltrObj()
    {
        // null means wybierzObiekty keeps every object.
        return null;
    }

    /**
     * Ustawia obiekty raportu, wybierając z listy te, których typ pasuje do filtra getFiltrObj().
     */
    public void wybierzObiekty(List<KonfOb> vct)
    {
        String fStr = getFiltrObj();
        Pattern filtr = null;
        // matches() needs the whole type to fit the pattern. With RaportAlarmow's filter, BL05
        // passes through BL0. and BL05p through BL0.p, but BL05x matches no alternative.
        if(fStr != null)
            filtr = Pattern.compile(fStr);
        // A new list is always built, so later changes to vct do not reach objs.
        objs = new ArrayList<KonfOb>();
        if(filtr != null)
        {
            for(KonfOb o: vct)
                if(filtr.matcher(o.type).matches())
                    objs.add(o);
        }
        else
            objs.addAll(vct);
    }
    
}
