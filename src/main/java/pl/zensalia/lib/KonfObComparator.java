/*
 * Orders KonfOb objects by name using a default-locale Collator, shared through one lazily created
 * instance.
 */
package pl.zensalia.lib;

import java.text.Collator;
import java.util.Comparator;

import pl.garnetra.KonfOb;

public class KonfObComparator implements Comparator<KonfOb> {

  private final static Comparator<Object> COMP = Collator.getInstance();
  private static KonfObComparator instance = null;

  private KonfObComparator() {
  }

  public int compare(KonfOb e1, KonfOb e2) {
    return COMP.compare(e1.name, e2.name);
  }

  public static KonfObComparator getInstance() {
    if (instance == null) {
      instance = new KonfObComparator();
    }
    return instance;
  }
}
