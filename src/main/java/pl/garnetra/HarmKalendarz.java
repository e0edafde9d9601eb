package pl.garnetra;

import java.util.Calendar;

import pl.garnetra.object.Harm;

public class HarmKalendarz {

    /**
     * Single-value list {0}, which dopelnij puts into missing second, minute or hour lists so that
     * an unset lower unit means zero; with only godz set, a run falls at :00:00.
     */
    public static final byte[] TAB0 = new byte[]{0};
    /**
     * Working calendar moved step by step to the candidate time; zakresObowiazywania and
     * zakresDlaDT overwrite it too, so its value between calls carries no meaning.
     */
    private final Calendar cal = Calendar.getInstance();
    /**
     * Reference instant with milliseconds cleared; the day, hour, minute and second lists are
     * compared against its fields.
     */
    private final Calendar teraz = Calendar.getInstance();

    private Harm h;//Harmonogram

    /**
     * Position in h.dmie of the day last set by ustDMie; nastDzien steps from it to the next entry
     * or wraps into the next month.
     */
    private byte dmiei = 1;//Index dnia miesiaca
    private byte dtygi = 0;//Index dnia tygodnia
    /**
     * godzi, mini and seki hold the positions in h.godz, h.min and h.sek last set by the ust*
     * helpers; the nast* helpers advance from them and wrap to index 0 while carrying into the
     * next larger unit.
     */
    private byte godzi = 0;
    private byte mini = 0;
    private byte seki = 0;

    /**
     * Monday as first day makes DAY_OF_WEEK sets and WEEK_OF_YEAR steps work in Monday-to-Sunday
     * weeks, matching nrDTyg where Monday is 0 and Sunday 6.
     */
    public HarmKalendarz() {
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        teraz.setFirstDayOfWeek(Calendar.MONDAY);
    }

    public HarmKalendarz(Harm h) {
        this();
        this.h = h;
    }

    public long nastepny() {
        return nastepny(System.currentTimeMillis());
    }

    /**
     * Resets the indices through setHarm before computing, so one instance can be reused for
     * several schedules.
     */
    public long nastepny(Harm h, long teraz) {
        setHarm(h);
        return nastepny(teraz);
    }

    public void setHarm(Harm h) {
        // The index fields are reset because they point into the previous schedule's arrays.
        this.h = h;
        dmiei = 1;
        seki = 0;
        mini = 0;
        godzi = 0;
        dtygi = 0;
    }

