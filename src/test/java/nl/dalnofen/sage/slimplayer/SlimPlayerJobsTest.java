/*
 * Runs the SlimPlayer plug-in's jobs end to end: SlimPlayerImpl.getInstance() talks to a
 * MediaServer on loopback (CLI 9090, slimproto 3483) and to the YahooMusic server, and each test
 * checks lists, playback, song or artist info, remote keys, power or SageTV's menu property. The
 * servers and a copy of all System.out output are static and shared by every test. The servers and
 * SageTV's api print their calls there, so a test takes mark() before acting and searches only
 * printedSince(mark). Each @Before reloads the library and stops playback, so one test's edits and
 * playback do not carry into the next.
 */
package nl.dalnofen.sage.slimplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import sage.SageTV;
import standin.MediaServer;
import standin.YahooMusic;

/**
 * The jobs of SlimPlayer, through SlimPlayerImpl.getInstance() joined as the program joins it to the
 * stand-in servers on loopback. What the stand-ins print (SageTV's calls among it) is kept.
 */
public class SlimPlayerJobsTest {

	private static final String FOW_BIO = "Fountains of Wayne is a power pop band from New Jersey, known for Stacy's Mom.";

	/**
	 * Static so it outlives the per-test instances JUnit creates; starting a second server on the
	 * same ports would fail to bind.
	 */
	private static MediaServer server;

	/**
	 * Grows for the whole run; locked on itself because server threads write to it while tests
	 * read it.
	 */
	private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

	private SlimPlayerImpl player;

	private Playlist pop;

