/*
 * A test link that performs no input or output: setConfig, open, resume, pause and close only log
 * a message, and isOpen always reports the link as open.
 */
package pl.garnetra.lacze;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.SZOBLogger;

/**
 * Łącze testowe - jedynie wypisuje komunikaty o swoich operacjach.
 */
public class LaczeTest extends Lacze
{
 /**
  * The passed configuration is ignored, so values entered in the getForm fields change nothing
  * here.
  */
 public void setConfig(Atrybuty conf) throws Exception
 {
  SZOBLogger.logln("Lącze testowe, konfigurowanie");
 }

 public void open() throws Exception
 {
  SZOBLogger.logln("Lącze testowe otwarte");
 }

 public void resume() throws Exception
 {
  SZOBLogger.logln("Lącze testowe wznowone");
 }

 public void pause()
 {
  SZOBLogger.logln("Lącze testowe uśpione");
 }

 public void close()
 {
  SZOBLogger.logln("Lącze testowe zamkniete");
 }

 public static Atrybuty getForm()
 {
  ConfigUtil form = new ConfigUtil();
  form.addParametr("port");
  // Integer parameter nr accepts 0 to 10 and defaults to 1.
  form.addIntParametr("nr",0,10,1);
  return form.getForm();
 }

 public boolean isOpen()
 {
  // True even before open or after close, so callers never see this link as closed.
  return true;
 }

}
