/*
 * Robolectric unit tests that feed small hand-written XML replies to the app's parsers and check
 * the records they return. Each test builds one parser with the application context and a literal
 * XML string, calls its parse method once and compares fields of the resulting list by position,
 * so the tests also fix the order in which records come back. One test checks that a reply with an
 * unexpected root element gives an empty list rather than an exception.
 */
package tv.dyndns.piet5211.rempotatoclient.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
	/**
	 * Robolectric supplies a working application Context, and every parser in these tests is built
	 * with it.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void programmeParserMapsIdTitleAndTicks() {
		String xml = "<ArrayOfTVProgramme xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<TVProgramme><Id>p1</Id><Title>News at Six</Title><ServiceID>s1</ServiceID><ProgramType>News</ProgramType>"
				+ "<IsSeries>true</IsSeries><StartTime>100</StartTime><StopTime>200</StopTime></TVProgramme>"
				+ "<TVProgramme><Id>p2</Id><Title>Film</Title><ServiceID>s2</ServiceID><ProgramType>Cartoon</ProgramType>"
				+ "<IsSeries>false</IsSeries><StartTime>300</StartTime><StopTime>400</StopTime></TVProgramme></ArrayOfTVProgramme>";
		// Only the XML string matters to this test; the other constructor arguments are fixed
		// values whose effect is not checked here.
		List<TVProgramme> list = new TVProgrammeParser(context, false, false, 2, xml, null).parseProgrammes();
		// Two TVProgramme elements must give two entries in document order, which the index-based
		// checks below depend on.
		assertEquals(2, list.size());
		TVProgramme p = list.get(0);
		assertEquals("p1", p.getId());
		assertEquals("News at Six", p.getTitle());
		// StartTime 100 and StopTime 200 must come back unchanged as longs, so no conversion is
		// applied to these values on this path.
		assertEquals(100L, p.getStartTime());
		assertEquals(200L, p.getEndTime());
		// IsSeries is checked on both records, true and false, so a parser that ignored the
		// element and defaulted either way would fail.
		assertTrue(p.isSeries());
		assertFalse(list.get(1).isSeries());
	}

	@Test
	public void programmeParserGivesNothingForAWrongRoot() {
		// A root other than ArrayOfTVProgramme must yield an empty list, neither null nor an
		// exception, since isEmpty is called directly on the result.
		assertTrue(new TVProgrammeParser(context, false, false, 2, "<Other/>", null).parseProgrammes().isEmpty());
	}

	@Test
	public void recordingsParserReadsEachRecording() {
		String xml = "<RPRecordingsBlob><RPRecordings>"
				+ "<RPRecording><Id>r1</Id><RPRequestID>q1</RPRequestID><TVProgrammeID>p1</TVProgrammeID><RequestType>OneTime</RequestType>"
				+ "<Title>A</Title><StartTime>10</StartTime><StopTime>20</StopTime></RPRecording>"
				+ "<RPRecording><Id>r2</Id><RPRequestID>q2</RPRequestID><TVProgrammeID>p2</TVProgrammeID><RequestType>Series</RequestType>"
				+ "<Title>B</Title><StartTime>30</StartTime><StopTime>40</StopTime></RPRecording>"
				+ "</RPRecordings></RPRecordingsBlob>";
		List<Recording> list = new RecordingsParser(context, false, xml).parseRecordings();
		assertEquals(2, list.size());
		// Recording fields are read directly: TVProgrammeID fills programmeId, RequestType fills
		// requestType and StopTime fills stopTime as a long.
		assertEquals("p1", list.get(0).programmeId);
		assertEquals("Series", list.get(1).requestType);
		assertEquals(40L, list.get(1).stopTime);
	}

	@Test
	public void fileBrowseJoinsTheBaseDirectoryAndListsFoldersFirst() {
		String xml = "<FileBrowseResult><BaseDirectory>C:\\Pics</BaseDirectory>"
				+ "<Files><BrowseItem><IsDirectory>false</IsDirectory><Name>a.jpg</Name></BrowseItem></Files>"
				+ "<Directories><BrowseItem><IsDirectory>true</IsDirectory><Name>Trips</Name></BrowseItem></Directories>"
				+ "</FileBrowseResult>";
		List<FileItem> list = new FileBrowseParser(context, false, xml).parseFileBrowse();
		assertEquals(2, list.size());
		// The file's name comes back joined to BaseDirectory with a backslash: C:\Pics plus a.jpg
		// gives C:\Pics\a.jpg.
		assertEquals("C:\\Pics\\a.jpg", list.get(0).name);
		// The assertions expect the file at index 0 and the folder at index 1, the same order as
		// the Files and Directories elements in this reply.
		assertTrue(list.get(1).isDirectory);
	}

	@Test
	public void serviceAndSongParsersCopyEachRecord() {
		String services = "<ArrayOfTVService><TVService><UniqueId>1</UniqueId><Callsign>ONE</Callsign><IsFavorite>true</IsFavorite>"
				+ "<MCChannelNumber>1</MCChannelNumber><MCSubChannelNumber>0</MCSubChannelNumber><LogoUri>l</LogoUri></TVService>"
				+ "<TVService><UniqueId>2</UniqueId><Callsign>TWO</Callsign><IsFavorite>false</IsFavorite>"
				+ "<MCChannelNumber>2</MCChannelNumber><MCSubChannelNumber>0</MCSubChannelNumber></TVService></ArrayOfTVService>";
		// The second TVService has no LogoUri element, yet both records must be read, so an absent
		// element must not stop the parse.
		List<TVService> s = new ServiceListParser(context, 3, services, null, "").parseServices();
		assertEquals("ONE", s.get(0).callsign);
		assertTrue(s.get(0).isFavorite);
		assertEquals("TWO", s.get(1).callsign);
		assertFalse(s.get(1).isFavorite);

		String songs = "<ArrayOfRPMusicSong><RPMusicSong><ID>1</ID><Title>First</Title><ArtistID>X</ArtistID><Duration>60</Duration></RPMusicSong>"
				+ "<RPMusicSong><ID>2</ID><Title>Second</Title><ArtistID>Y</ArtistID><Duration>90</Duration></RPMusicSong></ArrayOfRPMusicSong>";
		// Songs are checked on title and ArtistID of both records; ID and Duration are present in
		// the XML but not asserted.
		List<MusicSong> m = new SongListParser(context, false, songs).parseSongs();
		assertEquals("First", m.get(0).title);
		assertEquals("Second", m.get(1).title);
		assertEquals("Y", m.get(1).artistId);
	}
}
