package tv.dyndns.piet5211.rempotatoclient;

import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;

public class ProgrammeLookup {
	/**
	 * Returns the recording whose programmeId matches, or null when nothing matches. A null
	 * programmeId throws.
	 */
	public static Recording findByProgrammeId(List<Recording> recordings, String programmeId) {
		for (Recording recording : recordings) {
			if (programmeId.equals(recording.programmeId)) {
				return recording;
			}
		}
		return null;
	}
}
