package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.FloatValue;

/// Pokazuje info o zuyciu pamieci w maszynie wirtualnej
/**
 * setValue() - wolna pamięć w KB
 * <br>setValue("free",x) - wolna pamięc w KB
 * <br>setValue("total",x) - całkowita dostępna pam. w KB
 */
public class Memory extends SZOBBaseObject {

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
    }

    @Override
    public void updateState() throws Exception {
        long fm = Runtime.getRuntime().freeMemory();
        SZOBLogger.logln("[.] FreeMemory[B]: " + fm);
        // Bytes are converted to KB through a double, e.g. 2097152 B gives 2048.0.
        double d = fm;
        d /= 1024;
        float f = (float) d;
        // The main value and "free" both hold free memory in KB.
        setValue(f);
        setValue("free", new FloatValue(f));

        fm = Runtime.getRuntime().totalMemory();
        SZOBLogger.logln("[.] TotalMemory[B]: " + fm);
        d = fm;
        d /= 1024;
        float t = (float) d;
        setValue("total", new FloatValue(t));

    }

    @Override
    public void close() {
    }
}
