/*
 * An action that parses "out" once as an integer in setConfig and writes that same value to the
 * target object through setState on every updateState.
 */
package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.object.SZOBValue;

/// Ustawienie wyjść urządzenia Profibus

/**
 * obiekt
 */
public class ProfibusUstaw extends Akcja {

    private int wy;
    private SZOBValue v;

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
        wy = ConfigUtil.getIntConfParam(conf, "out", 0);
        v = new SZOBValue();
        v.setValue(wy);
    }

    /**
     * Forwards the configuration straight to the target, so obiekt must be set before this is
     * called.
     */
    @Override
    public void setObiektConfig(Atrybuty conf) throws Exception {
        obiekt.setConfig(conf);
    }

    @Override
    public void updateState() throws Exception {
        obiekt.setState(v);
    }

    @Override
    public void close() {
    }

    public static Atrybuty getForm() {
        ConfigUtil form = new ConfigUtil();

        form.addParametr("out", "0");
        form.addParametrLabel("out", "Wyjscia");
        form.addParametrInfo("out", "Wyjścia do ustawianie. Pojedyńcza wartość lub lista bajtów odzielona przecinkami");
        return form.getForm();
    }
}
