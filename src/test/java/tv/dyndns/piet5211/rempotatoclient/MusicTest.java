/*
 * Walks the music part of the app under Robolectric: the artist, album, genre and song lists, the
 * play options, playlists, downloads and the audio player. Each screen is reached the way the app
 * reaches it: a click makes the current activity start an intent, and open() checks that intent's
 * target and builds that activity from it. The helpers therefore only work in the order the
 * screens chain. Lists fill asynchronously, so rows() is given the expected row count and titles()
 * waits for it before reading. Files under the app's external files directory (playlist .m3u
 * files, allsongs.xml and downloaded mp3s) are written by the screens and also seeded or read by
 * the tests. Stream addresses are built from the music screen's url extra.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/** The music home screen as the main screen's Music button opens it. */
	private static Music music() {
		// External storage is mounted first because the tests seed and inspect playlists and
		// downloads under it through appFile.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppHarness.setUpDone("0");
		RemPotatoClient main = AppHarness.connectedMain();
		main.findViewById(R.id.Music).performClick();
		return open(main, Music.class);
	}

	/** Starts the screen the given one started last, as the system would. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = AppHarness.started(from);
		// The class-name check fails the test at the click that led somewhere else, rather than
		// later inside the wrong screen.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The labels a list shows once loaded with the given number of rows. */
	private static List<String> rows(Activity screen, int count) {
		return AppHarness.rows(screen.findViewById(android.R.id.list), count);
	}

	/**
	 * Builds a fresh view for row i straight from the adapter, passing no view to recycle.
	 */
	private static View row(Activity screen, int i) {
		ListView list = screen.findViewById(android.R.id.list);
		return list.getAdapter().getView(i, null, list);
	}

	/** The song list of a list row (for an artist, its "Songs" choice). */
	private static SongList songsOf(Activity screen, int i) {
		row(screen, i).performClick();
		// Album and genre rows open the song list straight away. An artist row first shows a
		// dialog, which is answered here with its positive button.
		if (screen instanceof ArtistList)
			AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return open(screen, SongList.class);
	}

	/** The positive button of a dialog, and what it does on the main thread. */
	private static List<String> titles(SongList songs, int count) {
		// Waits until the adapter exists and holds exactly count items, then reads each item as a
		// title string. With a count of 0 it waits for a present but empty adapter.
		ListView list = (ListView) songs.findViewById(R.id.ListView01);
		AppHarness.waitFor(count + " songs", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < count; i++)
			titles.add((String) list.getAdapter().getItem(i));
		return titles;
	}

	/** An album's song list, opened from the music home screen, once it shows songCount songs. */
	private static SongList albumSongs(Music music, int album, int songCount) {
		music.findViewById(R.id.ButtonAlbums).performClick();
		AlbumList albums = open(music, AlbumList.class);
		// Waiting for all four albums makes sure the row at index album exists before it is
		// clicked.
		rows(albums, 4);
		SongList songs = songsOf(albums, album);
		titles(songs, songCount);
		return songs;
	}

	/** The options for the songs checked in a song list. */
	private static MusicPlayOption options(SongList songs, int... checked) {
		// Rows are only marked checked on the ListView, with no clicks. The selection button then
		// starts MusicPlayOption for those rows.
		for (int i : checked)
			((ListView) songs.findViewById(R.id.ListView01)).setItemChecked(i, true);
		songs.findViewById(R.id.selection).performClick();
		return open(songs, MusicPlayOption.class);
	}

	private static File appFile(String name) {
		// The tests write into the app's external files directory directly, to seed files the
		// screens read and to check files the screens write.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/tv.dyndns.piet5211.rempotatoclient/files/" + name);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void musicHomeShowsArtistsAlbumsWithCoversGenresAndAllSongsEachWithItsFilter() {
		Music music = music();
		music.findViewById(R.id.ButtonArtists).performClick();
		ArtistList artists = open(music, ArtistList.class);
		// Artists come in the server's order, not sorted.
		assertEquals(Arrays.asList("The Lanterns", "Anna Berg", "Blue Room Trio"), rows(artists, 3));
		((EditText) artists.findViewById(R.id.search_box)).setText("bl");
		assertEquals(Arrays.asList("Blue Room Trio"), rows(artists, 1));

		music.findViewById(R.id.ButtonAlbums).performClick();
		AlbumList albums = open(music, AlbumList.class);
		assertEquals(Arrays.asList("Harbour Lights", "Night Songs", "Paper Boats", "Late Hours"), rows(albums, 4));
		// The cover is loaded after the row view is built, which is why the test waits for its
		// drawable.
		ImageView cover = row(albums, 0).findViewById(R.id.thumb_icon);
		AppHarness.waitFor("album cover", () -> cover.getDrawable() != null);
		EditText search = (EditText) albums.findViewById(R.id.search_box);
		search.setText("ha");
		assertEquals(Arrays.asList("Harbour Lights"), rows(albums, 1));
		// A single "h" keeps Harbour Lights and Late Hours but not Night Songs, whose h sits
		// inside a word. "ha" keeps only Harbour Lights. So the filter matches the start of any
		// word, whatever the case.
		search.setText("h");
		assertEquals(Arrays.asList("Harbour Lights", "Late Hours"), rows(albums, 2));

		music.findViewById(R.id.ButtonGenres).performClick();
		GenreList genres = open(music, GenreList.class);
		assertEquals(Arrays.asList("Pop", "Folk", "Jazz"), rows(genres, 3));
		((EditText) genres.findViewById(R.id.search_box)).setText("j");
		assertEquals(Arrays.asList("Jazz"), rows(genres, 1));

		music.findViewById(R.id.ButtonAllSongs).performClick();
		AllSongsList all = open(music, AllSongsList.class);
		// The requery button and, below, the cache button both lead through select to the same
		// seven songs.
		all.findViewById(R.id.requery).performClick();
		all.findViewById(R.id.select).performClick();
		assertEquals(7, titles(open(all, SongList.class), 7).size());
		all.findViewById(R.id.cache).performClick();
		all.findViewById(R.id.select).performClick();
		SongList cached = open(all, SongList.class);
		// Index 6 is the last of the seven titles.
		assertEquals("Wolves & Sheep", titles(cached, 7).get(6));
		((EditText) cached.findViewById(R.id.search_box)).setText("river");
		assertEquals(Arrays.asList("River Song"), titles(cached, 1));
	}

	@Test
	public void songsOfAnArtistAlbumOrGenrePlayAddToThePlaylistAndDownload() throws Exception {
		Music music = music();
		music.findViewById(R.id.ButtonArtists).performClick();
		ArtistList artists = open(music, ArtistList.class);
		rows(artists, 3);
		// Artist 1 is Anna Berg and genre 2 is Jazz, following the row orders checked in the
		// previous test.
		assertEquals(Arrays.asList("Paper Boats", "River Song"), titles(songsOf(artists, 1), 2));
		music.findViewById(R.id.ButtonGenres).performClick();
		GenreList genres = open(music, GenreList.class);
		rows(genres, 3);
		assertEquals(Arrays.asList("Steps", "Wolves & Sheep"), titles(songsOf(genres, 2), 2));

		// Only the second song of album 0 is checked, and it is added to the current playlist,
		// which no playlist has been chosen for, so it is playlist.m3u.
		MusicPlayOption options = options(albumSongs(music, 0, 2), 1);
		options.findViewById(R.id.ButtonAddToPlaylist).performClick();
		String url = music.getIntent().getStringExtra("url");
		// Each song added takes two lines: an #EXTINF line with the duration field and "artist
		// title", then its stream address under the url extra.
		assertEquals(Arrays.asList("#EXTINF:2,The Lanterns Harbour", url + "/streamsong64?id=Mg=="),
				Files.readAllLines(appFile("playlist.m3u").toPath()));
		options.findViewById(R.id.ButtonPlay).performClick();
		Intent play = shadowOf(options).getNextStartedActivity();
		assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The PlaylistFile passed to the player yields only the stream addresses as entries,
		// without the #EXTINF lines.
		assertEquals(Arrays.asList(url + "/streamsong64?id=Mg=="),
				((PlaylistFile) play.getSerializableExtra("File")).readPlaylist(options).entries);

		// download: nothing checked, then the second song
		SongList songs = albumSongs(music, 0, 2);
		songs.findViewById(R.id.download).performClick();
		// A download with no song checked is refused with this toast.
		assertEquals("No song selected.", toast());
		((ListView) songs.findViewById(R.id.ListView01)).setItemChecked(1, true);
		songs.findViewById(R.id.download).performClick();
		// The download counts as done once a dialog is showing. The saved file, named
		// "artist-title.mp3", must match the stub server's mp3 byte for byte.
		AppHarness.waitFor("download finished", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/music/harbour.mp3").toPath()),
				Files.readAllBytes(appFile("downloadedmp3s/The Lanterns-Harbour.mp3").toPath()));
	}

	@Test
	public void rowTapsFetchTheirSongsOffTheMainThread() {
		Music music = music();
		music.findViewById(R.id.ButtonArtists).performClick();
		ArtistList artists = open(music, ArtistList.class);
		rows(artists, 3);
		music.findViewById(R.id.ButtonGenres).performClick();
		GenreList genres = open(music, GenreList.class);
		rows(genres, 3);
		// Clearing the record just before the taps means only the three song fetches below are
		// checked, not the list loads above.
		AppHarness.mainThreadConnects.clear();
		assertEquals(Arrays.asList("Paper Boats", "River Song"), titles(songsOf(artists, 1), 2));
		assertEquals(Arrays.asList("Steps", "Wolves & Sheep"), titles(songsOf(genres, 2), 2));
		albumSongs(music, 0, 2);
		assertEquals(List.of(), AppHarness.mainThreadConnects);
	}

	@Test
	public void typingBeforeAListHasLoadedFiltersItOnceLoaded() {
		Music music = music();
		int[] buttons = { R.id.ButtonArtists, R.id.ButtonGenres };
		Class<?>[] screens = { ArtistList.class, GenreList.class };
		String[] typed = { "bl", "j" };
		for (int i = 0; i < 2; i++) {
			music.findViewById(buttons[i]).performClick();
			// the box takes the text while the screen is created, before its list is published
			ActivityController<? extends Activity> screen = Robolectric
					.buildActivity(screens[i].asSubclass(Activity.class), AppHarness.started(music)).create();
			((EditText) screen.get().findViewById(R.id.search_box)).setText(typed[i]);
			// The rest of the lifecycle runs after the text is already in the box. The list that
			// loads afterwards must still be filtered down to one row.
			screen.start().postCreate(null).resume().visible();
			assertEquals(Arrays.asList(i == 0 ? "Blue Room Trio" : "Jazz"), rows(screen.get(), 1));
		}
	}

	@Test
	public void aSongWithAPercentSignDownloadsAndBackStopsOnlyThatDownload() throws Exception {
		Music music = music();
		// Seeding allsongs.xml with one song whose title has a percent sign makes the cache path
		// list only that song.
		Files.createDirectories(appFile("").toPath());
		Files.write(appFile("allsongs.xml").toPath(), Arrays.asList("<ArrayOfRPMusicSong><RPMusicSong><ID>2</ID>"
				+ "<Title>100% Harbour</Title><ArtistID>The Lanterns</ArtistID><Duration>201</Duration></RPMusicSong>"
				+ "</ArrayOfRPMusicSong>"));
		music.findViewById(R.id.ButtonAllSongs).performClick();
		AllSongsList all = open(music, AllSongsList.class);
		all.findViewById(R.id.cache).performClick();
		all.findViewById(R.id.select).performClick();
		SongList songs = open(all, SongList.class);
		titles(songs, 1);
		((ListView) songs.findViewById(R.id.ListView01)).setItemChecked(0, true);
		// the first download is stopped with Back, the second shows its progress again and finishes
		for (int i = 0; i < 2; i++) {
			songs.findViewById(R.id.download).performClick();
			AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
			// Each attempt first shows a showing ProgressDialog. Cancelling it is what Back does
			// to a dialog.
			assertTrue(progress instanceof ProgressDialog && progress.isShowing());
			if (i == 0)
				progress.cancel();
			// Waiting for a showing dialog other than this progress one detects the end of each
			// attempt, including the cancelled first one.
			AppHarness.waitFor("download finished", () -> ShadowAlertDialog.getLatestAlertDialog() != progress
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
		// The percent sign is kept in the saved file's name.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/music/harbour.mp3").toPath()),
				Files.readAllBytes(appFile("downloadedmp3s/The Lanterns-100% Harbour.mp3").toPath()));
	}

	@Test
	public void aSongCheckedAfterAnotherWasUncheckedIsTheOnePlayed() {
		Music music = music();
		SongList songs = albumSongs(music, 0, 2);
		ListView list = (ListView) songs.findViewById(R.id.ListView01);
		// Row 0 is checked and then unchecked, so only row 1 is left checked when the options
		// open.
		list.setItemChecked(0, true);
		list.setItemChecked(0, false);
		MusicPlayOption options = options(songs, 1);
		options.findViewById(R.id.ButtonPlayAlsoWMA).performClick();
		Intent play = shadowOf(options).getNextStartedActivity();
		// The played address is row 1's stream, the same address that song has in the playlist
		// test above.
		assertEquals(music.getIntent().getStringExtra("url") + "/streamsong64?id=Mg==", play.getDataString());
	}

	@Test
	public void playlistIsChosenOrCreatedEditedPlayedAndCleared() throws Exception {
		Music music = music();
		music.findViewById(R.id.ButtonSelectPlaylist).performClick();
		SelectPlayList select = open(music, SelectPlayList.class);
		select.findViewById(R.id.newlist).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Party");
		AppHarness.press(name, DialogInterface.BUTTON_POSITIVE);
		// The result SelectPlayList set is delivered to the music screen with receiveResult,
		// because the two activities were built separately.
		shadowOf(music).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("Current playlist: Party", ((TextView) music.findViewById(R.id.playlisttext)).getText().toString());

		// Both songs of album 3, Steps and Wolves & Sheep, are added to Party.
		options(albumSongs(music, 3, 2), 0, 1).findViewById(R.id.ButtonAddToPlaylist).performClick();
		// An empty Old.m3u makes a second playlist appear in the chooser, labelled without the
		// extension.
		Files.write(appFile("Old.m3u").toPath(), new byte[0]);
		music.findViewById(R.id.ButtonSelectPlaylist).performClick();
		select = open(music, SelectPlayList.class);
		LinearLayout lists = (LinearLayout) select.findViewById(R.id.linlayout);
		View party = null, old = null;
		// Rows are found by label, so the test does not depend on the order the playlists are
		// listed in.
		for (int i = 0; i < lists.getChildCount(); i++) {
			String label = ((TextView) lists.getChildAt(i)).getText().toString();
			party = label.equals("Party") ? lists.getChildAt(i) : party;
			old = label.equals("Old") ? lists.getChildAt(i) : old;
		}
		// A long press opens PlayListDialog for that playlist. Its delete button then asks for
		// confirmation.
		old.performLongClick();
		open(select, PlayListDialog.class).findViewById(R.id.delete).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("The playlist has been deleted.", toast());
		assertFalse(appFile("Old.m3u").exists());
		// A plain click picks Party and puts its name in the result as playlistname.
		party.performClick();
		assertEquals("Party", shadowOf(select).getResultIntent().getStringExtra("playlistname"));

		music.findViewById(R.id.ButtonEditPlaylist).performClick();
		SongEditor editor = open(music, SongEditor.class);
		LinearLayout songs = editor.findViewById(R.id.linlayout);
		// Moving the first song down swaps the two rows. The leading numbers stay in row order, 0
		// then 1.
		edit(editor, songs.getChildAt(0), R.id.movedown);
		assertEquals("0 Blue Room Trio Wolves & Sheep", ((TextView) songs.getChildAt(0)).getText().toString());
		assertEquals("1 Blue Room Trio Steps", ((TextView) songs.getChildAt(1)).getText().toString());
		edit(editor, songs.getChildAt(1), R.id.moveup);
		assertEquals("0 Blue Room Trio Steps", ((TextView) songs.getChildAt(0)).getText().toString());
		// A deleted song's row is hidden rather than removed, so child 1 is GONE while child 0
		// shows the song that is left.
		edit(editor, songs.getChildAt(0), R.id.delete);
		assertEquals("0 Blue Room Trio Wolves & Sheep", ((TextView) songs.getChildAt(0)).getText().toString());
		assertEquals(View.GONE, songs.getChildAt(1).getVisibility());
		// Back asks whether to save. The positive answer writes Party.m3u with only the remaining
		// song.
		editor.onBackPressed();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		String url = music.getIntent().getStringExtra("url");
		assertEquals(Arrays.asList("#EXTINF:2,Blue Room Trio Wolves & Sheep", url + "/streamsong64?id=Nw=="),
				Files.readAllLines(appFile("Party.m3u").toPath()));

		music.findViewById(R.id.ButtonPlayPlaylist).performClick();
		Intent play = shadowOf(music).getNextStartedActivity();
		assertEquals(Arrays.asList(url + "/streamsong64?id=Nw=="),
				((PlaylistFile) play.getSerializableExtra("File")).readPlaylist(music).entries);

		music.findViewById(R.id.ButtonDeletePlaylist).performClick();
		// The same toast text was shown earlier, so resetting here makes sure the check below sees
		// the toast from this delete.
		ShadowToast.reset();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("The playlist has been deleted.", toast());
		assertFalse(appFile("Party.m3u").exists());
	}

	@Test
	public void aPlaylistWithAnUnknownDurationAndATrailingTitleIsEditedAndPlayed() throws Exception {
		Music music = music();
		String url = music.getIntent().getStringExtra("url");
		// The shadow media player must know a stream address before a player uses it as source.
		// This one is 300000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/streamsong64?id=Mg=="),
				new ShadowMediaPlayer.MediaInfo(300000, 0));
		Files.createDirectories(appFile("").toPath());
		// An #EXTINF of -1 means an unknown duration. The final #EXTINF line has no address after
		// it.
		Files.write(appFile("playlist.m3u").toPath(), Arrays.asList("#EXTINF:-1,The Lanterns Harbour",
				url + "/streamsong64?id=Mg==", "#EXTINF:-1,Night"));
		music.findViewById(R.id.ButtonEditPlaylist).performClick();
		LinearLayout songs = open(music, SongEditor.class).findViewById(R.id.linlayout);
		assertEquals("0 The Lanterns Harbour", ((TextView) songs.getChildAt(0)).getText().toString());
		music.findViewById(R.id.ButtonPlayPlaylist).performClick();
		TextView status = (TextView) open(music, AudioPlayerActivity.class).findViewById(R.id.txt_status);
		// "1 of 1" shows that the trailing title line is not counted as a song.
		AppHarness.waitFor("the song", () -> status.getText().toString().equals("Playing 1 of 1\nThe Lanterns Harbour"));
	}

	/** A long press on a playlist song and a choice in the editor's dialog. */
	private static void edit(SongEditor editor, View song, int choice) {
		song.performLongClick();
		EditorDialog dialog = open(editor, EditorDialog.class);
		dialog.findViewById(choice).performClick();
		shadowOf(editor).receiveResult(dialog.getIntent(), Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
	}

	@Test
	public void playerPlaysTheQueuePausesSkipsAndSeeks() {
		Music music = music();
		String url = music.getIntent().getStringExtra("url");
		for (String id : new String[] { "Ng==", "Nw==" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/streamsong64?id=" + id),
					new ShadowMediaPlayer.MediaInfo(300000, 0));
		MusicPlayOption options = options(albumSongs(music, 3, 2), 0, 1);
		options.findViewById(R.id.ButtonPlay).performClick();
		AudioPlayerActivity player = open(options, AudioPlayerActivity.class);
		TextView status = (TextView) player.findViewById(R.id.txt_status);
		AppHarness.waitFor("first song", () -> status.getText().toString().equals("Playing 1 of 2\nBlue Room Trio Steps"));
		// The player's mediaPlayer field is read by reflection to get its shadow's data source and
		// state.
		ShadowMediaPlayer mp = shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer"));
		assertEquals(DataSource.toDataSource(url + "/streamsong64?id=Ng=="), mp.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

		// The player's buttons have plain numeric ids. As used here, 3 pauses, 2 resumes, 1 skips
		// to the next song, 4 to the previous one and 5 finishes.
		player.findViewById(3).performClick();
		assertEquals("Paused\nBlue Room Trio Steps", status.getText().toString());
		assertEquals(ShadowMediaPlayer.State.PAUSED, mp.getState());
		player.findViewById(2).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, mp.getState());

		// the seek bar reaches only as far as the stream has buffered
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it.
		SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
		seek.onProgressChanged(seekBar, 50, true);
		shadowOf(Looper.getMainLooper()).idle();
		// With no secondary progress the seek stays at 0 ms, within a 1000 ms tolerance.
		assertEquals(0, mp.getCurrentPositionRaw(), 1000);
		// Secondary progress 100 lets 50 through, and half of the 300000 ms duration is 150000 ms.
		seekBar.setSecondaryProgress(100);
		seek.onProgressChanged(seekBar, 50, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(150000, mp.getCurrentPositionRaw(), 1000);
		// The bar's own progress then comes back to 50 from the player's position.
		AppHarness.waitFor("seek bar at half", () -> seekBar.getProgress() == 50);

		player.findViewById(1).performClick();
		AppHarness.waitFor("next song", () -> status.getText().toString().equals("Playing 2 of 2\nBlue Room Trio Wolves & Sheep"));
		assertEquals(DataSource.toDataSource(url + "/streamsong64?id=Nw=="),
				shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).getDataSource());
		player.findViewById(4).performClick();
		AppHarness.waitFor("previous song", () -> status.getText().toString().equals("Playing 1 of 2\nBlue Room Trio Steps"));
		player.findViewById(5).performClick();
		assertTrue(player.isFinishing());
	}

	@Test
	public void playerReleasesEachSongsPlayerShowsArtAfterACancelAndFollowsAShorterEditedPlaylist() throws Exception {
		Music music = music();
		String url = music.getIntent().getStringExtra("url");
		for (String id : new String[] { "Ng==", "Nw==" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/streamsong64?id=" + id),
					new ShadowMediaPlayer.MediaInfo(300000, 0));
		Files.createDirectories(appFile("").toPath());
		Files.write(appFile("playlist.m3u").toPath(), Arrays.asList("#EXTINF:2,Blue Room Trio Steps",
				url + "/streamsong64?id=Ng==", "#EXTINF:2,Blue Room Trio Wolves & Sheep", url + "/streamsong64?id=Nw=="));
		music.findViewById(R.id.ButtonPlayPlaylist).performClick();
		AudioPlayerActivity player = open(music, AudioPlayerActivity.class);
		((ProgressDialog) ReflectionHelpers.getField(player, "albumArtDialog")).cancel();
		TextView status = (TextView) player.findViewById(R.id.txt_status);
		AppHarness.waitFor("first song", () -> status.getText().toString().equals("Playing 1 of 2\nBlue Room Trio Steps"));
		// Keeping the first MediaPlayer lets the test check that it reaches END after the skip, so
		// each song's player is released.
		MediaPlayer first = ReflectionHelpers.getField(player, "mediaPlayer");
		player.findViewById(3).performClick();
		player.findViewById(1).performClick();
		AppHarness.waitFor("second song", () -> status.getText().toString().equals("Playing 2 of 2\nBlue Room Trio Wolves & Sheep"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		ProgressDialog art = ReflectionHelpers.getField(player, "albumArtDialog");
		// For the second song the art dialog closes by itself and the image view gets a bitmap.
		AppHarness.waitFor("album art", () -> !art.isShowing());
		assertTrue(((BitmapDrawable) ((ImageView) player.findViewById(R.id.albumart)).getDrawable()).getBitmap() != null);

		// the playlist is edited down to the song playing, the second
		player.findViewById(R.id.BtnEditPlaylist).performClick();
		// The edit button starts the Music screen. The test rewrites playlist.m3u to hold only the
		// song playing before Back returns to the player.
		Intent edit = AppHarness.started(player);
		Music editing = Robolectric.buildActivity(Music.class, edit).setup().get();
		Files.write(appFile("playlist.m3u").toPath(),
				Arrays.asList("#EXTINF:2,Blue Room Trio Wolves & Sheep", url + "/streamsong64?id=Nw=="));
		editing.onBackPressed();
		// After this result the player follows the shorter list, and pausing must still name
		// Wolves & Sheep, now its only entry.
		shadowOf(player).receiveResult(edit, Activity.RESULT_OK, shadowOf(editing).getResultIntent());
		player.findViewById(3).performClick();
		assertEquals("Paused\nBlue Room Trio Wolves & Sheep", status.getText().toString());
	}

	@Test
	public void refusedRequestsShowConnectionLost() {
		Music music = music();
		music.findViewById(R.id.ButtonArtists).performClick();
		ArtistList artists = open(music, ArtistList.class);
		rows(artists, 3);
		// A token that is not accepted makes the next requests refused.
		AppHarness.prefs().edit().putString("token", "stale").commit();
		row(artists, 0).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		SongList songs = open(artists, SongList.class);
		assertEquals("Connection lost", toast());
		// The song list is started with an empty reponse extra and shows no songs.
		assertEquals("", songs.getIntent().getStringExtra("reponse"));
		titles(songs, 0);

		int[] buttons = { R.id.ButtonArtists, R.id.ButtonAlbums, R.id.ButtonGenres };
		Class<?>[] screens = { ArtistList.class, AlbumList.class, GenreList.class };
		for (int i = 0; i < 3; i++) {
			// Resetting first makes the wait below see the toast from this screen, not from the
			// previous one.
			ShadowToast.reset();
			music.findViewById(buttons[i]).performClick();
			// Each list screen, opened afresh with the refused token, must end with zero rows and
			// the Connection lost toast.
			rows(open(music, screens[i].asSubclass(Activity.class)), 0);
			AppHarness.waitFor("connection lost", () -> "Connection lost".equals(toast()));
		}
	}
}
