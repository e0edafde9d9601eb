/*
 * Background thread that keeps the agent logged in to the server. Each pass reads address, port
 * and password from the agent's configuration, connects, logs in, distributes an event of type 24
 * and then calls polaczony(). When that call returns the link counts as dropped, and the loop
 * waits 30 s before reconnecting. On failure it drops and redials the dial-up connection named by
 * modem_conn through rasdial, when that key is set.
 */
package pl.garnetra.agent;

import pl.garnetra.MD5;
import pl.garnetra.SZOBLogger;
import pl.garnetra.object.Login;
import pl.garnetra.system.event.Event;

public class Lacznik
     extends Thread
{

  private Agent agent;
  private Exception ex = new Exception();
  public Lacznik(Agent agent)
  {
    this.agent = agent;
    start();
  }

  public void run()
  {
    try
    {
      while (true)
      {
        try
        {
          // Address and port default to localhost and 5000 when the keys are absent.
          String serwadd = agent.konf.getProperty("serwerip", "localhost");
          int serwport =
              Integer.parseInt(agent.konf.getProperty("serwerport", "5000"));
          agent.serw.polacz(serwadd, serwport);
          String pass = agent.konf.getProperty("pass", "serwer");
          pass = MD5.koduj(pass);
          Login login = new Login(agent.name, pass, (byte) (0));
          agent.serw.loguj(login);
          agent.distribute(new Event((byte) 24));
          SZOBLogger.logln(agent.serw.info);
          agent.serw.polaczony();
          agent.serw.logged = false;
          String msg = "Polaczenie " + agent.serw.lacze + " zostalo zerwane.";
          // ex holds the last reported error text, so a following failure with the same text is
          // not logged again.
          ex = new Exception(msg);
          SZOBLogger.logln(msg);
          sleep(30000);
        }
        catch (InterruptedException ie)
        {
          //dzialanie przerwane wiec wychodze
          throw ie;
        }
        catch (Exception E)
        {
          agent.serw.logged=false;
          rozlaczModem();
          polaczenie();
          // A repeated error waits 20 + 20 = 40 s before retrying; a new one is logged and waits
          // 20 s.
          if (E.toString().equals(ex.toString()))
          {
            sleep(20000);
          }
          else
          {
            SZOBLogger.logln("Lacznik:"+E.toString());
          }
          sleep(20000);
          ex = E;
        }
      } //while true
    }
    catch (Exception E)
    {
      SZOBLogger.logln("Lacznik skonczyl dzialanie z powodu bledu:" + E.toString());
    }
  }

  /**
   * Returns the login flag, which the loop clears whenever the connection ends or fails.
   */
  public boolean podlaczony()
  {
    return agent.serw.logged;
  }

  private void polaczenie()
  {
    ProcessInvoker pi = null;
    try
    {
      String conn = agent.konf.getProperty("modem_conn");
      if(conn == null) return;
      SZOBLogger.logln("Lacznik: Ustanawiam polaczenie " + conn);
      pi = new ProcessInvoker("rasdial \""+conn+"\"");
      pi.start();
      // join waits at most 20 s, and a nonzero result() counts as failure and is only logged; the
      // process thread is interrupted afterwards whenever it was created.
      pi.join(20000);
      if (pi.result() != 0) throw new Exception(
          "Proba polaczenia nie powiodla sie.");
    }
    catch (Exception E)
    {
      String msg = E.getMessage();
      if(msg == null) msg = E.toString();
      SZOBLogger.logln("Lacznik:" + msg);
    }
    if (pi != null) pi.interrupt();
  }

  public void rozlaczModem()
  {
    ProcessInvoker pi = null;
    try
    {
      String conn = agent.konf.getProperty("modem_conn");
      if(conn == null) return;
      // The server link is closed before the dial-up connection is dropped.
      agent.serw.koniec();
      StringBuilder command = new StringBuilder();
      command.append("cmd /C rasdial \"");
      command.append(conn);
      command.append("\" /DISCONNECT");
      pi = new ProcessInvoker(command.toString());
      pi.start();
      pi.join(20000);
      if (pi.result() != 0) throw new Exception(
          "Proba rozlaczenia nie powiodla sie.");
    }
    catch (Exception E)
    {
      String msg = E.getMessage();
      if(msg == null) msg = E.toString();
      SZOBLogger.logln("Lacznik:" + msg);
    }
    if(pi != null) pi.interrupt();
  }
}