    /**
     * @param t System.currentTimeMillis()
     * @return 0 lub obliczone nastepne wykonanie
     */
    public long nastepny(long t) {
        //Typ jednorazowy
        if (h.raz > 0) {
            // raz above zero marks a one-time run at that instant; once it lies before t there is
            // no next run and 0 is returned, while raz equal to t is still returned.
            if (h.raz < t) {
                return 0;
            }
            return h.raz;
        }
        //Załączony/Wyłączony
        if ((h.typ & 2) != 0) {
            // Bit value 2 of typ marks an on/off schedule whose window is checked by obowiazuje;
            // it has no run times, so 0 is returned.
            return 0;
        }
        //Kalendarz
        teraz.setTimeInMillis(t);
        // Clearing milliseconds lets the later tests cal == terazT tell whether an earlier step
        // has moved cal away from the reference.
        teraz.set(Calendar.MILLISECOND, 0);
        final long terazT = teraz.getTimeInMillis();
        cal.setTimeInMillis(terazT);
        // Monday-based weekday 0..6 of the reference, compared with dtyg entries.
        byte dt = nrDTyg(teraz.get(Calendar.DAY_OF_WEEK));//nr dnia tygodnia dla kalendarza
        byte i = 0;
        // Limits the repeat loop below to five extra passes.
        byte r = 5;//Zabezpiecz: 5 kolejnych przebiegow w przeszlosc = wyjdz
        // After this h.sek is never null; if it was null, min and godz are filled too, but a list
        // left null keeps the calendar's current value for that unit.
        dopelnij();
        // Lists are scanned in order, so the first entry not before today's day is taken; if none
        // qualifies the month advances and the first entry is set. With dmie {5, 20} and today the
        // 25th, i reaches 1, cal moves one month and day 5 is set.
        if (h.dmie != null) {
            for (i = 0; i < h.dmie.length; i++) {
                if (h.dmie[i] >= teraz.get(Calendar.DAY_OF_MONTH)) {
                    ustDMie(i);
                    break;
                } else if (i == h.dmie.length - 1) {//nastepny miesiac
                    cal.add(Calendar.MONTH, 1);
                    ustDMie((byte) 0);
                }
            }
        } else if (h.dtyg != null) {
            for (i = 0; i < h.dtyg.length; i++) {
                if (h.dtyg[i] >= dt) {
                    ustDTyg(i);
                    break;
                } else if (i == h.dtyg.length - 1) {//nastepny tydzien
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    ustDTyg((byte) 0);
                }
            }
        }
        if (h.godz != null) {
            // cal still equal to terazT means the chosen day is today, so only hours from the
            // current one on qualify; with godz {8, 14} at 15:xx none does, nastDzien moves to the
            // next allowed day and hour 8 is set.
            if (cal.getTimeInMillis() == terazT) {//ten sam dzien: ustaw godz. w tym dniu
                for (i = 0; i < h.godz.length; i++) {
                    if (h.godz[i] >= teraz.get(Calendar.HOUR_OF_DAY)) {
                        ustGodz(i);
                        break;
                    }
                    if (i == h.godz.length - 1) {//nastepny dzien
                        nastDzien();
                        ustGodz((byte) 0);
                    }
                }
            } else {//nie ten sam dzien: ustaw pierwszy godzine
                ustGodz((byte) 0);
            }
        }
        if (h.min != null) {
            // Equality here also means the hour set above was the current one; if the hour moved
            // forward, minutes restart from the first entry, and if no listed minute remains,
            // nastGodz carries into the next hour.
            if (cal.getTimeInMillis() == terazT) {
                for (i = 0; i < h.min.length; i++) {
                    if (h.min[i] >= teraz.get(Calendar.MINUTE)) {
                        ustMin(i);
                        break;
                    }
                    if (i == h.min.length - 1) {//nastepna godzina
                        nastGodz();
                        ustMin((byte) 0);
                    }
                }
            } else {
                ustMin((byte) 0);
            }
        }
        if (h.sek != null) {
            // Same rule for seconds: only a still-unchanged cal compares against the current
            // second, and running out of entries carries into the next minute.
            if (cal.getTimeInMillis() == terazT) {
                for (i = 0; i < h.sek.length; i++) {
                    if (h.sek[i] >= teraz.get(Calendar.SECOND)) {
                        ustSek(i);
                        break;
                    }
                    if (i == h.sek.length - 1) {//nastepna minuta
                        nastMin();
                        ustSek((byte) 0);
                    }
                }
            } else {
                ustSek((byte) 0);
            }
        }
        // A result not after the reference, for example when the current second itself is listed,
        // moves to the next listed second, which may carry through minute, hour and day.
        if (cal.getTimeInMillis() <= terazT) {
            nastSek();//jesli wynik jest przed/rownie "teraz" - zwieksz o sekunde
        }
        //Zabezpieczenie, ze godziny nie beda uruchamiane w przeszlosci
        while (cal.getTimeInMillis() <= terazT && r-- > 0) {
            nastepny(cal.getTimeInMillis());
            SZOBLogger.logln("[!!] Wykonanie harmonogramu zaplanowane na przeszłość");
        }
        return cal.getTimeInMillis();
    }

