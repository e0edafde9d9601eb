/*
 * Background daemon that periodically reclaims memory and prunes stale data for one agent. Every t
 * seconds it requests garbage collection and finalization and cleans stale references in the
 * agent's dm entries. Every 21st pass it also checks log files, deletes old files in temp/ and
 * log/, and asks the agent's database to clear old entries.
 */
package pl.garnetra.agent;

import java.io.File;

import pl.garnetra.SZOBLogger;

public class Czyszczenie
     extends Thread
{
  private int t;
  private Agent agent;
  private byte n = 0;

  public Czyszczenie(Agent agent, int t)
  {
    super("Czyszczenie");
    this.agent = agent;
    this.t = t;
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
    start();
  }

  public void run()
  {
    // An interrupt during any sleep ends the thread; errors inside the helpers are swallowed and
    // the loop continues.
    try
    {
      while (true)
      {
        sleep(1000 * t);
        System.gc();
        System.runFinalization();
        sleep(500);
        dmClean();
        // n is compared before it is incremented, so the branch runs when n was 20, on passes 21,
        // 42 and so on, after which n restarts at 0.
        if(n++ == 20)
        {
          sleep(500);
          SZOBLogger.sprawdzPliki(255,35);
          sleep(500);
          pliki("temp/", (byte)4);
          sleep(500);
          pliki("log/", (byte)40);
          n=0;
          baza();
        }
      }
    }
    catch (InterruptedException e)
    {
    }
  }

  private void baza()
  {
    try
    {
      agent.bd.wyczyscStare();
    }
    catch (Exception e)
    {
    }
  }
  
  private void dmClean()
  {
    try
    {
      if(agent == null || agent.dm == null) return;
      for (int i = 0; i < agent.dm.size(); i++)
      {
        agent.dm.elementAt(i).cleanUpStaleContainerReferences();
        agent.dm.elementAt(i).cleanUpStalePathReferences();
      }
    }
    catch (Exception e)
    {
    } 
  }
  
  private void pliki(String kat, byte dni)
  {
    try
    {
      File katTmp = new File(kat);
      File[] pliki = katTmp.listFiles();
      // The long literal keeps the product in long arithmetic: 4 days gives 345600000 ms and 40
      // days 3456000000, which would not fit in an int.
      long term = System.currentTimeMillis() - dni*86400000L;
      File plik;
      long tPlik;
      for (int i = 0; i < pliki.length; i++)
      {
        plik = pliki[i];
        tPlik = plik.lastModified();
        if(tPlik < term)
          if(plik.delete()) System.out.println("Usunalem stary plik temp.");
      }
    }
    catch (Exception e)
    {
    }
  }
  
}
