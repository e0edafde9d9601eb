package pl.garnetra.system.modul.alarmy;

import pl.garnetra.system.event.Alarm;

/** klasa implementująca ten interfejs otrzymuje informacje o alarmach
 */
public interface WeryfikatorAlarmow
{
	/**
	 * One callback per alarm event kind; the alarm is passed in and nothing is returned.
	 */
	void nowy(final Alarm alarm);
	void edycja(final Alarm alarm);
	void koniec(final Alarm alarm);
}
