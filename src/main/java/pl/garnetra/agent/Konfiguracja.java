/*
 * String settings, read with or without a fallback value.
 */
package pl.garnetra.agent;

public interface Konfiguracja
{
  void setProperty(String key, String value);

  String getProperty(String key, String empty);

  String getProperty(String key);
}
