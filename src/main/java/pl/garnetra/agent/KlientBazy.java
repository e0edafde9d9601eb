/*
 * Contract for classes holding a database connection and its LacznikBazy.
 */
package pl.garnetra.agent;

import java.sql.Connection;

public interface KlientBazy
{
  public void newConn(Connection c);
  public Connection getConn();
  public LacznikBazy getLacznik();
}
