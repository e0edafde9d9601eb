/*
 * A placeholder object with empty configuration, polling and cleanup.
 */
package pl.garnetra.baseobject;

import pl.garnetra.Atrybuty;

//Obiekt NULL
/**
 * Obiekt który nie nic nie robi
 */
public class Null extends SZOBBaseObject {

    @Override
    public void setConfig(Atrybuty conf) throws Exception {
    }

    @Override
    public void updateState() throws Exception {
    }

    @Override
    public void close() {
    }

    /**
     * Creates one without setConfig, setting only its name and the type "Null".
     */
    public static SZOBBaseObject nowy(String name) {
        Null n = new Null();
        n.name = name;
        n.type = "Null";
        return n;
    }

}
