/*
 * Stand-in for the home media-centre server the app is a remote client for: the server that drives
 * a TV tuner and its guide, a recorder, a transcoder, a media library and the media centre's remote
 * on another machine. It answers the app's HTTP requests from the small data set in
 * stubs/server/data and keeps in memory what the app changes (tokens, scheduled and cancelled
 * recordings, deleted files, streams, remote keys). The tuner, recorder and transcoder are plain
 * stand-ins: the guide is laid out from per-channel show lists, a recording is a list entry, a stream
 * is an HLS playlist of segments cut from the source file's bytes, and a remote key is kept and
 * logged.
 *
 * Run from the repository root: java stubs/server/MediaServer.java <port> [user] [password]
 * (with a user and password the server asks for a login; the data folder can be set with
 * -Dmedia.data=DIR). Tests use MediaServer.start(port, dataDir, user, password) and stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public class MediaServer {

	/**
	 * Ticks at the Unix epoch; a tick is a ten-thousandth of a millisecond, so ticks() and
	 * millis() convert with × 10,000 and ÷ 10,000 around this offset.
	 */
	static final long TICKS_AT_EPOCH = 621355968000000000L;
	/** Every channel plays its show list from this moment on, again and again. */
	static final long LAYOUT_BASE = Instant.parse("2024-01-01T00:00:00Z").toEpochMilli();
	/**
	 * DAY is 86,400,000 ms; guide, search and series windows are measured in these units.
	 */
	static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;
	/** How far ahead a series request and a programme search look. */
	static final int SERIES_DAYS = 3, SEARCH_DAYS = 3;
	/** The stand-in media's bit rate: how many bytes of a file make one second. */
	static final int BYTES_PER_SECOND = 256;
	/**
	 * Reported by the ping reply along with the capabilities.
	 */
	static final String VERSION = "2.333", REVISION = "64";
	static final String CAPABILITIES = "MCE,MUSIC,PICTURES,VIDEOS,RECORDEDTV,STREAM-HTTPLIVE";
	/** The server's folders as the app sees them (Windows paths) and where their files lie in the data folder. */
	static final String[][] ROOTS = { { "C:\\Media\\Pictures", "pictures", "PICTURES_LIBRARY" },
			{ "C:\\Media\\Videos", "videos", "VIDEO_LIBRARY" }, { "C:\\Recorded TV", "recordedtv", "" },
			{ "C:\\Media\\Music", "music", "" } };

	/** A scheduled recording, as /xml/recordings lists it. Times are Unix milliseconds. */
	public static class Recording {
		/**
		 * description and streamId start as empty strings so rec() writes empty elements; a null
		 * would be written as the text null.
		 */
		public String id, requestId, requestType, programmeId, title, serviceId, description = "", streamId = "";
		public long start, stop;
		public boolean series;
	}

	/** A stream the stand-in transcoder made: the source's bytes cut into segments. */
	public static class Stream {
		public String id, inputFile;
		public boolean live, transcodedInBackground;
		public List<byte[]> segments = new ArrayList<>();
		/**
		 * segment() subtracts firstNumber from the number in a segment name to get the list index,
		 * and streamFile() adds it when naming segments; segmentSeconds becomes the playlist's
		 * TARGETDURATION.
		 */
		int firstNumber, segmentSeconds; // live segments count from 1, others from 0
	}

	/** One showing in the guide, laid out from programmes.tsv. */
	static class Programme {
		/**
		 * Empty defaults keep rec() from writing the text null; an empty filename also lets
		 * programmeList drop the Filename element.
		 */
		String id, serviceId, title, episode = "", type, description = "", actors = "", directors = "", filename = "";
		boolean series, firstShowing;
		/**
		 * start and stop are Unix milliseconds; airDate is already in ticks, and 0 when the
		 * showing is not a first showing.
		 */
		long start, stop, airDate;
	}

	// what the app changes, kept for tests to read
	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	public final List<String> remoteKeys = new CopyOnWriteArrayList<>();
	/**
	 * Copy-on-write lists let recordingsCall remove entries while looping over the same list,
	 * since each loop walks a snapshot, and let tests read them from their own threads.
	 */
	public final List<Recording> recordings = new CopyOnWriteArrayList<>();
	public final List<String> cancelledRecordings = new CopyOnWriteArrayList<>();
	public final List<String> cancelledRequests = new CopyOnWriteArrayList<>();
	public final Set<String> deletedFiles = ConcurrentHashMap.newKeySet();
	/**
	 * A concurrent map, so streams can be removed while looping over values() in the delete and
	 * kill calls.
	 */
	public final Map<String, Stream> streams = new ConcurrentHashMap<>();
	/** Live TV files made by /xml/LiveTV, by file name, with the service they tune to. */
	public final Map<String, String> liveFiles = new ConcurrentHashMap<>();
	/** Set false to answer remote keys as the media centre does when its helper is not running. */
	public volatile boolean helperRunning = true;
	/**
	 * Bumped by LiveTVstop and killffmpeglatest; the ++ is not atomic, but both run inside the
	 * synchronized route(), and volatile lets a test thread see the latest count.
	 */
	public volatile int liveTvStops, ffmpegKills;
	/** What the ping reply offers; a test may narrow it. */
	public volatile String capabilities = CAPABILITIES;

	final File data;
	final String user, password;
	/**
	 * Rows of the tab-separated data files, each padded by table() to 12 columns of non-null
	 * strings.
	 */
	final List<String[]> channels, shows, recorded, songs;
	final Map<String, String> settings = new LinkedHashMap<>();
	/**
	 * Distinct album names in first-seen song order; an album's id is its position plus one
	 * (albumId).
	 */
	final List<String> albums = new ArrayList<>();
	/**
	 * One counter for request ids (R1, R2...), recording ids and stream ids, so no number is
	 * handed out twice across them: a one-time request takes R1 and its recording gets 2.
	 */
	int nextId = 1;
	/**
	 * The last stream startStream() made; killffmpeglatest removes it from streams but leaves this
	 * field set, so a second kill removes nothing.
	 */
	Stream latestStream;
	HttpServer http;

	/**
	 * Loads every table from the data folder, a missing file giving an empty table, collects the
	 * album list, then schedules the start-up recordings from requests.tsv.
	 */
	public MediaServer(File dataDir, String user, String password) throws IOException {
		this.data = dataDir;
		this.user = user;
		this.password = password;
		channels = table("channels.tsv");
		shows = table("programmes.tsv");
		recorded = table("recordedtv.tsv");
		songs = table("songs.tsv");
		for (String[] s : table("settings.tsv"))
			settings.put(s[0], s[1]);
		for (String[] s : songs)
			if (!albums.contains(s[3]))
				albums.add(s[3]);
		long now = System.currentTimeMillis();
		// A requests.tsv row holds a request type, a service id and a title; the first showing of
		// that title on that service overlapping the next day is requested through the same
		// record() path the app's calls use.
		for (String[] r : table("requests.tsv"))
			for (Programme p : programmes(r[1], now, now + DAY))
				if (p.title.equals(r[2])) {
					// The result of record() is not read, so a request that conflicts or finds
					// nothing leaves no recording and start-up goes on.
					record(request(r[0], p.id, "AnyChannelAnyTime", "false"));
					// Only the first matching showing per row is requested; a Series request then
					// fans out from it.
					break;
				}
	}

	public static MediaServer start(int port, File dataDir, String user, String password) throws IOException {
		MediaServer server = new MediaServer(dataDir, user, password);
		// Bound to the loopback address only; a port of 0 takes a free port, which getPort() and
		// getUrl() then report, and a backlog of 0 means the system default.
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Every path goes to handle(), and route() does the dispatching.
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		// Stops at once, without waiting for exchanges still in progress.
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(System.getProperty("media.data", "stubs/server/data"));
		// args[0] is the port; with a user but no password the password is empty, and with no user
		// the server needs no login.
		MediaServer s = start(Integer.parseInt(args[0]), dir, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "");
		System.out.println("Media server stand-in on " + s.getUrl() + " with data from " + dir.getAbsolutePath()
				+ (s.user == null ? ", no login" : ", login " + s.user));
	}

	// ---------------------------------------------------------------- HTTP

	static class Reply {
		int status;
		String type;
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Reply text(String s) {
		// Every XML answer is UTF-8 text/xml with status 200, even when the XML reports a failure.
		return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply error(int status, String message) {
		// Error pages are HTML with the message escaped and no result attribute, so a client
		// reading XML fields finds nothing in them.
		return new Reply(status, "text/html; charset=utf-8", ("<h1>Server Error</h1>" + esc(message)).getBytes(StandardCharsets.UTF_8));
	}

	static Reply bytes(byte[] b, String type) {
		// A null body, from a missing file or an image ImageIO cannot read, becomes a 404.
		return b == null ? error(404, "not found") : new Reply(200, type, b);
	}

	void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			// The body is read in full before routing, also for GET requests, where it is empty.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The raw query is passed on undecoded so that param() and fromB64() see '+' as sent.
			String q = ex.getRequestURI().getRawQuery();
			r = route(ex.getRequestURI().getRawPath(), q == null ? "" : q, body);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while routing becomes a 500 page carrying the exception text, so every
			// request still gets an answer.
			r = error(500, String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		// For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty body is
		// sent as -1.
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
	}

	/**
	 * Synchronized, so requests run one at a time and share nextId, the lists and latestStream
	 * without races. The paths matched before the /xml/ check need no token: ping, logos,
	 * thumbnails, music files, HLS files and login itself.
	 */
	synchronized Reply route(String path, String query, String body) throws IOException {
		if (path.equals("/ping"))
			return ping();
		if (path.startsWith("/logo/"))
			return logo(pct(path.substring(6)));
		// /rectvthumbnail64 names its file in Base64 in ?filename=; /filethumbnail/ takes the body
		// or the query, plain or Base64.
		if (path.equals("/rectvthumbnail64") || path.startsWith("/filethumbnail/"))
			return fileThumbnail(path.startsWith("/filethumbnail/") ? fileArgument(query, body) : fromB64(param(query, "filename")));
		// path.matches needs the whole path to be one of the four calls; the call name without its
		// slash selects the behaviour.
		if (path.matches("/(streamsong64|downloadsong64|musicsongthumbnail64|musicalbumthumbnail64)"))
			return musicFile(path.substring(1), fromB64(param(query, "id")), param(query, "size"));
		// 16 is the length of /httplivestream/; the rest is {stream id}/{file}.
		if (path.startsWith("/httplivestream/"))
			return streamFile(pct(path.substring(16)));
		if (path.equals("/xml/login64"))
			return login(fromB64(param(query, "un")), fromB64(param(query, "pw")));
		if (!path.startsWith("/xml/"))
			return error(404, "no such page");
		// With a login configured, every /xml/ call except login64, handled above, needs a token
		// login() issued; otherwise the answer is a 403 page.
		if (user != null && !tokens.contains(param(query, "token")))
			return error(403, "token not valid");
		// A /zip suffix routes the inner call and compresses its reply: /xml/settings/zip gives
		// the settings deflated and in Base64; the inner call checks the same token again.
		if (path.endsWith("/zip"))
			return zip(route(path.substring(0, path.length() - 4), query, body));
		// The part after /xml/ is percent-decoded before the comparisons below.
		String p = pct(path.substring(5));
		if (p.equals("settings"))
			return settings();
		if (p.equals("channels/all"))
			return text(channelList());
		if (p.startsWith("programmes/") || p.startsWith("programme/getinfo/") || p.startsWith("getshowschedule/"))
			return guide(p, body);
		// Anything starting with cancel reaches the cancel code, which tells cancelrequest/ apart
		// from the other cancel calls.
		if (p.equals("recordings") || p.startsWith("record/") || p.startsWith("cancel") || p.startsWith("setRPRecStreamID/"))
			return recordingsCall(p, query, body);
		if (p.startsWith("LiveTV"))
			return liveTv(p);
		if (p.equals("recordedtv") || p.startsWith("deletefile64"))
			return recordedTv(p, body);
		if (p.equals("filebrowse/dir") || p.startsWith("picture/get/"))
			return files(p, query, body);
		if (p.startsWith("music/"))
			return music(p);
		if (p.startsWith("mediastream/") || p.startsWith("checkexists/") || p.equals("deletebackgroundtranscoded")
				|| p.equals("killffmpeglatest"))
			return streaming(p, body);
		if (p.startsWith("sendremotekey/"))
			return remoteKey(p.substring(14));
		return error(404, "unknown call " + p);
	}

	// ---------------------------------------------------------------- connection

	Reply ping() {
		// NEED_PASSWORD tells the client a login is required; with no user the result is OK and
		// the token check is off.
		return text("<PingResponse result=\"" + (user == null ? "OK" : "NEED_PASSWORD") + "\" serverversion=\"" + VERSION
				+ "\" serverrevision=\"" + REVISION + "\" servercapabilities=\"" + capabilities + "\" />");
	}

	Reply login(String un, String pw) {
		// With no user configured any name and password succeed.
		boolean ok = user == null || (user.equals(un) && password.equals(pw));
		// A 32-character hex token per successful login; tokens are only ever added, so earlier
		// ones stay valid, and a failed login answers with an empty token.
		String token = ok ? UUID.randomUUID().toString().replace("-", "") : "";
		if (ok)
			tokens.add(token);
		return text("<LoginResponse result=\"" + (ok ? "OK" : "INCORRECT_CREDENTIALS") + "\" token=\"" + token + "\" />");
	}

	Reply settings() {
		StringBuilder sb = new StringBuilder("<dictionary>");
		// One item per setting in file order, key and value escaped.
		settings.forEach((k, v) -> sb.append("<item><key><string>").append(esc(k)).append("</string></key><value><string>")
				.append(esc(v)).append("</string></value></item>"));
		return text(sb.append("</dictionary>").toString());
	}

	// ---------------------------------------------------------------- TV channels and guide

	String channelList() {
		StringBuilder sb = new StringBuilder("<ArrayOfTVService>");
		// Channel columns: 0 id, 1 callsign, 2 number, 3 sub-number, 4 favourite, 5 whether a logo
		// exists; with one, LogoUri is the relative path /logo/{id}.
		for (String[] c : channels)
			rec(sb, "TVService", "UniqueId", c[0], "Callsign", c[1], "IsFavorite", c[4], "MCChannelNumber", c[2],
					"MCSubChannelNumber", c[3], "LogoUri", c[5].equals("true") ? "/logo/" + c[0] : "");
		return sb.append("</ArrayOfTVService>").toString();
	}

	String[] channel(String serviceId) {
		for (String[] c : channels)
			if (c[0].equals(serviceId))
				return c;
		return null;
	}

	Reply logo(String serviceId) throws IOException {
		String[] c = channel(serviceId);
		// An unknown channel or one without a logo gives 404; otherwise a 48 × 32 PNG coloured
		// from the callsign.
		return c == null || !c[5].equals("true") ? error(404, "no logo") : bytes(solidPng(c[1], 48, 32), "image/png");
	}

	/** The showings of one channel that overlap [from, to), laid out from its show list since LAYOUT_BASE. */
	List<Programme> programmes(String serviceId, long from, long to) {
		// Collects the channel's show rows in file order; cycle is the sum of their minutes, the
		// length of one pass through the list.
		List<String[]> list = new ArrayList<>();
		long cycle = 0;
		for (String[] s : shows)
			if (s[0].equals(serviceId)) {
				list.add(s);
				cycle += Long.parseLong(s[3]) * MINUTE;
			}
		List<Programme> out = new ArrayList<>();
		// A channel with no shows has no guide, which also keeps floorDiv from dividing by zero.
		if (cycle == 0)
			return out;
		// round counts whole cycles between LAYOUT_BASE and from, and t is the start of that
		// cycle; floorDiv keeps this right for times before LAYOUT_BASE. Example: shows of 30 and
		// 60 minutes make a 90-minute cycle, and from = base + 100 min gives round 1 and t = base
		// + 90 min.
		long round = Math.floorDiv(from - LAYOUT_BASE, cycle), t = LAYOUT_BASE + round * cycle;
		while (t < to) {
			for (String[] s : list) {
				long stop = t + Long.parseLong(s[3]) * MINUTE;
				// Only showings overlapping [from, to) are kept: in the example, base + 90 to 120
				// min and base + 120 to 180 min both pass.
				if (stop > from && t < to) {
					Programme p = new Programme();
					// The id is the service id and the start in whole minutes since the Unix
					// epoch, which programme() splits again.
					p.id = serviceId + "-" + t / MINUTE;
					p.serviceId = serviceId;
					p.title = s[1];
					// {n} in the episode becomes the cycle number plus one, so each pass through
					// the list is a new episode.
					p.episode = s[2].replace("{n}", String.valueOf(round + 1));
					p.type = s[4];
					p.series = Boolean.parseBoolean(s[5]);
					// Column 6 true marks a repeat, so firstShowing is its negation.
					p.firstShowing = !Boolean.parseBoolean(s[6]);
					p.description = s[7];
					p.actors = s[8];
					p.directors = s[9];
					p.start = t;
					p.stop = stop;
					p.airDate = p.firstShowing ? ticks(t) : 0;
					out.add(p);
				}
				// t moves on for skipped showings too, so the layout is the same whatever window
				// is asked for.
				t = stop;
			}
			round++;
		}
		return out;
	}

	/** A guide showing by its id ("serviceId-startMinute"), or a recorded show by its id. */
	Programme programme(String id) {
		// Recorded shows are checked first, so their rtv ids resolve before any guide lookup.
		for (Programme p : recordedShows())
			if (p.id.equals(id))
				return p;
		// Splitting at the last dash lets a service id contain dashes; a dash at index 0 or a
		// non-numeric tail means the id is not a guide id.
		int dash = id.lastIndexOf('-');
		if (dash < 1 || !id.substring(dash + 1).matches("\\d+"))
			return null;
		long start = Long.parseLong(id.substring(dash + 1)) * MINUTE;
		// A one-millisecond window at that minute finds the showing covering it, and the id check
		// rejects a minute that is not the start of a showing.
		for (Programme p : programmes(id.substring(0, dash), start, start + 1))
			if (p.id.equals(id))
				return p;
		return null;
	}

	Reply guide(String p, String body) {
		List<Programme> found = new ArrayList<>();
		boolean withDescription = true;
		// One EPGRequest per service with its own tick window; results keep request order and
		// carry no descriptions.
		if (p.startsWith("programmes/nodescription/byepgrequest")) {
			withDescription = false;
			for (String req : tags(body, "EPGRequest"))
				found.addAll(programmes(tag(req, "TVServiceID"), millis(tag(req, "StartTime")), millis(tag(req, "StopTime"))));
		} else if (p.equals("programmes/search")) {
			// TextType picks the fields: titles alone by default, descriptions added for
			// TitlesAndDescription, and episode, actors and directors too for AllTextFields;
			// matching is a case-insensitive substring.
			String type = tag(body, "TextType"), what = unesc(tag(body, "TextToSearch")).toLowerCase();
			// Dividing by whole days truncates to midnight UTC today, so the search covers today
			// and the next two days.
			long from = System.currentTimeMillis() / DAY * DAY;
			for (String[] c : channels)
				for (Programme x : programmes(c[0], from, from + SEARCH_DAYS * DAY)) {
					String text = x.title;
					if (type.equals("TitlesAndDescription") || type.equals("AllTextFields"))
						text += "\n" + x.description;
					if (type.equals("AllTextFields"))
						text += "\n" + x.episode + "\n" + x.actors + "\n" + x.directors;
					if (text.toLowerCase().contains(what))
						found.add(x);
				}
		} else if (p.startsWith("getshowschedule/")) {
			// The parts follow each other with no separators:
			// serviceid={id}starttime={ticks}duration={ticks}.
			Matcher m = Pattern.compile("serviceid=(.*)starttime=(\\d+)duration=(\\d+)").matcher(p.substring(16));
			if (!m.matches())
				return error(400, "bad schedule request");
			long from = millis(m.group(2));
			// Duration is in ticks: 36,000,000,000 ticks ÷ 10,000 = 3,600,000 ms, one hour.
			found = programmes(m.group(1), from, from + Long.parseLong(m.group(3)) / 10000);
		} else {
			// What remains is programme/getinfo/{id}; 18 is the length of that prefix.
			Programme x = programme(p.substring(18));
			if (x == null)
				return error(404, "no such programme");
			StringBuilder sb = new StringBuilder("<TVProgrammeInfoBlob>");
			// A null record name writes the three fields straight into the blob.
			rec(sb, null, "Description", x.description, "Actors", x.actors, "Directors", x.directors);
			return text(sb.append("</TVProgrammeInfoBlob>").toString());
		}
		return text(programmeList(found, withDescription));
	}

	String programmeList(List<Programme> list, boolean withDescription) {
		StringBuilder sb = new StringBuilder("<ArrayOfTVProgramme>");
		for (Programme p : list) {
			// Used for WTVCallsign; a service id not in the channel list gives an empty callsign.
			String[] c = channel(p.serviceId);
			// Id and TVProgrammeId carry the same value, and times go out in ticks.
			rec(sb, "TVProgramme", "TVProgrammeId", p.id, "Id", p.id, "MCProgramID", "mc" + p.id, "Title", p.title, "EpisodeTitle",
					p.episode, "ServiceID", p.serviceId, "Description", withDescription ? p.description : "", "Filename",
					p.filename, "IsFirstShowing", p.firstShowing, "IsSeries", p.series, "IsDRMProtected", false, "ProgramType",
					p.type, "StartTime", ticks(p.start), "StopTime", ticks(p.stop), "OriginalAirDate", p.airDate, "WTVCallsign",
					c == null ? "" : c[1]);
		}
		// a showing with no file has no Filename element (a null field), as the guide's tap handler expects
		return sb.append("</ArrayOfTVProgramme>").toString().replace("<Filename></Filename>", "");
	}

	// ---------------------------------------------------------------- recordings

	static String request(String type, String programmeId, String subType, String firstRunOnly) {
		// Builds a RecordingRequest body of the kind record() reads; only the start-up requests in
		// the constructor use it.
		return "<RecordingRequest><RequestType>" + type + "</RequestType><SeriesRequestSubType>" + subType
				+ "</SeriesRequestSubType><FirstRunOnly>" + firstRunOnly + "</FirstRunOnly><TVProgrammeID>" + programmeId
				+ "</TVProgrammeID></RecordingRequest>";
	}

	Reply recordingsCall(String p, String query, String body) {
		if (p.equals("recordings")) {
			// Each recording appears twice, as an RPRecording and as a TVProgramme whose Id is the
			// recording's programme id, so the two lists can be joined on it.
			StringBuilder sb = new StringBuilder("<RPRecordingsBlob><RPRecordings>");
			// ManualRecordingStartTime is the start in ticks for Manual requests and 0 for the
			// others.
			for (Recording r : recordings)
				rec(sb, "RPRecording", "Id", r.id, "RPRequestID", r.requestId, "TVProgrammeID", r.programmeId, "RequestType",
						r.requestType, "Title", r.title, "ManualRecordingStartTime", r.requestType.equals("Manual") ? ticks(r.start) : 0,
						"StartTime", ticks(r.start), "StopTime", ticks(r.stop), "StreamId", r.streamId);
			sb.append("</RPRecordings><TVProgrammes>");
			for (Recording r : recordings)
				rec(sb, "TVProgramme", "Id", r.programmeId, "Title", r.title, "ServiceID", r.serviceId, "Description",
						r.description, "IsSeries", r.series, "StartTime", ticks(r.start), "StopTime", ticks(r.stop));
			return text(sb.append("</TVProgrammes></RPRecordingsBlob>").toString());
		}
		if (p.equals("record/byrecordingrequest"))
			return text(record(body));
		if (p.startsWith("setRPRecStreamID/")) { // setRPRecStreamID/{id}?streamID={stream id}
			// 17 is the length of setRPRecStreamID/; every recording with that id gets the stream
			// id.
			String streamId = param(query, "streamID");
			for (Recording r : recordings)
				if (r.id.equals(p.substring(17)))
					r.streamId = streamId;
			return text(streamId.isEmpty() ? "NOT_FOUND" : "OK");
		}
		// cancelrequest/{id} drops every recording of that request; any other cancel call drops
		// the recording whose id follows the first slash.
		boolean byRequest = p.startsWith("cancelrequest/");
		String id = p.substring(p.indexOf('/') + 1);
		boolean found = false;
		for (Recording r : recordings)
			if ((byRequest ? r.requestId : r.id).equals(id)) {
				recordings.remove(r);
				found = true;
			}
		// The id is logged once per call, however many recordings it removed; an unknown id
		// changes nothing and answers NOT_FOUND.
		if (found)
			(byRequest ? cancelledRequests : cancelledRecordings).add(id);
		return text(found ? "OK" : "NOT_FOUND");
	}

	/** Schedules a RecordingRequest (OneTime, Series or Manual) and answers with its result. */
	String record(String body) {
		// RequestType chooses the path: Manual builds a showing from the body, OneTime and Series
		// start from a programme id.
		String type = tag(body, "RequestType");
		List<Programme> wanted = new ArrayList<>();
		if (type.equals("Manual")) {
			Programme m = new Programme();
			m.serviceId = tag(body, "ServiceID");
			m.title = tag(body, "ManualRecordingName").isEmpty() ? "Manual recording" : unesc(tag(body, "ManualRecordingName"));
			// StartTime is read as an ISO local date-time taken as UTC; Duration is in minutes, so
			// 30 puts stop 1,800,000 ms after start.
			m.start = LocalDateTime.parse(tag(body, "StartTime")).toInstant(ZoneOffset.UTC).toEpochMilli();
			m.stop = m.start + Long.parseLong(tag(body, "Duration")) * MINUTE;
			m.id = "manual-" + m.serviceId + "-" + m.start / MINUTE;
			// An unknown channel or a duration of zero or less is an InvalidRequest.
			if (channel(m.serviceId) == null || m.stop <= m.start)
				return recordResult(false, "InvalidRequest", "", 0);
			wanted.add(m);
		} else {
			// The programme id may name a guide showing or a recorded show, as programme()
			// resolves both.
			Programme first = programme(tag(body, "TVProgrammeID"));
			if (first == null)
				return recordResult(false, "ProgrammeNotFound", "", 0);
			if (type.equals("Series")) {
				// A subtype starting AnyChannel takes the title on every channel; otherwise only
				// the same channel at the same time of day, a whole number of days after the first
				// showing.
				boolean anyChannel = tag(body, "SeriesRequestSubType").startsWith("AnyChannel");
				// FirstRunOnly keeps first showings only; the window is SERIES_DAYS from the first
				// showing's start.
				boolean firstRunOnly = tag(body, "FirstRunOnly").equals("true");
				for (String[] c : channels)
					for (Programme x : programmes(c[0], first.start, first.start + SERIES_DAYS * DAY))
						if (x.title.equals(first.title) && (anyChannel || (x.serviceId.equals(first.serviceId)
								&& (x.start - first.start) % DAY == 0)) && (!firstRunOnly || x.firstShowing))
							wanted.add(x);
				// When nothing matches, as for a first-run-only request starting from a repeat,
				// the asked-for showing alone is recorded.
				if (wanted.isEmpty())
					wanted.add(first);
			} else
				wanted.add(first);
		}
		// Only non-series requests are checked for conflicts, and only for their single showing; a
		// series is scheduled whatever the tuners hold.
		if (!type.equals("Series") && !conflicts(wanted.get(0).start, wanted.get(0).stop, wanted.get(0).id).isEmpty())
			return recordResult(false, "Conflicts", "", 0);
		// A request id is used up even when every showing turns out to be scheduled already.
		String requestId = "R" + nextId++;
		int count = 0;
		for (Programme x : wanted) {
			// A showing already recorded under any request is skipped, so asking twice does not
			// double it.
			if (recordings.stream().anyMatch(r -> r.programmeId.equals(x.id)))
				continue;
			Recording r = addRecording(requestId, type, x.id, x.title, x.serviceId, x.start, x.stop);
			r.description = x.description;
			r.series = x.series;
			count++;
		}
		// Nothing new to add is still a success, reported as AlreadyScheduled with no request id
		// and a count of 0.
		return count == 0 ? recordResult(true, "AlreadyScheduled", "", 0) : recordResult(true, "Success", requestId, count);
	}

	Recording addRecording(String requestId, String type, String programmeId, String title, String serviceId, long start, long stop) {
		Recording r = new Recording();
		// Recording ids are bare numbers from the same counter as the R-prefixed request ids.
		r.id = String.valueOf(nextId++);
		r.requestId = requestId;
		r.requestType = type;
		r.programmeId = programmeId;
		r.title = title;
		r.serviceId = serviceId;
		r.start = start;
		r.stop = stop;
		recordings.add(r);
		return r;
	}

	static String recordResult(boolean success, String result, String requestId, int count) {
		StringBuilder sb = new StringBuilder();
		// On failure ErrorMessage repeats the result code; on success it is empty.
		rec(sb, "RecordingResult", "Success", success, "RequestResult", result, "ErrorMessage", success ? "" : result,
				"GeneratedRequestID", requestId, "GeneratedRecordingsCount", count);
		return sb.toString();
	}

	/**
	 * The recordings that hold every tuner at some moment of [start, stop), or none when a tuner stays free
	 * throughout; recordings of "except" (a programme id or a title) do not count.
	 */
	List<Recording> conflicts(long start, long stop, String except) {
		// Existing recordings overlapping [start, stop), leaving out those matching except.
		List<Recording> overlap = new ArrayList<>();
		for (Recording r : recordings)
			if (r.start < stop && r.stop > start && !r.programmeId.equals(except) && !r.title.equals(except))
				overlap.add(r);
		Set<Recording> busy = new LinkedHashSet<>();
		// The number of recordings running at once can only rise at start or where a recording
		// begins, so checking at max(start, at.start) for each overlapping recording finds every
		// peak.
		for (Recording at : overlap) {
			long t = Math.max(start, at.start);
			List<Recording> now = new ArrayList<>();
			for (Recording r : overlap)
				if (r.start <= t && r.stop > t)
					now.add(r);
			// A moment where running recordings already fill every tuner (TunerCount, 1 when
			// unset) leaves none free, and all of them count as conflicts. Example: two tuners, A
			// 10:00 to 11:00 and B 10:30 to 11:30, request 10:45 to 11:15: at 10:45 both run, so A
			// and B are returned.
			if (now.size() >= Integer.parseInt(settings.getOrDefault("TunerCount", "1")))
				busy.addAll(now);
		}
		return new ArrayList<>(busy);
	}

	// ---------------------------------------------------------------- live TV

	Reply liveTv(String p) {
		// Stopping live TV removes every live stream and answers with the running stop count.
		if (p.equals("LiveTVstop")) {
			liveTvStops++;
			streams.values().removeIf(s -> s.live);
			return text("<string>" + liveTvStops + "</string>");
		}
		// The call reads LiveTV/{service id}uniqueandroid={device id}length={minutes}, with no
		// separators.
		Matcher m = Pattern.compile("LiveTV/(.*)uniqueandroid=(.*)length=(\\d+)").matcher(p);
		String[] c = m.matches() ? channel(m.group(1)) : null;
		if (c == null)
			return error(404, "no such channel");
		// The title ties the session to one device; passing it as except to conflicts() keeps that
		// device's own earlier live recording from blocking it.
		String title = "RMCLiveTV" + m.group(2);
		long now = System.currentTimeMillis(), stop = now + Long.parseLong(m.group(3)) * MINUTE;
		List<Recording> conflicts = conflicts(now, stop, title);
		StringBuilder sb = new StringBuilder("<ArrayOfString>");
		if (conflicts.isEmpty()) {
			// The live file is named after the title, the callsign and the current UTC time to the
			// second, under the Recorded TV folder, with a .wtv extension.
			String file = root("recordedtv") + "\\" + title + "_" + c[1] + "_"
					+ DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss").format(LocalDateTime.now(ZoneOffset.UTC)) + ".wtv";
			// Kept so source() and fileThumbnail() serve the tuner's bytes for this name and
			// deletefile64 can remove it.
			liveFiles.put(file, c[0]);
			// The session is entered as a Manual recording so later requests see the tuner as busy
			// until stop.
			addRecording("R" + nextId++, "Manual", "live-" + c[0] + "-" + now / MINUTE, title, c[0], now, stop);
			sb.append("<string>").append(esc(file)).append("</string>");
		} else {
			// On a conflict the list starts with the title instead of a file path, then five
			// strings per conflicting recording: id, title, callsign (or the service id when
			// unknown), start and stop in ticks.
			sb.append("<string>").append(esc(title)).append("</string>");
			for (Recording r : conflicts) {
				String[] rc = channel(r.serviceId);
				for (Object v : new Object[] { r.id, r.title, rc == null ? r.serviceId : rc[1], ticks(r.start), ticks(r.stop) })
					sb.append("<string>").append(esc(String.valueOf(v))).append("</string>");
			}
		}
		return text(sb.append("</ArrayOfString>").toString());
	}

	// ---------------------------------------------------------------- recorded TV

	List<Programme> recordedShows() {
		List<Programme> out = new ArrayList<>();
		for (int i = 0; i < recorded.size(); i++) {
			String[] r = recorded.get(i);
			Programme p = new Programme();
			// Recorded TV columns: 0 file name, 1 title, 2 episode, 3 service id, 4 type, 5
			// series, 6 start (ISO, UTC), 7 minutes, 8 description.
			p.filename = root("recordedtv") + "\\" + r[0];
			// Deleted files and rows whose file is missing from the data folder are left out.
			if (deletedFiles.contains(p.filename) || !new File(data, "recordedtv/" + r[0]).isFile())
				continue;
			// The id comes from the row number, not the output position, so skipped rows do not
			// renumber the others.
			p.id = "rtv" + (i + 1);
			p.title = r[1];
			p.episode = r[2];
			p.serviceId = r[3];
			p.type = r[4];
			p.series = Boolean.parseBoolean(r[5]);
			p.firstShowing = true;
			p.start = LocalDateTime.parse(r[6]).toInstant(ZoneOffset.UTC).toEpochMilli();
			p.stop = p.start + Long.parseLong(r[7]) * MINUTE;
			p.airDate = ticks(p.start);
			p.description = r[8];
			out.add(p);
		}
		return out;
	}

	Reply recordedTv(String p, String body) {
		if (p.equals("recordedtv"))
			return text(programmeList(recordedShows(), true));
		// deletefile64: the Base64 of a file name, or of "!" and a text that names every Recorded TV file holding it
		String name = fromB64(body.trim());
		String rtv = root("recordedtv") + "\\";
		List<String> doomed = new ArrayList<>();
		// With "!", every live file and recorded show whose path contains the rest of the text is
		// marked.
		if (name.startsWith("!")) {
			for (String f : liveFiles.keySet())
				if (f.contains(name.substring(1)))
					doomed.add(f);
			for (Programme x : recordedShows())
				if (x.filename.contains(name.substring(1)))
					doomed.add(x.filename);
		} else if (!name.regionMatches(true, 0, rtv, 0, rtv.length()))
			return text("<string>not in Recorded TV folder</string>");
		else if (liveFiles.containsKey(name) || (file(name) != null && !deletedFiles.contains(name)))
			doomed.add(name);
		// A plain name must lie under the Recorded TV folder, ignoring case, and be a live file or
		// an existing, undeleted file. Deleting only forgets the live file and adds the name to
		// deletedFiles; the data file stays on disk, but file(), recordedShows() and browsing skip
		// it from then on.
		for (String f : doomed) {
			liveFiles.remove(f);
			deletedFiles.add(f);
		}
		// The answer is OK when at least one file was marked.
		return text(doomed.isEmpty() ? "<string>could not delete</string>" : "<string>OK</string>");
	}

	// ---------------------------------------------------------------- files, pictures and thumbnails

	static String root(String folder) {
		// Maps a data folder name to the Windows path the app sees; an unknown name gives null.
		for (String[] r : ROOTS)
			if (r[1].equals(folder))
				return r[0];
		return null;
	}

	/** The data file behind a server path (C:\Media\Videos\x.mp4 and the like), or null. */
	File file(String path) {
		// Both // and / become backslashes, so C:/Media/Videos/x.mp4 is read as
		// C:\Media\Videos\x.mp4.
		path = path.replace("//", "\\").replace('/', '\\');
		for (String[] r : ROOTS)
			if (path.equalsIgnoreCase(r[0]) || path.regionMatches(true, 0, r[0] + "\\", 0, r[0].length() + 1)) {
				// The rest of the path is mapped under the root's data folder:
				// c:\media\videos\clips\x.mp4 gives videos/clips/x.mp4.
				File f = new File(data, r[1] + path.substring(r[0].length()).replace('\\', '/'));
				// A missing file or a path in deletedFiles gives null; that check compares the
				// normalised path exactly, case included.
				return f.exists() && !deletedFiles.contains(path) ? f : null;
			}
		return null;
	}

	Reply files(String p, String query, String body) throws IOException {
		if (p.startsWith("picture/get/")) {
			// picture/get/{width}/{height}: the picture is scaled to fit within those pixels.
			String[] size = p.substring(12).split("/");
			File f = file(fileArgument(query, body));
			return f == null ? error(404, "no such picture")
					: bytes(scaled(f, Integer.parseInt(size[0]), Integer.parseInt(size[1])), "image/png");
		}
		String dir = unesc(tag(body, "FullPath"));
		List<Pattern> filters = new ArrayList<>();
		// Each string filter is a wildcard: quoting the text and turning * into .* makes *.JPG
		// match the whole name a.jpg, ignoring case.
		for (String f : tags(body, "string"))
			filters.add(Pattern.compile(Pattern.quote(unesc(f)).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
		List<String> dirs = new ArrayList<>(), files = new ArrayList<>();
		// A FullPath equal to a library tag lists the roots carrying it; Recorded TV and Music
		// have an empty tag, so an empty FullPath lists those two.
		for (String[] r : ROOTS)
			if (r[2].equals(dir))
				dirs.add(r[0]);
		// Any other FullPath must be a real folder under a root.
		File d = dirs.isEmpty() ? file(dir) : null;
		if (d != null && d.isDirectory()) {
			File[] list = d.listFiles();
			// Entries are sorted by path so the listing order is stable.
			Arrays.sort(list);
			for (File f : list) {
				String name = dir + "\\" + f.getName();
				if (deletedFiles.contains(name))
					continue;
				// Folders are never filtered; files must match a filter when any were given.
				if (f.isDirectory())
					dirs.add(name);
				else if (filters.isEmpty() || filters.stream().anyMatch(x -> x.matcher(f.getName()).matches()))
					files.add(name);
			}
		} else if (dirs.isEmpty())
			return error(404, "no such folder");
		// Names are already full server paths, so BaseDirectory stays empty; folders are written
		// before files.
		StringBuilder sb = new StringBuilder("<FileBrowseResult><BaseDirectory></BaseDirectory><Directories>");
		for (String n : dirs)
			rec(sb, "BrowseItem", "IsDirectory", true, "Name", n);
		sb.append("</Directories><Files>");
		for (String n : files)
			rec(sb, "BrowseItem", "IsDirectory", false, "Name", n);
		return text(sb.append("</Files></FileBrowseResult>").toString());
	}

	/** The file a picture or thumbnail call names: the POST body (plain or Base64), else ?filename= (Base64 or plain). */
	static String fileArgument(String query, String body) {
		// The body wins when it has text; otherwise ?filename= is percent-decoded.
		String s = body.trim().isEmpty() ? pct(param(query, "filename")) : body.trim();
		// A value with a backslash is taken as a plain path, anything else as Base64.
		return s.contains("\\") ? s : fromB64(s);
	}

	/** A picture as itself scaled into w x h, a video or recording as a frame coloured by its bytes. */
	Reply fileThumbnail(String path) throws IOException {
		File f = file(path);
		// A live TV file has no data file of its own and is shown from the tuner's bytes.
		if (f == null && liveFiles.containsKey(path))
			f = new File(data, "tuner.ts");
		if (f == null || f.isDirectory())
			return error(404, "no thumbnail");
		// Pictures under data/pictures get a real thumbnail fitted into 96 × 96.
		if (f.toPath().startsWith(new File(data, "pictures").toPath()))
			return bytes(scaled(f, 96, 96), "image/png");
		// Other files get a 64 × 36 one-colour PNG seeded from their first 64 bytes; copyOf pads
		// shorter files with zeros.
		return bytes(solidPng(Arrays.toString(Arrays.copyOf(Files.readAllBytes(f.toPath()), 64)), 64, 36), "image/png");
	}

	static byte[] scaled(File f, int maxW, int maxH) throws IOException {
		BufferedImage in = ImageIO.read(f);
		// ImageIO gives null for a format it cannot read, and bytes() turns that into a 404.
		if (in == null)
			return null;
		// k is capped at 1, so pictures shrink but never grow: 400 × 200 into 96 × 96 gives k =
		// 0.24 and a 96 × 48 result.
		double k = Math.min(1.0, Math.min((double) maxW / in.getWidth(), (double) maxH / in.getHeight()));
		// At least one pixel per side, so a very thin picture still gives an image.
		BufferedImage out = new BufferedImage(Math.max(1, (int) (in.getWidth() * k)), Math.max(1, (int) (in.getHeight() * k)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(in, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return png(out);
	}

	/** A one-colour PNG, the colour taken from the text, for the things that have no picture of their own. */
	static byte[] solidPng(String seed, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		// The hue comes from the low 16 bits of the text's hashCode, so the same text always gives
		// the same colour.
		g.setColor(Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return png(img);
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- music

	Reply music(String p) {
		if (p.equals("music/framework")) {
			// Artists and genres are kept distinct in first-seen order.
			Set<String> artists = new LinkedHashSet<>(), genres = new LinkedHashSet<>();
			StringBuilder sb = new StringBuilder("<RPMusicBlob><Artists>");
			for (String[] s : songs) {
				artists.add(s[2]);
				genres.add(s[4]);
			}
			for (String a : artists)
				rec(sb, "RPMusicArtist", "Name", a);
			sb.append("</Artists><Albums>");
			// Each album is listed once, with the artist of its first song.
			for (String a : albums)
				for (String[] s : songs)
					if (s[3].equals(a)) {
						rec(sb, "RPMusicAlbum", "ID", albumId(a), "Title", a, "ArtistID", s[2]);
						break;
					}
			sb.append("</Albums><Genres>");
			for (String g : genres)
				rec(sb, "RPMusicGenre", "Name", g);
			return text(sb.append("</Genres></RPMusicBlob>").toString());
		}
		// The key after the call type is Base64; for all it is decoded but every song matches.
		Matcher m = Pattern.compile("music/songs/(artist64|album64|genre64|all)/(.*)").matcher(p);
		if (!m.matches())
			return error(404, "unknown music call");
		String key = fromB64(m.group(2));
		StringBuilder sb = new StringBuilder("<ArrayOfRPMusicSong>");
		for (int i = 0; i < songs.size(); i++) {
			String[] s = songs.get(i);
			// album64 compares album ids (position plus one), not names; artist64 and genre64
			// compare names.
			String value = m.group(1).equals("artist64") ? s[2] : m.group(1).equals("album64") ? albumId(s[3]) : m.group(1).equals("genre64") ? s[4] : key;
			// Songs whose file is missing are left out, but IDs stay the row number plus one,
			// which musicFile() uses to find the row.
			if (value.equals(key) && new File(data, "music/" + s[0]).isFile())
				rec(sb, "RPMusicSong", "ID", i + 1, "Title", s[1], "ArtistID", s[2], "Duration", s[5]);
		}
		return text(sb.append("</ArrayOfRPMusicSong>").toString());
	}

	String albumId(String album) {
		return String.valueOf(albums.indexOf(album) + 1);
	}

	Reply musicFile(String call, String id, String size) throws IOException {
		// Large is 200 px, Small 48 px, anything else 100 px.
		int px = "Large".equals(size) ? 200 : "Small".equals(size) ? 48 : 100;
		if (call.equals("musicalbumthumbnail64"))
			return id.matches("\\d+") && Integer.parseInt(id) <= albums.size() ? bytes(solidPng(albums.get(Integer.parseInt(id) - 1), px, px), "image/png")
					: error(404, "no such album");
		// Song ids run from 1 to the number of rows; anything else, including a non-number, is a
		// 404.
		if (!id.matches("\\d+") || Integer.parseInt(id) < 1 || Integer.parseInt(id) > songs.size())
			return error(404, "no such song");
		String[] s = songs.get(Integer.parseInt(id) - 1);
		if (call.equals("musicsongthumbnail64"))
			return bytes(solidPng(s[3], px, px), "image/png");
		File f = new File(data, "music/" + s[0]);
		// Songs are served as the file's raw bytes, and a missing file becomes a 404.
		return bytes(f.isFile() ? Files.readAllBytes(f.toPath()) : null, "audio/mpeg");
	}

	// ---------------------------------------------------------------- streaming (stand-in transcoder)

	/** The bytes a stream is cut from: a library or recorded file, or the tuner for a live TV file. */
	File source(String inputFile) {
		// Live TV files map to tuner.ts, everything else goes through file().
		return liveFiles.containsKey(inputFile) ? new File(data, "tuner.ts") : file(inputFile);
	}

	/** Stand-in probe: duration from the size, codecs and tracks from the kind of file. */
	Reply streaming(String p, String body) throws IOException {
		if (p.equals("mediastream/probe/byfilename64")) {
			String name = fromB64(body.trim());
			File f = source(name);
			if (f == null)
				return error(404, "no such file");
			String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			// wtv, ts and live files probe as TV, MPEG-2 video at 720 × 576 with two audio tracks;
			// others as 1280 × 720 with one AAC track, MPEG-4 video for avi and H.264 otherwise.
			boolean tv = ext.equals("wtv") || ext.equals("ts") || liveFiles.containsKey(name);
			String codec = tv ? "mpeg2video" : ext.equals("avi") ? "mpeg4" : "h264";
			// Duration is size ÷ BYTES_PER_SECOND, at least 1: a 10,240-byte file probes as 40
			// seconds.
			String seconds = String.valueOf(Math.max(1, f.length() / BYTES_PER_SECOND));
			StringBuilder sb = new StringBuilder("<ArrayOfAVStream>");
			rec(sb, "AVStream", "StreamIndex", 0, "CodecTag", codec.equals("h264") ? "avc1" : "", "CodecName", codec, "Channels", 0,
					"CodecType", "Video", "Width", tv ? 720 : 1280, "Height", tv ? 576 : 720, "DurationSeconds", seconds, "Language", "",
					"SampleAspectRatio", tv ? "64:45" : "1:1", "DisplayAspectRatio", "16:9");
			String[][] audio = tv ? new String[][] { { "ac3", "6", "eng" }, { "mp2", "2", "deu" } } : new String[][] { { "aac", "2", "eng" } };
			// Audio streams are numbered from 1, after the video stream at 0.
			for (int i = 0; i < audio.length; i++)
				rec(sb, "AVStream", "StreamIndex", i + 1, "CodecTag", "", "CodecName", audio[i][0], "Channels", audio[i][1], "CodecType",
						"Audio", "Width", 0, "Height", 0, "DurationSeconds", seconds, "Language", audio[i][2], "SampleAspectRatio", "",
						"DisplayAspectRatio", "");
			return text(sb.append("</ArrayOfAVStream>").toString());
		}
		if (p.startsWith("mediastream/start/bymediastreamingrequest"))
			return text(startStream(body));
		if (p.equals("checkexists/streamtranscodedinbackground64")) {
			// Answers with the id of a background-transcoded stream of that input file, any case,
			// as plain text, else failure.
			String name = fromB64(body.trim());
			for (Stream s : streams.values())
				if (s.transcodedInBackground && s.inputFile.equalsIgnoreCase(name))
					return text(s.id);
			return text("failure");
		}
		if (p.startsWith("checkexists/")) {
			// Success needs the stream and a segment found by segment()'s naming rules.
			Matcher m = Pattern.compile("checkexists/streamid=([^/]*)/segment=(.*)").matcher(p);
			Stream s = m.matches() ? streams.get(m.group(1)) : null;
			return text("<string>" + (s != null && segment(s, m.group(2)) != null ? "success" : "failure") + "</string>");
		}
		int removed = 0;
		if (p.equals("deletebackgroundtranscoded")) {
			// Removing from a ConcurrentHashMap while iterating its values is allowed.
			for (Stream s : streams.values())
				if (s.transcodedInBackground && streams.remove(s.id) != null)
					removed++;
		} else { // killffmpeglatest, counted even when no stream is left to stop
			ffmpegKills++;
			if (latestStream != null && streams.remove(latestStream.id) != null)
				removed++;
		}
		return text("<string>" + removed + "</string>");
	}

	String startStream(String body) throws IOException {
		// InputFile arrives escaped in the XML body and is unescaped before the lookup.
		String input = unesc(tag(body, "InputFile"));
		File f = source(input);
		// A missing source gives Success false with the file named in ErrorText.
		if (f == null) {
			StringBuilder sb = new StringBuilder();
			rec(sb, "MediaStreamingResult", "Success", false, "ErrorText", "File not found: " + input, "StreamerID", "",
					"LiveStreamingIndexPath", "", "ResumePoint", 0, "UseAudioStreamIndex", -1, "UseSubtitleStreamIndex", -1);
			return sb.toString();
		}
		boolean live = tag(body, "LiveTV").equals("true") || tag(body, "NewLiveTV").equals("true");
		String id = null;
		// With KeepSameIDForSameInputFile, a stream of the same input, any case, and the same live
		// flag hands on its id; the new stream replaces it under that id and keeps its background
		// flag.
		if (tag(body, "KeepSameIDForSameInputFile").equals("true"))
			for (Stream s : streams.values())
				if (s.inputFile.equalsIgnoreCase(input) && s.live == live)
					id = s.id;
		Stream s = new Stream();
		s.id = id != null ? id : "stream" + nextId++;
		s.inputFile = input;
		s.live = live;
		s.firstNumber = live ? 1 : 0;
		// Reads the old stream before the put below replaces it under the same id.
		s.transcodedInBackground = id != null && streams.get(id).transcodedInBackground;
		byte[] all = Files.readAllBytes(f.toPath());
		// SegmentDur defaults to 4 seconds and is at least 1.
		s.segmentSeconds = Math.max(1, parseInt(tag(body, "SegmentDur"), 4));
		// Segments = seconds ÷ segment length rounded up, at least one: 10,240 bytes are 40 s, and
		// with SegmentDur 6 that is ceil(6.67) = 7 segments.
		int count = (int) Math.max(1, Math.ceil(Math.max(1, all.length / BYTES_PER_SECOND) / (double) s.segmentSeconds));
		for (int i = 0; i < count; i++)
			s.segments.add(Arrays.copyOfRange(all, (int) ((long) all.length * i / count), (int) ((long) all.length * (i + 1) / count)));
		streams.put(s.id, s);
		latestStream = s;
		// A negative or missing audio index is answered as 1, the first audio stream of the probe.
		int audio = parseInt(tag(body, "UseAudioStreamIndex"), -1);
		StringBuilder sb = new StringBuilder();
		// Live streams play from livetv.m3u8, others from index.m3u8; ResumePoint echoes StartAt,
		// 0 when absent.
		rec(sb, "MediaStreamingResult", "Success", true, "ErrorText", "", "StreamerID", s.id, "LiveStreamingIndexPath",
				"/httplivestream/" + s.id + (live ? "/livetv.m3u8" : "/index.m3u8"), "ResumePoint", parseInt(tag(body, "StartAt"), 0),
				"UseAudioStreamIndex", audio < 0 ? 1 : audio, "UseSubtitleStreamIndex", -1);
		return sb.toString();
	}

	static int parseInt(String s, int otherwise) {
		// Anything that is not an optionally signed integer, including the empty text tag() gives
		// for a missing element, yields the default.
		return s.matches("-?\\d+") ? Integer.parseInt(s) : otherwise;
	}

	byte[] segment(Stream s, String name) {
		// seg-, segment-, liveseg- and livesegment- names are accepted for any stream; the number
		// minus firstNumber is the index, so liveseg-1.ts is a live stream's first segment.
		Matcher m = Pattern.compile("(?:live)?seg(?:ment)?-(\\d+)\\.ts").matcher(name);
		int i = m.matches() ? Integer.parseInt(m.group(1)) - s.firstNumber : -1;
		// Unmatched or out-of-range names give null, which becomes a 404 or a failure answer.
		return i >= 0 && i < s.segments.size() ? s.segments.get(i) : null;
	}

	/** /httplivestream/{id}/{playlist or segment}: a name ending in m3u8 is the playlist, "...onlytranscode" finishes it in the background. */
	Reply streamFile(String rest) {
		int slash = rest.indexOf('/');
		// Stream ids are matched lower-cased; the ids made here are all lower case.
		Stream s = slash < 0 ? null : streams.get(rest.substring(0, slash).toLowerCase());
		if (s == null)
			return error(404, "no such stream");
		String name = rest.substring(slash + 1);
		if (name.endsWith("onlytranscode")) {
			// onlytranscode marks the stream as finished in the background and answers with its
			// input file.
			s.transcodedInBackground = true;
			return text("<string>" + esc(s.inputFile) + "</string>");
		}
		if (name.endsWith("m3u8")) {
			// A playtranscoded playlist is served only once the stream is marked as transcoded in
			// the background.
			if (name.contains("playtranscoded") && !s.transcodedInBackground)
				return error(404, "not transcoded in the background");
			// TARGETDURATION is the segment length; each EXTINF is the segment's bytes ÷ 256 to
			// one decimal, so 1,462 bytes give 5.7.
			StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + s.segmentSeconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < s.segments.size(); i++)
				sb.append(String.format(Locale.ROOT, "#EXTINF:%.1f,\n", s.segments.get(i).length / (double) BYTES_PER_SECOND)).append(s.live ? "liveseg-" : "seg-").append(i + s.firstNumber).append(".ts\n");
			// Live playlists get no ENDLIST, which in HLS tells the player more segments may
			// follow.
			sb.append(s.live ? "" : "#EXT-X-ENDLIST\n");
			return new Reply(200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		return bytes(segment(s, name), "video/mp2t");
	}

	// ---------------------------------------------------------------- remote

	Reply remoteKey(String key) {
		if (key.isEmpty())
			return error(400, "no key");
		System.out.println("remote key: " + key + (helperRunning ? "" : " (helper not running)"));
		// Keys are stored only while the helper runs; otherwise the answer is HELPER_NOT_RUNNING
		// and nothing is kept.
		if (helperRunning)
			remoteKeys.add(key);
		StringBuilder sb = new StringBuilder();
		rec(sb, "SendRemoteKeyResult", "Key", key, "Result", helperRunning ? "OK" : "HELPER_NOT_RUNNING");
		return text(sb.toString());
	}

	// ---------------------------------------------------------------- helpers

	List<String[]> table(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		File f = new File(data, name);
		// A missing file gives an empty table.
		if (f.isFile())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith("#"))
					rows.add(Arrays.copyOf(line.split("\t", -1), 12));
		// Blank lines and lines starting with # were skipped; split with -1 keeps empty trailing
		// fields, and copyOf to 12 cuts longer rows and pads shorter ones with nulls, which become
		// empty strings here, so any column below 12 can be read.
		for (String[] r : rows)
			for (int i = 0; i < r.length; i++)
				r[i] = r[i] == null ? "" : r[i];
		return rows;
	}

	/** Appends <record><name>value</name>...</record>, every field always written; record null writes the fields alone. */
	static void rec(StringBuilder sb, String record, Object... fields) {
		// Fields come as name, value pairs; each value goes through String.valueOf and esc(), so
		// null is written as the text null.
		if (record != null)
			sb.append('<').append(record).append('>');
		for (int i = 0; i < fields.length; i += 2)
			sb.append('<').append(fields[i]).append('>').append(esc(String.valueOf(fields[i + 1]))).append("</").append(fields[i]).append('>');
		if (record != null)
			sb.append("</").append(record).append('>');
	}

	static Reply zip(Reply r) throws IOException {
		// Error replies pass through uncompressed.
		if (r.status != 200)
			return r;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the stream finishes the deflate data before toByteArray() reads it; without the
		// close the output would be cut short. The default Deflater writes the zlib wrapper.
		try (DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater())) {
			z.write(r.body);
		}
		// The compressed bytes go out as Base64 text.
		return text(Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	static long ticks(long millis) {
		return TICKS_AT_EPOCH + millis * 10000;
	}

	static long millis(String ticks) {
		// Integer division drops sub-millisecond ticks: 621355968000015000 gives 1.
		return (Long.parseLong(ticks.trim()) - TICKS_AT_EPOCH) / 10000;
	}

	/** Text of the first <name>...</name> (or "" for <name /> and when absent); bodies are matched as text, whatever encoding they declare. */
	static String tag(String xml, String name) {
		List<String> all = tags(xml, name);
		// Only the first match is used, trimmed.
		return all.isEmpty() ? "" : all.get(0).trim();
	}

	static List<String> tags(String xml, String name) {
		List<String> out = new ArrayList<>();
		// The name must be followed by whitespace, > or />, so TVService does not match
		// <TVServiceID>; the lazy body stops at the first closing tag of that name.
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</" + name + ">)", Pattern.DOTALL).matcher(xml);
		while (m.find())
			out.add(m.group(1) == null ? "" : m.group(1));
		return out;
	}

	static String esc(String s) {
		// & is replaced first so the entities added after it are not escaped twice; apostrophes
		// are left as they are.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String unesc(String s) {
		// &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** A raw query parameter (no '+' to space); the query may start with a stray '?'. */
	static String param(String query, String name) {
		// Splitting on both & and ? handles a leading ?; the first part starting with name= wins,
		// and a missing name gives an empty string.
		for (String part : query.split("[&?]"))
			if (part.startsWith(name + "="))
				return part.substring(name.length() + 1);
		return "";
	}

	/** Percent-decoding that leaves '+' alone, as the app sends Base64 and key characters unencoded. */
	static String pct(String s) {
		// '+' is turned into %2B first so URLDecoder keeps it as a plus instead of a space.
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Decodes the app's Base64 (raw, so '+' may have become ' '; URL-safe letters and missing padding accepted). */
	static String fromB64(String s) {
		// Spaces go back to '+', URL-safe - and _ to + and /, whitespace and = are dropped, and
		// padding is restored: a 6-character text gets ==, an 8-character one nothing.
		s = pct(s).replace(' ', '+').replace('-', '+').replace('_', '/').replaceAll("[\\s=]", "");
		try {
			return new String(Base64.getDecoder().decode(s + "==".substring(0, (4 - s.length() % 4) % 4)), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// Text that is still not valid Base64 gives an empty string.
			return "";
		}
	}
}
