/*
 * Checked exception with a message and optional cause, convertible into a Result of type 3 that
 * carries that cause.
 */
package pl.garnetra.agent;

import pl.garnetra.object.Result;

public class ExecutionException
     extends Exception
{
  public Exception cause;
  public ExecutionException(String msg)
  {
    super(msg);
  }
  
  public ExecutionException(String msg, Exception ex)
  {
    super(msg);
    cause = ex;
  }
  
  /**
   * The wrapped exception is not stored as cause; only its message survives, or its toString when
   * the message is null.
   */
  static public ExecutionException fromEx(Exception ex)
  {
    String s = ex.getMessage();
    if(s == null) s = ex.toString();
    return new ExecutionException(s);
  }
  
  public Result getResult()
  {
    Result res = new Result(getMessage());
    res.type = 3;
    res.exc = cause;
    return res;
  }
  
  public String toString()
  {
    String s = super.getMessage();
    if(s != null) return s;
    return super.toString();
  }
}
