/*
 * Simulates cash-register takings. Each poll may fail by the err percentage; otherwise the main
 * value, a receipt count, grows by a random 0 to max, and the "k" amount grows by a random 0 to
 * maxK times 100. A value that can't be read restarts at 0.
 */
package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.object.NumberValue;

/// Symulator wpłat w kasie
/**
 * setValue() - liczba paragonów
 * <br>setValue("k",x) - kwota
 */
public class Paragony extends SZOBBaseObject {
    int max = 10;
    int maxK = 300;
    int err = 0;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        // A parse failure skips the remaining parameters. maxK is scaled by 100 only when it
        // parses, so maxK 300 yields steps of up to 30000.
        try {
            max = Integer.parseInt(conf.wartosc("max", max).toString());
            maxK = Integer.parseInt(conf.wartosc("maxK", maxK).toString());
            maxK *= 100;
            err = Integer.parseInt(conf.wartosc("err", err).toString());
        } catch (Exception e) {
        }

    }

    @Override
    public void updateState() throws Exception {
        // Draws 1 to 101, so err 5 fails the poll for draws up to 4.
        int i = Math.round((float) (Math.random() * 100)) + 1;
        if (err > i) throw new ExecutionException("Błąd udczytu");

        i = Math.round((float) (Math.random() * (max)));
        try {
            int war = getIntValue();
            setValue(war + i);
        } catch (Exception E) {
            setValue(0);
        }

        i = Math.round((float) (Math.random() * (maxK)));
        try {
            // A missing or non-numeric "k" makes this throw and resets the amount to 0.
            int war = ((NumberValue) getValue("k")).intValue();
            setValue("k", war + i);
        } catch (Exception E) {
            setValue("k", 0);
        }
    }

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();
        form.addIntParametr("max", 0, 100, 0);
        form.addParametrLabel("max", "Przyrost");
        form.addParametrInfo("max", "Maksymalny jedno razowy przyrost. Przyrost jest za każdym razem losowany");

        form.addIntParametr("maxK", 0, 100, 0);
        form.addParametrLabel("maxK", "Kwota [zł]");
        form.addParametrInfo("maxK", "Maksymalny przyrost kwoty. Przyrost jest za każdym razem losowany");

        form.addIntParametr("err", 0, 100, 0);
        form.addParametrLabel("err", "Błędy [%]");
        return form.getForm();
    }

    @Override
    public void close() {
    }
}