	@Before
	public void connect() throws Exception {
		if (server == null) {
			final PrintStream out = System.out;
			// Each byte still goes to the original console and is also appended to printed.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					out.write(b);
					synchronized (printed) {
						printed.write(b);
					}
				}
			}, true));
			server = new MediaServer();
			server.start(9090, 3483);
			YahooMusic.start("stubs/artists.txt");
		}
		// Reloaded every time because tests delete playlists, tracks and favorites from the
		// server's library.
		server.load("stubs/library.txt");
		player = (SlimPlayerImpl) SlimPlayerImpl.getInstance();
		// The plug-in connects by itself, so this polls until its CLI link has delivered the
		// playlists.
		waitFor(() -> player.getPlaylists().length > 0);
		player.stopPlayback();
		pop = player.getPlaylists()[0];
	}

	private static String printedSince(int mark) {
		synchronized (printed) {
			return printed.toString().substring(mark);
		}
	}

	private static int mark() {
		return printed.size();
	}

	/**
	 * Calls the condition up to 300 times 100 ms apart, about 30 s, stopping at the first
	 * Boolean.TRUE; null or any other value counts as not yet. The closing assert checks once
	 * more, so a timeout fails the test.
	 */
	private static void waitFor(Callable condition) throws Exception {
		for (int i = 0; i < 300 && !Boolean.TRUE.equals(condition.call()); i++) {
			Thread.sleep(100);
		}
		assertTrue(Boolean.TRUE.equals(condition.call()));
	}

	private void playUntilTheSongStarts(Playable playable) throws Exception {
		// Taken before play() so that an artist query left over from an earlier test cannot end
		// the wait.
		final int mark = mark();
		player.play(playable);
		// the playlist newsong event reached the plug-in: it asks for the artist
		waitFor(() -> printedSince(mark).contains("artist ?"));
	}

	private static Object sageProperty() throws Exception {
		return SageTV.api("GetProperty", new Object[] { "display_video_on_menus", "" });
	}

	@Test
	public void connectsAgainWhenTheServerComesBack() throws Exception {
		// Closing the server's ports and connections drops the plug-in's CLI link, after which it
		// reports no playlists.
		server.stop();
		waitFor(() -> !player.isConnected());
		assertEquals(0, player.getPlaylists().length);
		server.start(9090, 3483);
		waitFor(() -> player.getPlaylists().length == 2);
		// Reaching the artist query shows newsong events arrive again, which needs a fresh listen
		// 1 because stop() cleared the server's listeners.
		playUntilTheSongStarts(player.getTracks(pop)[1]);
	}

	@Test
	public void listsPlaylists() {
		Playlist[] playlists = player.getPlaylists();
		assertEquals(2, playlists.length);
		assertEquals("Power Pop", playlists[0].getName());
		assertEquals("101", playlists[0].getId());
		assertEquals("Late Jazz", playlists[1].getName());
	}

	@Test
	public void listsAPlaylistsTracksAfterTheParentEntry() {
		// getTracks starts with a ".." entry for the playlist itself, so the server's three songs
		// give four entries and server index 1 (Hackensack) sits at element 2.
		Track[] tracks = player.getTracks(pop);
		assertEquals(4, tracks.length);
		assertEquals("..", tracks[0].getName());
		assertEquals("101", tracks[0].getPlaylistId());
		assertEquals("Hackensack", tracks[2].getName());
		assertEquals("2", tracks[2].getId());
		assertEquals("1", tracks[2].getPlaylistIndex());
		assertEquals("Mexican Wine", tracks[3].getName());
	}

	@Test
	public void listsFavorites() {
		Favorite[] favorites = player.getFavorites();
		assertEquals(2, favorites.length);
		assertEquals("Hackensack", favorites[0].getName());
		assertEquals("0.0", favorites[0].getId());
		assertEquals("Wayne Radio", favorites[1].getName());
		assertEquals("http://radio.example.org/wayne", favorites[1].getUrl());
	}

	@Test
	public void playsAPlaylistATrackAndAFavorite() {
		player.play(player.getPlaylists()[1]);
		assertEquals("Kind of Blue", player.getSongInfo(null).get("Title"));
		player.play(player.getTracks(pop)[3]);
		assertEquals("Mexican Wine", player.getSongInfo(null).get("Title"));
		player.play(player.getFavorites()[1]);
		assertEquals("http://radio.example.org/wayne", player.getSongInfo(null).get("Url"));
		assertTrue(player.isPlaying());
	}

	@Test
	public void deletesATrackAPlaylistAndAFavorite() {
		// Element 1 is the first real track; removing it moves Hackensack from element 2 to 1.
		player.delete(player.getTracks(pop)[1]);
		Track[] tracks = player.getTracks(pop);
		assertEquals(3, tracks.length);
		assertEquals("Hackensack", tracks[1].getName());
		player.delete(pop);
		assertEquals("Late Jazz", player.getPlaylists()[0].getName());
		assertEquals(1, player.getPlaylists().length);
		player.delete(player.getFavorites()[0]);
		assertEquals("Wayne Radio", player.getFavorites()[0].getName());
		assertEquals(1, player.getFavorites().length);
	}

	@Test
	public void showsWhatIsPlaying() {
		assertFalse(player.isPlaying());
		player.play(player.getTracks(pop)[2]);
		assertTrue(player.isPlaying());
		assertEquals("Power Pop", player.getCurrentPlaylist());
		// Element 2 is server index 1, which the server's display counts from 1, giving "2 of 3".
		assertEquals("Now Playing (2 of 3)\nHackensack", player.getDisplayText());
	}

	@Test
	public void givesSongInfo() {
		Track hackensack = player.getTracks(pop)[2];
		Map info = player.getSongInfo(hackensack);
		assertEquals("Fountains of Wayne", info.get("Artist"));
		assertEquals("4:02", info.get("Duration"));
		assertEquals("Title: Hackensack\nAlbum: Welcome Interstate Managers", player.getTrackInfo(hackensack, "Title,Album"));
		assertEquals("http://localhost:9000/music/2/cover.jpg", player.getCoverArtUrl(hackensack));
		// For a playlist the info holds the playlist's name as Title.
		assertEquals("Late Jazz", player.getSongInfo(player.getPlaylists()[1]).get("Title"));
		// the current song's info, found by its path
		player.play(player.getFavorites()[0]);
		// The favorite plays by url, and the server maps that url back to the library song, so Id
		// is the song's 2 and not the favorite's 0.0.
		assertEquals("2", player.getSongInfo(null).get("Id"));
	}

	@Test
	public void songInfoKeysKeepTheFilterOrderAndSkipMissingKeysAndOneCharacterComposerOrBand() {
		Map info = new HashMap();
		info.put("Title", "Hackensack");
		info.put("Composer", "Adam Schlesinger");
		info.put("Band", "-");
		// Year is missing and Band is a single character, so only Composer and Title remain, in
		// the filter's order.
		assertArrayEquals(new String[] { "Composer", "Title" }, player.getSongInfoKeys(info, "Composer,Year,Band,Title"));
		info.put("Composer", "-");
		info.put("Band", "FoW");
		assertArrayEquals(new String[] { "Band" }, player.getSongInfoKeys(info, "Composer,Band"));
	}

	@Test
	public void looksUpTheArtistOfTheSongThatStarts() throws Exception {
		playUntilTheSongStarts(player.getTracks(pop)[1]);
		// The lookup follows the song start asynchronously, so the bio is polled.
		waitFor(() -> FOW_BIO.equals(player.getArtistBio()));
		assertEquals("http://us.ent1.yimg.com/images.launch.yahoo.com/000/fountains_of_wayne.jpg", player.getArtistPictureUrl());
	}

	@Test
	public void looksUpTheArtistOfARemoteStreamBeforeTheDash() throws Exception {
		// Favorite 1's url matches no library song, so the server treats it as a remote stream
		// whose newsong carries no title.
		playUntilTheSongStarts(player.getFavorites()[1]);
		waitFor(() -> FOW_BIO.equals(player.getArtistBio()));
	}

	@Test
	public void leavesTheArtistInfoEmptyForAnUnknownArtist() throws Exception {
		int mark = mark();
		playUntilTheSongStarts(player.getPlaylists()[1]);
		// Waiting for SageTV's Refresh line means the empty values are checked after the lookup
		// has run.
		waitFor(() -> printedSince(mark).contains("SageTV Refresh"));
		assertEquals("", player.getArtistBio());
		assertEquals("", player.getArtistPictureUrl());
	}

	@Test
	public void sendsRemoteKeys() throws Exception {
		player.play(pop);
		player.buttonPause();
		assertFalse(player.isPlaying());
		player.buttonPlay();
		assertTrue(player.isPlaying());
		int mark = mark();
		player.buttonUp();
		player.buttonDown();
		player.buttonLeft();
		player.buttonRight();
		player.button("knob_push");
		// The server prints each command it receives, so the capture shows every button the
		// plug-in sent.
		for (String key : new String[] { "arrow_up", "arrow_down", "arrow_left", "arrow_right", "knob_push" }) {
			assertTrue(key, printedSince(mark).contains("button " + key));
		}
		player.stopPlayback();
		assertFalse(player.isPlaying());
	}

	@Test
	public void mutesAndUnmutes() {
		player.mute(true);
		assertTrue(player.isMuted());
		player.mute(false);
		assertFalse(player.isMuted());
	}

	@Test
	public void powersOffAndOn() throws Exception {
		int mark = mark();
		player.powerOff();
		waitFor(() -> player.getDisplayText().length() == 0);
		player.togglePower();
		waitFor(() -> player.getDisplayText().length() > 0);
		player.togglePower();
		waitFor(() -> player.getDisplayText().length() == 0);
		player.powerOn();
		waitFor(() -> player.getDisplayText().length() > 0);
		// (?s) lets .* span the printed lines, so this checks only that the four power commands
		// appear in this order.
		assertTrue(printedSince(mark).matches("(?s).*power 0.*power 1.*power 0.*power 1.*"));
	}

	@Test
	public void keepsSageTvsPlayerAwayWhileMusicStreams() throws Exception {
		Thread.sleep(500);
		// A known value, so the test can see it replaced by XNever while music plays and put back
		// once playback stops.
		SageTV.api("SetProperty", new Object[] { "display_video_on_menus", "XAlways" });
		int mark = mark();
		player.play(pop);
		waitFor(() -> "XNever".equals(sageProperty()));
		assertTrue(printedSince(mark).contains("SageTV CloseAndWaitUntilClosed"));
		player.stopPlayback();
		waitFor(() -> "XAlways".equals(sageProperty()));
	}

	@Test
	public void sageTvFormatsDurationsAndGetsTheLog() {
		assertEquals("1:02:05", player.getSongInfo(player.getTracks(player.getPlaylists()[1])[1]).get("Duration"));
		// Searched from 0 because the connection was logged when the plug-in first connected,
		// possibly during an earlier test.
		assertTrue(printedSince(0).contains("SageTV DebugLog SlimPlayer INFO  SlimPlayerImpl - slimserver connection established"));
	}
}
