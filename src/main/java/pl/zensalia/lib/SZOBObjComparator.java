/*
 * Orders SZOBObj objects by name using a default-locale Collator, shared through one lazily
 * created instance.
 */
package pl.zensalia.lib;

import java.text.Collator;
import java.util.Comparator;

import pl.garnetra.object.SZOBObj;

public class SZOBObjComparator implements Comparator<SZOBObj> {

  private final static Comparator<Object> COMP = Collator.getInstance();
  private static SZOBObjComparator instance = null;

  private SZOBObjComparator() {
  }

  public int compare(SZOBObj e1, SZOBObj e2) {
    // Null names sort after every non-null name, and two null names compare equal.
    if (e1.name == null && e2.name == null)
      return 0;
    if (e1.name == null)
      return 1;
    if (e2.name == null)
      return -1;
    return COMP.compare(e1.name, e2.name);
  }

  public static SZOBObjComparator getInstance() {
    if (instance == null) {
      instance = new SZOBObjComparator();
    }
    return instance;
  }
}
