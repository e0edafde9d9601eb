/*
 * File filter accepting names that are exactly nazwa followed by roz, checked by length, prefix
 * and suffix.
 */
package pl.garnetra.agent;

import java.io.File;
import java.io.FileFilter;

class Filtr
     implements FileFilter
{
  public String nazwa;
  public String roz;

  public Filtr(String nazwa, String roz)
  {
    this.nazwa = nazwa;
    this.roz = roz;
  }

  public boolean accept(File f)
  {
    if(f.getName().length() != nazwa.length() + roz.length()) return false;
    return (f.getName().startsWith(nazwa) && f.getName().endsWith(roz));
  }
}
