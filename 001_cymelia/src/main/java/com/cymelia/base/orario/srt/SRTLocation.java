package com.cymelia.base.orario.srt;

import java.util.Objects;

/**
 * A location of the SRT database placed at one pass (1-based position) of the train path. The
 * same location visited twice gives two different SRTLocations.
 */
class SRTLocation {

	private final Location location;
	private final int position;

	SRTLocation(Location location, int position) {
		this.location = location;
		this.position = position;
	}

	Location getLocation() {
		return location;
	}

	int getPosition() {
		return position;
	}

	/**
	 * Both location and position take part. Two passes through one location are therefore
	 * different keys, and each pass gets its own graph node.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(location, position);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof SRTLocation)) {
			return false;
		}
		SRTLocation other = (SRTLocation) obj;
		return position == other.position && Objects.equals(location, other.location);
	}

	@Override
	public String toString() {
		return "SRTLocation{" + "location=" + location + ", position=" + position + '}';
	}
}
