/*
 * Vector that keeps SZOBObj elements ordered by name, inserting each one before the first element
 * whose name sorts after it.
 */
package pl.garnetra.agent;

import java.util.Vector;

import pl.garnetra.object.SZOBObj;

public class AlfabVector
     extends Vector<SZOBObj>
{

  @Override
  public synchronized void addElement(SZOBObj obj)
  {
    int l = 0;
    SZOBObj it;
    for (int i = 0; i < size(); i++)
    {
      l = 0;
      it = this.elementAt(i);
      if(it.name.charAt(l) > obj.name.charAt(l))
      {
        insertElementAt(obj, i);
        return;
      }
      // Walks the shared prefix: "ab" lands before "abc", while an equal name goes after the
      // existing ones.
      while(it.name.charAt(l)== obj.name.charAt(l))
      {
        if(++l >= it.name.length())
          break;
        if(l >= obj.name.length() || it.name.charAt(l) > obj.name.charAt(l))
        {
          insertElementAt(obj, i);
          return;
        }
      }
    }
    add(size(), obj);
  }

}
