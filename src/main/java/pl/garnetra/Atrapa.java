/*
 * A ResourceBundle that answers every lookup with the key itself and, acting as its own
 * enumeration, reports that it holds no keys.
 */
package pl.garnetra;

import java.util.Enumeration;
import java.util.ResourceBundle;

class Atrapa extends ResourceBundle implements Enumeration<String> {

    @Override
    protected Object handleGetObject(String key) {
        return key;
    }

    @Override
    public Enumeration<String> getKeys() {
        return this;
    }

    @Override
    public boolean hasMoreElements() {
        return false;
    }

    @Override
    public String nextElement() {
        return "";
    }
    
}
