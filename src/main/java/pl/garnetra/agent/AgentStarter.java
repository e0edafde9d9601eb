/*
 * Keeps one agent running in a background thread and replaces it on request. The constructor loads
 * agent.conf and starts the thread only if loading succeeded. run() then builds an Agent from that
 * configuration and waits on its own monitor until restart() sets the pending flag. It then shuts
 * the agent down, pauses and builds a fresh one. restart() and run() share restartRequested
 * through the static instance, both under that instance's monitor.
 */
package pl.garnetra.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import pl.garnetra.SZOBLogger;
import pl.garnetra.SZOBSystem;

public class AgentStarter
     extends Thread
{
  Properties konf;
  private static AgentStarter instance;
  private boolean restartRequested;

  public AgentStarter()
  {
    try
    {
      File plik = new File("agent.conf");
      FileInputStream fis = new FileInputStream(plik);
      try
      {
        konf = new Properties();
        konf.load(fis);
      }
      finally
      {
        fis.close();
      }
    }
    catch (FileNotFoundException E)
    {
      SZOBLogger.logln(
       "Nie znaleziono pliku z konfiguracja \"agent.conf\". Uruchomienie niepowiodlo sie.");
      return;
    }
    catch (IOException E)
    {
      SZOBLogger.logln(
       "Blad podczas ladowanie konfiguracji z pliku \"agent.conf\". Uruchomienie niepowiodlo sie.");
      SZOBLogger.logln(E.getMessage());
      return;
    }
    // instance is set only after the configuration loaded, so restart() does nothing when startup
    // failed.
    instance = this;
    start();
  }

  public static void restart()
  {
    if (instance == null) return;
    synchronized (instance)
    {
      // Setting the flag before notify keeps a restart that arrives while the old Agent is still
      // being built; run() sees the flag and skips the wait.
      instance.restartRequested = true;
      instance.notify();
    }
  }

  public void run()
  {
    Agent agent;
    while (true)
    {
      try
      {
        while (true)
        {
          SZOBLogger.logln("Uruchamiam Agenta");
          SZOBLogger.logln("wer: " + SZOBSystem.wer());
          agent = new Agent(konf);
          synchronized (this)
          {
            // Blocks until restart() notifies, unless a restart is already pending; a spurious
            // wakeup restarts the agent too.
            if (!restartRequested) wait();
            restartRequested = false;
          }
          // Fixed delays: 3 s before koniec(), then 1.5 s on each side of the garbage collection
          // and finalization requests.
          Thread.sleep(3000);
          agent.koniec();
          Thread.sleep(1500);
          System.gc();
          System.runFinalization();
          Runtime.getRuntime().gc();
          Thread.sleep(1500);
        }
      }
      catch (Exception E)
      {
        // Any exception, including one from the Agent constructor or an interrupt, is logged and
        // the outer loop starts a new agent, so this thread does not end.
        SZOBLogger.logln("Nieprzewidziany blad:\n" + E.toString());
      }
    } //while true
  }

  public static void main(String[] args)
  {
    new AgentStarter();
  }

  private void nowaJava()
  {
    try
    {
      Runtime.getRuntime().exec("java pl.garnetra.agent.AgentStarter");
    }
    catch (IOException ex)
    {
      SZOBLogger.logln("nowaJava:" + ex.toString());
    }
  }

}
