/*
 * Keeps computed expression objects up to date. A configuration event (type 32) for a kind-1
 * "Wyrazenie" object has its attribute "w" rewritten so that object names become value(nr) calls.
 * The referenced object numbers are stored, and the text is compiled once by the shared
 * Rachmistrz. A value event (type 8) re-evaluates every stored expression that references the
 * changed object and sends the result as a new value of that expression object. Both maps are
 * keyed by the expression object's number.
 */
package pl.garnetra.system.modul;

import java.io.CharArrayWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import pl.zensalia.rachmistrz.Rachmistrz;
import pl.zensalia.rachmistrz.function;
import pl.garnetra.Atrybuty;
import pl.garnetra.KonfOb;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.Obiekty;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

public class Obliczenia extends EventReceiver {
    /**
     * Compiled token vectors from RACHMISTRZ.ONP, evaluated later by warONP.
     */
    private final HashMap<Integer, Vector<Object>> wyrazeniaONP = new HashMap<>(10);
    /**
     * Referenced object numbers per expression; each array must stay sorted for the binarySearch
     * in the type-8 branch.
     */
    private final HashMap<Integer, int[]> uzyteObj = new HashMap<>(10);


    private static final Rachmistrz RACHMISTRZ = new Rachmistrz();

    static {
        // Registered once at class load, so the value(nr) calls inserted by pobierzObiekty can be
        // evaluated by every instance.
        RACHMISTRZ.functions.add(new value());
    }

    static Obiekty objMan;
    private static final String wyrazenieStr = "Wyrazenie";

    public Obliczenia(EventDistributor ed) {
        super(ed, new byte[]{32, 8});
        // Static, so each new instance replaces the lookup used by the static pobierzObiekty.
        objMan = (Obiekty) ed;
    }

    @Override
    public void eventReceived(Event event) {
        switch (event.type) {
            case 8:
                // Picks each expression whose sorted array contains the number of the object that
                // just changed.
                uzyteObj.entrySet().stream().filter(p -> Arrays.binarySearch(p.getValue(), event.szobObj.nrob) >= 0).forEach(e -> {
                    try {
                        Number newV = (Number) RACHMISTRZ.warONP(wyrazeniaONP.get(e.getKey()));
                        double d = newV.doubleValue();
                        int i = newV.intValue();
                        SZOBObj o3;
                        o3 = new SZOBObj(null, wyrazenieStr);
                        // Whole results are sent as int, others as float: 3.0 gives 3, 2.5 gives
                        // 2.5f, and a value beyond int range fails the comparison and becomes a
                        // float.
                        if (i == d)
                            o3.setValue(i);
                        else
                            o3.setValue((float) d);
                        o3.nrob = e.getKey();
                        o3.zrodlo = 36;
                        sendEvent(Event.newValueEvent(o3, Klient.getSystemKlient()));
                    } catch (Exception ex1) {
                        // Even on failure the expression object gets a value: a Result holding the
                        // exception message.
                        SZOBLogger.logln("Ustawianie wartosci:" + ex1);
                        ex1.printStackTrace();
                        SZOBObj o3;
                        o3 = new SZOBObj(null, wyrazenieStr);
                        o3.setValue(new Result(ex1.getMessage()));
                        o3.nrob = e.getKey();
                        o3.zrodlo = 36;
                        sendEvent(Event.newValueEvent(o3, Klient.getSystemKlient()));
                    }
                });
                break;
            case 32:
                final KonfOb objConf = (KonfOb) event.object2;
                if (1 == objConf.rodzaj && wyrazenieStr.equals(objConf.type))
                    try {
                        Atrybuty cfg = objConf.konf;
                        Object o = cfg.wartosc("w");
                        if (null != o) {
                            String w = o.toString().trim();
                            StringBuilder sb = new StringBuilder(w);
                            // Must run before ONP because it rewrites sb in place; if "temp" has
                            // id 12, "temp*2" becomes "value(12)*2" and {12} is stored.
                            int[] obiekty = pobierzObiekty(sb);
                            uzyteObj.put(objConf.nr, obiekty);
                            Vector<Object> V = RACHMISTRZ.ONP(sb.toString());
                            wyrazeniaONP.put(objConf.nr, V);
                        }
                    } catch (Exception ex) {
                        System.out.println(ex);
                        ex.printStackTrace();
                    }
                break;
        }
    }