    /**
     * @return {poczatek, koniec lub Long.MAX_VALUE}
     */
    public long[] zakresObowiazywania(long teraz) {
        // Defaults mean no start limit (0) and no end (Long.MAX_VALUE); with neither date set they
        // are returned as is.
        final long[] d = new long[]{0, Long.MAX_VALUE};
        if (h.data0 == null && h.data1 == null) {
            return d;
        }
        // 0 stands for the current time, as in obowiazuje.
        if (teraz == 0) {
            teraz = System.currentTimeMillis();
        }
        cal.setTimeInMillis(teraz);
        final int rok = cal.get(Calendar.YEAR);
        if (h.data0 != null) {
            cal.setTime(h.data0);
            // A year of 1970 or earlier marks a date kept without its own year, so the year of
            // teraz is put in and the range recurs every year.
            if (cal.get(Calendar.YEAR) > 1970) {//Jesli nie odziedziczona data0
                d[0] = h.data0.getTime();
            } else {//Ustaw ten sam rok co teraz
                cal.set(Calendar.YEAR, rok);
                d[0] = cal.getTimeInMillis();
            }
        }
        // With only a start, the end stays Long.MAX_VALUE before the weekday narrowing.
        if (h.data1 == null) {
            return zakresDlaDT(d, teraz);
        }
        cal.setTime(h.data1);
        if (cal.get(Calendar.YEAR) > 1970) {//Jesli nie odziedziczona data
            d[1] = h.data1.getTime();
        } else {//Ustaw ten sam rok co teraz
            cal.set(Calendar.YEAR, rok);
            d[1] = cal.getTimeInMillis();
        }
        //Ujednolic - data1 musi wskazywac na systuacje w przyszlosci
        if (d[0] > d[1]) {
            if (teraz < d[0]) {
                //Cofnij data0 o 1 rok
                cal.setTimeInMillis(d[0]);
                cal.add(Calendar.YEAR, -1);
                d[0] = cal.getTimeInMillis();
            } else {
                //Przesun data1 o 1 rok
                cal.setTimeInMillis(d[1]);
                cal.add(Calendar.YEAR, 1);
                d[1] = cal.getTimeInMillis();
            }
        }
        return zakresDlaDT(d, teraz);
    }

    /**
     * W przypadku okresu ograniczonego dniami tygodnia {@link Harm#dtyg}:
     * zwroc tylko poczatek/koniec dnia aktualnego z zakresu {@link Harm#data0}
     * oraz {@link Harm#data1}, o ile podane
     */
    private long[] zakresDlaDT(long[] zakres, final long teraz) {
        if (h.dtyg != null) {
            final long z0;
            // The search starts at teraz when it lies inside the range, or at the range start when
            // that is still ahead; a range already over is returned unchanged.
            if (zakres[0] <= teraz && zakres[1] >= teraz) {
                z0 = teraz;
            } else if (zakres[0] <= teraz) {//Zakres juz minal
                return zakres;
            } else {
                z0 = zakres[0];
            }
            final int L = h.dtyg.length;
            long d0 = Long.MAX_VALUE;
            // For each listed weekday cal walks forward day by day from z0 (at most six steps) and
            // the earliest hit is kept; with z0 a Wednesday and dtyg {0, 4}, Friday (two days)
            // beats Monday (five).
            for (int i = 0; i < L; i++) {//Najbliższy dzień tygodnia z harm.
                cal.setTimeInMillis(z0);
                int nzDT = nzDTyg(h.dtyg[i]);
                // A weekday equal to z0's own ends the search at once, because nothing can be
                // nearer.
                if (cal.get(Calendar.DAY_OF_WEEK) == nzDT) {//Teraz?
                    d0 = cal.getTimeInMillis();
                    break;
                }
                while (cal.get(Calendar.DAY_OF_WEEK) != nzDT) {
                    cal.add(Calendar.DAY_OF_YEAR, 1);//Przesun dzien po dniu
                }
                long d = cal.getTimeInMillis();
                if (d < d0) {//znaleziono bliższy
                    d0 = d;
                }
            }
            // The window shrinks to that whole day, 00:00:00.000 to 23:59:59.999, with no further
            // check against the original end.
            cal.setTimeInMillis(d0);//Znaleziony dzien
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            zakres[0] = cal.getTimeInMillis();//Poczatek dnia
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            zakres[1] = cal.getTimeInMillis();//Koniec dnia
        }
        return zakres;
    }

