package tv.dyndns.piet5211.rempotatoclient;

import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;

public class ProgrammeLookup {
	/**
	 * Matches name against programmeId, not a title; returns null when nothing matches. A null
	 * name throws.
	 */
	public static Recording findByName(List<Recording> programmesList, String name) {
		for (Recording recording : programmesList) {
			if (name.equals(recording.programmeId)) {
				return recording;
			}
		}
		return null;
	}
}
