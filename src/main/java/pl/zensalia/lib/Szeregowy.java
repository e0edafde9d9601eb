/*
 * Contract for writing an object to a DataOutput and reading it back from a DataInput.
 */
package pl.zensalia.lib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Szeregowy {

  public void wpisz(DataOutput dos) throws IOException;

  public void czytaj(DataInput dos) throws IOException;

}
