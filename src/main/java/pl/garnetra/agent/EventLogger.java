/*
 * Writes selected events to the log, one line each. Types -1 and 2 give source and text, with 2
 * prefixed "Alarm.". Types 12 and 13 give the text with the event's object and second object
 * appended when present. These same four types go to EventReceiver at construction, and any other
 * type reaching eventReceived is ignored.
 */
package pl.garnetra.agent;

import pl.garnetra.SZOBLogger;
import pl.garnetra.system.event.Event;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.event.EventReceiver;

public class EventLogger
     extends EventReceiver
{

  public EventLogger(EventDistributor dist)
  {
    super(dist, new byte[]
          {
          2,
          13, 12, -1,
    });
  }

  public void eventReceived(Event event)
  {
    StringBuilder s = new StringBuilder();
    try
    {
      switch (event.type)
      {
        case -1:
          s.append(event.source);
          s.append(": ").append(event.text);
          break;
        case 2:
          s.append("Alarm.");
          s.append(event.source);
          s.append(": ").append(event.text);
          break;
        case 12:
        case 13:
          s.append("[!] ").append(event.text);
          if (event.szobObj != null)
          {
            s.append(' ');
            s.append(event.szobObj);
          }
          if (event.object2 != null)
          {
            s.append(' ');
            s.append(event.object2);
          }
          break;
        default:
          return;
      }
      String out = s.toString();
      SZOBLogger.logln(out);
    }
    catch (Exception E)
    {
      SZOBLogger.logln("EventLogger:" + E.toString());
    }
  }

}
