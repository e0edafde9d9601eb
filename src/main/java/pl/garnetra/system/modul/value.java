/*
 * Adds a function named "value" that returns the latest numeric value of a system object, taking
 * the object's number as its argument. getValue converts the first argument to an int, looks up
 * the last value through Obliczenia.objMan as the system client and returns it. Every error is an
 * ExecutionException with a text loaded once from Teksty.
 */
package pl.garnetra.system.modul;

import pl.zensalia.rachmistrz.function;
import pl.garnetra.Teksty;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.serwer.Klient;

class value extends function {

    private static final String T_BLAD_SKLADNI;
    private static final String T_OCZEKIWANO_LICZBY;
    private static final String T_ZLY_NROB;
    private static final String T_ZLY_FORMAT;

    /**
     * Runs once when the class loads, so message texts are fixed for the life of the process.
     */
    static
    {
        Teksty t = new Teksty();
        T_BLAD_SKLADNI = t.tekst("obl.bladskladni");
        T_OCZEKIWANO_LICZBY = t.tekst("obl.oczekiwanoliczby");
        T_ZLY_NROB = t.tekst("obl.zlynrob");
        T_ZLY_FORMAT = t.tekst("obl.zlyformat");
    }

    @Override
    public String getName() {
        return "value";
    }

    public Object getValue(Object[] os) throws Exception
    {
        // Only the first argument is used; an empty or missing argument list is a syntax error.
        if (os != null && os.length >= 1)
        {
            int nrob;
            if (os[0] instanceof Number)
            {
                // Any Number is truncated, so 3.9 becomes object 3.
                nrob = ((Number) os[0]).intValue();
            }
            else
            {
                try
                {
                    // Other values are parsed as text: "12" gives 12, but "12.0" or null fails.
                    nrob = Integer.parseInt(String.valueOf(os[0]));
                }
                catch (Exception E)
                {
                    throw new ExecutionException(T_OCZEKIWANO_LICZBY);
                }
            }
            // Zero and negative numbers are rejected before any lookup.
            if (nrob <= 0)
            {
                throw new ExecutionException(T_ZLY_NROB);
            }
            SZOBObj obj = Obliczenia.objMan.getLastValue(nrob, Klient.getSystemKlient());
            if (obj.isNumberValue())
            {
                return obj.getNumberValue();
            }
            // A non-numeric value fails, and the message names the object.
            throw new ExecutionException(T_ZLY_FORMAT + ' ' + obj.name);
        }
        else
        {
            throw new ExecutionException(T_BLAD_SKLADNI);
        }
    }

}