    /**
     * Matches function names exactly via getName, scanning the vector in order.
     */
    private static boolean contains(Vector<function> fun, final String n) {
        for (int i = 0; i < fun.size(); i++) {
            function f = fun.get(i);
            if (f.getName().equals(n))
                return true;
        }
        return false;
    }

    // Collects object numbers used in the expression and replaces object names with value(nr) calls
    private static int[] pobierzObiekty(StringBuilder S) {
        Set<Integer> v = new HashSet<>(5);
        int i = 0;
        String fun = null;
        CharArrayWriter arg;
        CharArrayWriter temp = new CharArrayWriter(10);
        int brakOpd = -1;
        while (i < S.length()) {
            char c = S.charAt(i++);
            // The previous token was a name, so check whether it is followed by a call argument.
            if (null != fun) {
                //pobierz argument funkcji
                String funN = fun;
                fun = null;
                if (c == '(') {
                    int f = 0;
                    c = S.charAt(i++);
                    arg = new CharArrayWriter(10);
                    // The depth counter f keeps nested parentheses inside arg and stops only at
                    // the ')' that closes the call.
                    while (c != ')' || 0 != f) {
                        arg.append(c);
                        if (c == '(')
                            f++;
                        if (c == ')')
                            f--;
                        c = S.charAt(i++);
                    }
                    if ("value".equals(funN)) //jesli to funkcja value zawierajaca obiekt
                        if (arg.size() > 0)
                            try {
                                v.add(Integer.parseInt(arg.toString()));//to dodaj do listy nrow obiektów
                            } catch (Exception ignored) {
                            }
                    continue;
                } else {//nie byl to argument, wiec pracuj dalej
                    // Not a call, so step back and reprocess this character normally.
                    i--;
                    continue;
                }
            }
            if (c == '(' || c == ')')
                continue;
            if (Character.isDigit(c)) { //cyfra lub liczba rzeczywista
                // May move i one past the end; the i-- below brings it back so the outer loop
                // stops.
                while ((Character.isDigit(c) || c == '.') && i <= S.length()) {
                    if (i < S.length())
                        c = S.charAt(i++);
                    else
                        i++;
                }
                i--;
                continue;
            }
            if (Character.isLetter(c)) { // litera
                temp.reset();
                // Spaces are collected too, so a name may contain spaces and is looked up and
                // replaced with them.
                while (((Character.isSpaceChar(c) || Character.isJavaIdentifierPart(c))) && i <= S.length()) {
                    temp.append(c);
                    if (i < S.length())
                        c = S.charAt(i++);
                    else
                        i++;
                }
                i--;
                if (temp.size() == 0)
                    break;
                fun = temp.toString();
                int nrob = objMan.getObjId(fun);
                // Zero means no such object and the text is kept, but fun stays set, so a
                // following '(' is still read as a call.
                if (0 != nrob) {
                    v.add(nrob);
                    S.delete(i - fun.length(), i);
                    i -= fun.length();
                    String fanV = "value(" + nrob + ")";
                    S.insert(i, fanV);
                    // Skips past the inserted call so it is not scanned again; its number was
                    // already added above.
                    i += fanV.length();
                }
                continue;
            }
            // inny znak
            if (i == 1 || S.charAt(i - 2) == '(') {
                if (brakOpd < 0)
                    brakOpd = i;
            }
            while (!Character.isLetterOrDigit(c) && c != '(' && c != ')') {
                c = S.charAt(i++);
            }
            i--;
            if (0 == brakOpd) {
                brakOpd = -1;
                continue;
            }
            // Rewinds once to rescan the run with brakOpd at 0, which the second pass resets to
            // -1. For "-x", the first pass rescans from index 0 and the second pass continues at
            // x.
            if (brakOpd > 0) {
                i = brakOpd - 1;
                brakOpd = 0;
                continue;
            }
        }
        // The set removes duplicates, and sorting prepares the array for binarySearch.
        return v.stream().mapToInt(k -> k).sorted().toArray();
    }
}