    /**
     * @param teraz Jesli 0 - wybierz {@link System#currentTimeMillis()}
     * @return Czy data jest w zakresie obowiazywania
     */
    public boolean obowiazuje(final long teraz) {
        final long t = teraz == 0 ? System.currentTimeMillis() : teraz;
        long[] d = zakresObowiazywania(t);
        // For an on/off schedule with weekdays, t must lie inside the window and its Monday-based
        // weekday must appear in dtyg.
        if (h.dtyg != null && (h.typ & 2) != 0) {//Uwzglednij dzien tygonia
            if (!(d[0]<=t && d[1]>=t)) {
                return false;
            }
            cal.setTimeInMillis(t);
            final int dt = nrDTyg(cal.get(Calendar.DAY_OF_WEEK));
            final int L = h.dtyg.length;
            for (int i = 0; i < L; i++) {
                if (h.dtyg[i] == dt) {//Dzisiaj ten dzien tygodnia
                    return true;
                }
            }
            return false;
        }
        // Both ends are inclusive; with no dates and no weekdays the window covers every t.
        return d[0]<=t && d[1]>=t;
    }

    /**
     * @return czy obecny rok i harmonogram obowiazuje <br>
     * w przypadku harmonogramu terminowego uwzglednia to samo co {@link #obowiazuje(long)}
     */
    public final boolean jestRocznyObowiazuje(long teraz) {
        // Gives false whenever neither date is set, although obowiazuje alone would then be true
        // for any t.
        return (h.data0 != null || h.data1 != null) && obowiazuje(teraz);
    }

    /**
     * Fills from the smallest unit upward and writes into the Harm itself, so the change stays in
     * the schedule: a missing sek becomes {0}, then missing min and godz; a set sek leaves min and
     * godz untouched.
     */
    private void dopelnij() {
        if (h.sek == null) {
            h.sek = TAB0;
            if (h.min == null) {
                h.min = TAB0;
                if (h.godz == null) {
                    h.godz = TAB0;
                }
            }
        }
    }

    private void ustDMie(byte i) {
        // Calendar is lenient by default, so a day past the month's end rolls over, for example 31
        // in April gives 1 May.
        cal.set(Calendar.DAY_OF_MONTH, h.dmie[i]);
        dmiei = i;
    }

    private void ustDTyg(byte i) {
        // Setting DAY_OF_WEEK keeps cal in its current Monday-first week, so Sunday lands after
        // Saturday of that week.
        cal.set(Calendar.DAY_OF_WEEK, nzDTyg(h.dtyg[i]));
        dtygi = i;
    }

    /**
     * Without any day list the day simply advances by one; otherwise it steps to the next listed
     * day, wrapping into the next week or month after the last index. The hour is left as is, so
     * callers set it afterwards.
     */
    private void nastDzien() {
        if (h.dmie == null) {
            if (h.dtyg == null) {
                cal.add(Calendar.DAY_OF_WEEK, 1);
            } else {
                if (dtygi == h.dtyg.length - 1) {//nastepny tydzien
                    cal.add(Calendar.WEEK_OF_YEAR, 1);
                    ustDTyg((byte) 0);
                } else {
                    ustDTyg((byte) (dtygi + 1));
                }
            }
        } else if (dmiei == h.dmie.length - 1) {//nastepny miesiac
            cal.add(Calendar.MONTH, 1);
            ustDMie((byte) 0);
        } else {
            ustDMie((byte) (dmiei + 1));
        }
    }

    private void ustGodz(byte i) {
        cal.set(Calendar.HOUR_OF_DAY, h.godz[i]);
        godzi = i;
    }

    /**
     * Carries into the next day after the last listed hour, then takes the first hour; with no
     * hour list it adds one hour.
     */
    private void nastGodz() {
        if (h.godz == null) {
            cal.add(Calendar.HOUR_OF_DAY, 1);
        } else {
            if (godzi == h.godz.length - 1) {//nastepny dzien
                nastDzien();
                ustGodz((byte) 0);
            } else {
                ustGodz((byte) (godzi + 1));
            }
        }
    }

