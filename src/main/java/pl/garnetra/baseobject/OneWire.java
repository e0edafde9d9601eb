/*
 * Reads one 1-Wire temperature sensor, chosen by id, into the object's value. setConfig opens the
 * named adapter, or the default one, and keeps the configuration so that updateState can free and
 * reopen the adapter when a read fails. setConfig must therefore run before polling. close
 * releases the port.
 */
package pl.garnetra.baseobject;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.TemperatureContainer;

import pl.garnetra.Atrybuty;
import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;

/// Odczyt temperatury z termometrów na szynie 1-Wire
/// Konfiguracja:
/**
 * id
 * <br>adapter.name
 * <br>adapter.port
 */
public class OneWire extends SZOBBaseObject {

    @Override
    public void setConfig(Atrybuty konf) throws Exception {
        owID = konf.wartosc("id", owID).toString();

        this.konf = konf;
        try {
            if (konf.wartosc("adapter.name") != null)
                access = OneWireAccessProvider.getAdapter(konf.wartosc("adapter.name").toString(), konf.wartosc("adapter.port").toString());
            else
                access = OneWireAccessProvider.getDefaultAdapter();
        } catch (Exception E) {
            SZOBLogger.logln("Blad przy getAdapter.");
            throw E;
        }
    }

    @Override
    public void updateState() throws Exception {
        tc = null;
        OneWireContainer owc = null;
        // If the lookup throws or returns null, the finally replaces the outcome with a not-found
        // ExecutionException; likewise, a device that isn't a TemperatureContainer has its
        // ClassCastException replaced by an invalid-device error below.
        try {
            owc = access.getDeviceContainer(owID);
        } finally {
            if (owc == null) throw new ExecutionException("Nie znaleziono urządzenia.");
        }
        try {
            tc = (TemperatureContainer) owc;
        } finally {
            if (tc == null) throw new ExecutionException("Nieprawidłowe urządzenie.");
        }
        if (tc == null) throw new ExecutionException("Nieprawidłowe urządzenie.");

        // One retry: after 100 ms the port is freed, the adapter is reopened through setConfig and
        // the container is fetched again; a second failure propagates. The conversion below is
        // retried once without reopening.
        try {
            state = tc.readDevice();
        } catch (Exception E) {
            SZOBLogger.logln("Powtarzam readDevice.");
            Thread.sleep(100);
            access.freePort();
            setConfig(konf);
            tc = (TemperatureContainer) access.getDeviceContainer(owID);
            state = tc.readDevice();
        }
        try {
            tc.doTemperatureConvert(state);
        } catch (Exception E) {
            SZOBLogger.logln("Powtarzam doTemperatureConvert");
            Thread.sleep(100);
            tc.doTemperatureConvert(state);
        }

        double temp;
        try {
            temp = tc.getTemperature(state);
        } catch (Exception E) {
            SZOBLogger.logln("Blad przy getTemperature.");
            throw E;
        }
        SZOBLogger.logln(name + ": " + temp + " *C");
        // A reading of exactly 85.0 is rejected and the previous value is kept.
        if (temp == 85.0) throw new ExecutionException("Nieprawidlowa wartośc");
        this.setValue((float) temp);
    }

    @Override
    public void close() {
        try {
            if (access != null){
                // Nulling access makes a second close a no-op; errors are only logged.
                access.freePort();
                access = null;
            }
        } catch (Exception e) {
            SZOBLogger.logln("OneWire.close:" + e.toString());
        }
    }

    private TemperatureContainer tc;
    private DSPortAdapter access;
    private String owID;
    /**
     * Raw device state from readDevice, shared by the conversion and temperature reads.
     */
    private byte[] state;
    private Atrybuty konf;

    /**
     * Only configures and prints value without polling, then releases the port.
     */
    public static void main(String[] args) {
        OneWire o = new OneWire();
        Atrybuty konf = new Atrybuty();
        konf.ustaw("id", "a40000003F339E28");
        try {
            o.setConfig(konf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println(o.value);

        o.close();
    }
}
