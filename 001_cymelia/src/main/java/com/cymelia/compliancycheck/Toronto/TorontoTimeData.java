/*
 * Stores named time sets in four maps, split into service periods and service hours and into
 * inbound and outbound. Each add method appends a time period to the set of that name, creating it
 * with its direction flag on first use. The lookups return null for an unknown name, which
 * PassengerCapacityLevelRequirements treats as a missing service hour.
 */
package com.cymelia.compliancycheck.Toronto;

import java.util.HashMap;
import java.util.Map;

public class TorontoTimeData {
	private Map<String, TorontoTimeSet> inboundServicePeriods = new HashMap<>();
	private Map<String, TorontoTimeSet> outboundServicePeriods = new HashMap<>();
	private Map<String, TorontoTimeSet> inboundServiceHours = new HashMap<>();
	private Map<String, TorontoTimeSet> outboundServiceHours = new HashMap<>();

	public void addInboundServicePeriod(String name, int inizio, int fine) {
		// getOrDefault builds a new set on each call, but the put only stores it when the name is
		// new; repeated names add periods to the same set, e.g. two calls for AM with 7-8 and 8-9
		// leave one set holding both.
		TorontoTimeSet tts = inboundServicePeriods.getOrDefault(name, new TorontoTimeSet(name, true));
		tts.addTimePeriod(inizio, fine);
		inboundServicePeriods.put(name, tts);
	}

	public void addOutboundServicePeriod(String name, int inizio, int fine) {
		TorontoTimeSet tts = outboundServicePeriods.getOrDefault(name, new TorontoTimeSet(name, false));
		tts.addTimePeriod(inizio, fine);
		outboundServicePeriods.put(name, tts);
	}

	public void addInboundServiceHour(String name, int inizio, int fine) {
		TorontoTimeSet tts = inboundServiceHours.getOrDefault(name, new TorontoTimeSet(name, true));
		tts.addTimePeriod(inizio, fine);
		inboundServiceHours.put(name, tts);
	}

	public void addOutboundServiceHour(String name, int inizio, int fine) {
		TorontoTimeSet tts = outboundServiceHours.getOrDefault(name, new TorontoTimeSet(name, false));
		tts.addTimePeriod(inizio, fine);
		outboundServiceHours.put(name, tts);
	}

	public TorontoTimeSet getInboundServicePeriodByName(String name) {
		return inboundServicePeriods.get(name);
	}

	public TorontoTimeSet getOutboundServicePeriodByName(String name) {
		return outboundServicePeriods.get(name);
	}

	public TorontoTimeSet getInboundServiceHourByName(String name) {
		return inboundServiceHours.get(name);
	}

	public TorontoTimeSet getOutboundServiceHourByName(String name) {
		return outboundServiceHours.get(name);
	}
}