    private void ustMin(byte i) {
        cal.set(Calendar.MINUTE, h.min[i]);
        mini = i;
    }

    /**
     * Same carrying one level lower: the last listed minute leads to nastGodz and minute index 0.
     */
    private void nastMin() {
        if (h.min == null) {
            cal.add(Calendar.MINUTE, 1);
        } else {
            if (mini == h.min.length - 1) {//nastepna godzina
                nastGodz();
                ustMin((byte) 0);
            } else {
                ustMin((byte) (mini + 1));
            }
        }
    }

    private void ustSek(byte i) {
        cal.set(Calendar.SECOND, h.sek[i]);
        seki = i;
    }

    /**
     * Entry point of the carry chain used when the result is not after the reference.
     */
    private void nastSek() {
        if (h.sek == null) {
            cal.add(Calendar.SECOND, 1);
        } else {
            if (seki == h.sek.length - 1) {//nastepna minuta
                nastMin();
                ustSek((byte) 0);
            } else {
                ustSek((byte) (seki + 1));
            }
        }
    }

    /**
     * @return dla kalendarza (Sun, Mon, ...): 6, 0, ...
     */
    public static byte nrDTyg(int dt) {
        switch (dt) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;

        }
        // Any value outside Calendar's weekday constants falls back to Monday.
        return 0;
    }

    /**
     * Odwrotna nrDTyg;
     *
     * @return Dnia tygodnia, dla GregorianCalendar.DAY_OF_WEEK (1-7)
     */
    private static int nzDTyg(byte nr) {
        switch (nr) {
            case 0:
                return Calendar.MONDAY;
            case 1:
                return Calendar.TUESDAY;
            case 2:
                return Calendar.WEDNESDAY;
            case 3:
                return Calendar.THURSDAY;
            case 4:
                return Calendar.FRIDAY;
            case 5:
                return Calendar.SATURDAY;
            case 6:
                return Calendar.SUNDAY;
        }
        // Numbers outside 0..6 fall back to Monday.
        return Calendar.MONDAY;
    }

    /**
     * Statyczna metoda obliczania nastepnego uruchomienia
     */
    public static long nastepny(Harm h) {
        // Uses a fresh instance, so the result is relative to the current time and no index state
        // is shared.
        return new HarmKalendarz(h).nastepny();
    }

    /**
     * Przetłumacz nazwe dnia tygodnia na wartosc
     *
     * @param s nazwa dnia tygodnia
     * @return wartosc dla {@link Harm#dtyg} lub -1
     */
    public static int pobierzDT(String s) {
        // Any exception, such as for a null or empty string where charAt(0) fails, is swallowed
        // and gives -1.
        try {
            s = s.trim();
            // Lower-casing happens only when the first character is not lower case, so an input
            // like "pOn" keeps its case and matches no entry.
            if (!Character.isLowerCase(s.charAt(0))) {
                s = s.toLowerCase();
            }
            switch (s) {
                case "pon":
                case "po":
                case "mo":
                case "mon":
                case "poniedziałek":
                case "monday":
                    return 0;
                case "wto":
                case "wt":
                case "tu":
                case "tue":
                case "wtorek":
                case "tuesday":
                    return 1;
                case "sro":
                case "śro":
                case "sr":
                case "śr":
                case "we":
                case "wed":
                case "środa":
                case "sroda":
                case "wednesday":
                    return 2;
                case "czw":
                case "cz":
                case "th":
                case "thu":
                case "czwartek":
                case "thursday":
                    return 3;
                case "pia":
                case "pią":
                case "pt":
                case "fr":
                case "fri":
                case "piątek":
                case "piatek":
                case "friday":
                    return 4;
                case "sob":
                case "so":
                case "sat":
                case "sa":
                case "sobota":
                case "saturday":
                    return 5;
                case "nie":
                case "nd":
                case "sun":
                case "su":
                case "niedziela":
                case "sunday":
                    return 6;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

}
