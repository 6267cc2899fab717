/*
 * Holder for timetable export parameters: a date, a start hour, a duration and a simulation area.
 * All are set once in the constructor and read through getters.
 */
package com.cymelia.micro;

import com.cymelia.ot.AreaSimulazione;

import java.util.Date;

public class DatiExportTimetable
{
private final Date selectedDate;
private final int startHour;
private final int duration;
private final AreaSimulazione simArea;

		public DatiExportTimetable(Date selectedDate, int startHour, int duration, AreaSimulazione simArea)
		{
			this.selectedDate=selectedDate;
			this.startHour=startHour;
			this.duration=duration;
			this.simArea=simArea;
		}

		public Date getSelectedDate() {
			return selectedDate;
		}

		public int getStartHour() {
			return startHour;
		}

		public int getDuration() {
			return duration;
		}

		public AreaSimulazione getSimArea() {
			return simArea;
		}
}
