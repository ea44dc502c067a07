/*
 * Drives one player on a slimserver through its text command-line interface (CLI) and hosts an
 * embedded Softsqueeze player that produces the audio, exposing playlists, favorites, track info
 * and remote buttons to SageTV. The singleton constructor reads Softsqueeze configuration and
 * starts a watchdog thread. Whenever the CLI port answers, the watchdog connects the command
 * connection and, on first success, creates Softsqueeze plus a second CLI connection that only
 * listens for playlist events. Every query and command passes through sendCliMessage, which
 * returns null when not fully connected, so callers treat null replies as empty results. "playlist
 * newsong" events start artist-info lookups, and slimproto "strm" commands switch a play mode that
 * temporarily overrides a SageTV display property.
 */
package nl.dalnofen.sage.slimplayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JApplet;

import nl.dalnofen.sage.slimplayer.squeeze.CliConnection;
import nl.dalnofen.sage.slimplayer.squeeze.CliListener;
import nl.dalnofen.sage.slimplayer.squeeze.CliMessage;
import nl.dalnofen.sage.slimplayer.squeeze.CliParameterIterator;
import nl.dalnofen.sage.webradio.ArtistInfo;
import nl.dalnofen.sage.webradio.ArtistInfoRetriever;
import nl.dalnofen.sage.webradio.YahooArtistInfoRetriever;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;
import org.titmuss.softsqueeze.Softsqueeze;
import org.titmuss.softsqueeze.config.Config;
import org.titmuss.softsqueeze.net.ProtocolListener;
import org.titmuss.softsqueeze.platform.Platform;

import sage.SageTV;

/**
 * Implements SlimPlayer for callers, CliListener to receive events from the listening CLI
 * connection, and ProtocolListener to receive slimproto commands from Softsqueeze.
 */
public class SlimPlayerImpl implements SlimPlayer, CliListener, ProtocolListener{

	//~ Static fields/initializers ////////////////////////////////////////
	
	private static SlimPlayerImpl instance;	
	/**
	 * list size used for retrieving Playlists and Tracks.
	 */
	private final static int LIST_SIZE = 256;
	
	//~ Instance fields ///////////////////////////////////////////////////

	private Softsqueeze squeeze;
	
	/**
	 * Artist info for the current song, or null; reset by clearInfo and updateInfo and set from
	 * the cache or by the background lookup thread, while the getters turn null into "".
	 */
	private ArtistInfo artistInfo = null;
	/**
	 * Keyed by artist name; LRUMap keeps at most 100 entries and evicts the least recently used
	 * one when a 101st is added.
	 */
	private LRUMap artistInfoCache = new LRUMap(100);
	/**
	 * Keyed by the current track path from getPath; only getSongInfo(null) reads and fills it, so
	 * lookups by Track, Playlist or Favorite always query the server.
	 */
	private LRUMap songInfoCache = new LRUMap(100);
	
	/**
	 * Request/reply connection used by sendCliMessage; its monitor is also the lock that
	 * serializes connect() and every send.
	 */
	private CliCon	 cmdCli;
	/**
	 * Second CLI connection, created in initSqueeze, that only receives playlist events for this
	 * player and hands them to cliMessage.
	 */
	private CliConnection listenCli;
	
	// we use a counter for the request-number to prevent showing artist info of a song that is no longer current
	private int artistInfoRequestNr = 0;

	/**
	 * Defaults; the constructor replaces cliport and slimserver with configured values, while
	 * webport is only used to build cover-art URLs.
	 */
	private int   cliport		= 9090;
	private int   webport		= 9000;
	private String slimserver	= "localhost";
	/**
	 * CONNECTED and DISCONNECTED serve both the server state and the slimproto state.
	 */
	private final static int CONNECTED		= 1;
	
	/**
	 * SageTV property saved when playback starts and restored when it stops; XNever is the value
	 * forced while playing.
	 */
	private static final String DISPLAY_VIDEO_ON_MENUS_PROP	= "display_video_on_menus";
	private static final String DISPLAY_VIDEO_ON_MENUS_XNEVER	= "XNever";
	/**
	 * The user's own value of the property, captured by setModePlay and written back by
	 * setModeStop.
	 */
	private String displayVideoOnMenus = DISPLAY_VIDEO_ON_MENUS_XNEVER;
	
			
	private final static int DISCONNECTED	= 0;
	/**
	 * Play mode as reported by slimproto commands, not by the CLI "mode ?" query used in
	 * isPlaying.
	 */
	private final static int MODE_PLAY	= 1;
	private final static int MODE_STOP	= 0;
	// indicates whether connected to slimserver
	private int state = DISCONNECTED;
	
	// indicates whether the slimproto connection is connected
	private int slimProtoState = CONNECTED;
	
	// indicates whether playback is started
	private int playMode = MODE_STOP;
	private static Logger logger = Logger.getLogger(SlimPlayerImpl.class);
	
	/**
	 * Read from the "macaddress" config key; every CliMessage is addressed with it so commands
	 * target this player.
	 */
	private String playerid = null;
	
	//~ Methods ///////////////////////////////////////////////////////////

	public static SlimPlayer getInstance()
	{
        // Lazy creation on first call; that first call also runs the constructor's configuration
        // reads and starts the watchdog.
        if (instance == null)
		{
			instance = new SlimPlayerImpl();

		}
		
		return instance;
	}

	/**
	 * Background loop that probes the CLI port with a plain socket, treats a blocking read on it
	 * as a disconnect detector, and retries every 5 seconds.
	 */
	private void startWatchDog()
	{
		Thread t = new Thread(new Runnable(){
			public void run()
			{
				while (true)
				{
					// This socket is only a probe; no commands are sent on it.
					Socket s = null;
					
					try
					{
						// Throws when the server is unreachable, jumping to the empty catch, then
						// finally and the sleep.
						s = new Socket(slimserver, cliport);
						// Must be set before connect(), since connect() only proceeds when
						// isConnected() is true.
						state = CONNECTED;
						connect();
						logger.info("slimserver connection established");
						try
						{
							refreshGui();
						}
						catch (Exception e)
						{
							logger.error("failed to call Refresh()");
						}
						try
						{
							//this will hang until the connection is broken
							s.getInputStream().read();
						}
						catch (Exception e)
						{
						}
						// Reached once the probe read returns or fails; marking the state and
						// dropping cmdCli makes the next sendCliMessage see an unconnected link.
						state = DISCONNECTED;
						cmdCli.disconnect();
						logger.warn("slimserver connection lost, retrying every 5 seconds");
						// Cleared so the refreshed GUI no longer shows the artist of the song that
						// was playing.
						clearInfo();
						// Not wrapped like the first refresh; an exception here goes to the outer
						// catch, which still closes the socket and sleeps.
						refreshGui();
					}
					catch (Exception e)
					{
					}
					finally
					{
						try
						{
                            if (s != null) s.close();
							
						}
						catch (IOException e)
						{
							logger.error("failed to close socket", e);
						}
					}
					
					try
					{
						// Same 5000 ms delay after a failed probe and after a lost connection, so
						// reconnect attempts never run faster than once per 5 seconds.
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Reflects only the watchdog's probe socket, not whether cmdCli or Softsqueeze are connected.
	 */
	public boolean isConnected()
	{
		if (state == CONNECTED)
		{
			return true;
		}
		return false;
	}

	/**
	 * Connects only when cmdCli is down and the watchdog sees the server; a failure is logged and
	 * leaves cmdCli disconnected so the next send or watchdog cycle tries again.
	 */
	public void connect() {
		
		// The lock is reentrant, so sendCliMessage can call this while already holding cmdCli.
		synchronized (cmdCli){
			if  (!cmdCli.isConnected() && isConnected()){
				try
				{
					cmdCli.connect(InetAddress.getByName(slimserver), cliport);
					
					initSqueeze();
				}
				catch (Exception e)
				{
					logger.error("failed to connect to slimserver: " + slimserver, e);
				}
			}
		}
	}

	/**
	 * First call creates Softsqueeze, the listening CLI and the event filter; later calls
	 * reconnect Softsqueeze, reopen listenCli if it dropped and re-register the filter.
	 */
	private void initSqueeze() throws Exception
	{

		if (squeeze == null)
		{
    		// Softsqueeze needs an applet object; this one is never shown, matching the headless
    		// skin set in the constructor.
    		JApplet app = new JApplet();
    		squeeze = new Softsqueeze(app);
    		listenCli = new CliConnection();
    		listenCli.connect(InetAddress.getByName(slimserver), cliport);
    		registerCliListener();
    
			/*sleep a bit to let the listenCli connection
			 * manage its connection
			 */
			try
			{
				// One-second pause before registering for slimproto commands, as the comment above
				// explains.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{}
			// Routes slimproto "strm" commands to slimprotoCmd, which drives setModePlay and
			// setModeStop.
			squeeze.getProtocol().addProtocolListener("strm", this);
		}
		else
		{
		    squeeze.connect();
		    if (!listenCli.isConnected())
		    {
		        listenCli.connect(InetAddress.getByName(slimserver), cliport);
		    }
		    // registerCliListener removes the filter before adding it, so repeated reconnects do
		    // not stack duplicate listeners.
		    registerCliListener();
		}
		
		
	}

	private SlimPlayerImpl()
	{
		// Set before Platform.init and Config.init so Softsqueeze starts without its skin UI.
		System.setProperty("skins", "headless");
		Platform.init();
		Config.init();	
		System.out.println(getVersionInfo());
		
		this.playerid = Config.getProperty("macaddress");
		
		String value = Config.getProperty("slimserver");
        // A configured server wins; otherwise the default "localhost" is written back into the
        // Softsqueeze config.
        if (value != null && value.length() > 0) {
            slimserver = value;
        }
        else {
            Config.setSlimNetworkServer(slimserver);
        }

		int port = Config.getIntegerProperty("cliport");
		// -1 means the key is absent, keeping the default 9090.
		if (port != -1)
		{
			cliport = port;
		}
		
		cmdCli = new CliCon();

		// Started last, after cmdCli exists, because the watchdog thread calls connect() and
		// cmdCli.disconnect().
		startWatchDog();
		
	}

	private void clearInfo()
	{
		artistInfo = null;
	}

	public void stopPlayback()
	{
		CliMessage cmd = new CliMessage(playerid, "stop");
		sendCliMessage(cmd);
	}
	

	/**
	 * either load playlist or playTrack
	 */
	public void play(Playable reference)
	{
        
		logger.debug("play " + reference);
		// Playlist: replace the current playlist with it and start at index 0. Favorite: play its
		// URL directly. Track: load its playlist, then jump to its index. Any other Playable is
		// ignored.
		if (reference instanceof Playlist)
		{
			Playlist pl = (Playlist)reference;
			loadPlaylistById(pl.getId());
			playTrack("0");
		}
		else if (reference instanceof Favorite)
		{
			Favorite f = (Favorite)reference;
			playUrl(f.getUrl());
		}
		else if (reference instanceof Track)
		{
			Track t = (Track)reference;
			loadPlaylistById(t.getPlaylistId());
			playTrack(t.getPlaylistIndex());
		}
	}


    /**
     * delete either playlist or track from playlist
     */
    public void delete(Playable reference)
    {
        logger.debug("delete "+reference);
        // Each type maps to a different server command; a Track is removed by its playlist id and
        // position, not by its track id.
        if (reference instanceof Playlist) {
            Playlist pl = (Playlist)reference;
            deletePlaylistById(pl.getId());
        }
        else if (reference instanceof Favorite) {
            Favorite f = (Favorite)reference;
            deleteFavoriteById(f.getId());
        }
        else if (reference instanceof Track) {
            Track t = (Track)reference;
            deleteTrack(t.getPlaylistId(),t.getPlaylistIndex());
        }
    }

    private void deleteTrack(String playlistId, String index)
    {
        // Removes the entry at a position in a saved playlist, e.g. playlist_id:7 index:2 removes
        // the third track of playlist 7.
        CliMessage cmd = new CliMessage(playerid, "playlists edit playlist_id:"+playlistId+" cmd:delete index:"+index);
        sendCliMessage(cmd);
    }

    private void deletePlaylistById(String id)
    {
        CliMessage cmd = new CliMessage(playerid, "playlists delete playlist_id:"+id);
        sendCliMessage(cmd);
    }

    private void deleteFavoriteById(String id)
    {
        // The favorite id is passed positionally, unlike the tagged playlist_id in the other
        // delete commands.
        CliMessage cmd = new CliMessage(playerid, "favorites delete "+id);
        sendCliMessage(cmd);
    }

    private void playUrl(String url)
	{
        // Replaces the current playlist with the URL and starts playing it.
        CliMessage cmd = new CliMessage(playerid, "playlist play "+url);
		sendCliMessage(cmd);
	}
	
	private void playTrack(String index)
	{
        // Jumps within the current playlist; the index string is sent as-is, so callers must pass
        // the server's zero-based index.
        CliMessage cmd = new CliMessage(playerid, "playlist index "+index);
		sendCliMessage(cmd);
	}

	
	public String getArtistBio()
	{
		// Returns "" rather than null so GUI code can show the result directly.
		if (artistInfo != null) {
			logger.debug("artistBio=" + artistInfo.getBio());
			return artistInfo.getBio();
		}
		return "";
	}

	private boolean isCliConnected() {
		// All three must be up; the squeeze check comes before listenCli, which stays null until
		// initSqueeze first runs.
		if (cmdCli.isConnected() && squeeze != null && listenCli.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the reply, or null when not connected; in that case it only starts a connect and the
	 * command itself is not resent.
	 */
	private CliMessage sendCliMessage(CliMessage cmd) {
		// Holding the lock for the whole send keeps one request/reply exchange on cmdCli at a
		// time.
		synchronized (cmdCli) {
			if (isCliConnected()) {
				return cmdCli.sendMessage(cmd);
			}
			connect();
			return null;
		}
	}

	private void loadPlaylistById(String id) {
        // Clearing first matters: without it the saved playlist would be appended after the
        // current entries and index 0 would point at the old first track.
        String cmd = "playlist clear";
		CliMessage msg = new CliMessage(playerid, cmd);
		sendCliMessage(msg);
		cmd = "playlistcontrol cmd:add playlist_id:" + id;
		msg = new CliMessage(playerid, cmd);
		sendCliMessage(msg);
	}

	public String getArtistPictureUrl()
	{
		if (artistInfo!= null) {
			logger.debug("artistPictureUrl=" + artistInfo.getPictureURL());
			return artistInfo.getPictureURL();
		}
		return "";
	}

	public String getCurrentPlaylist()
	{

		CliMessage cmd = new CliMessage(playerid, "playlist name ?");
		CliMessage reply = sendCliMessage(cmd);
		// Skips the first reply parameter and URL-decodes the second; a null reply, another
		// command or a short reply yields "".
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("playlist")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				// playlist
				iter.next();
			}
			
			if (iter.hasNext()) {
				return urlDecode(iter.nextParameter());
			}
		}
		return "";
	}

	/**
	 * Returns ".." first for any non-null playlist, then up to LIST_SIZE (256) tracks; a null
	 * playlist gives an empty array, an empty id only "..".
	 */
	public Track[] getTracks(Playlist playlist) {
		List list = new ArrayList(LIST_SIZE);
		if (playlist != null) {
			// add .. to list to allow for 'folder-browsing'
			list.add(new TrackImpl("..", "", "", playlist.getId()));
			if (playlist.getId() != null && playlist.getId().length() > 0) {
				String cmd = "playlists tracks 0 " + LIST_SIZE + " playlist_id:" + playlist.getId();
				CliMessage msg = new CliMessage(playerid, cmd);
				CliMessage reply = sendCliMessage(msg);
				if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("playlists")) {
					CliParameterIterator iter = reply.getParameterIterator();
					String tag = "";
					// Skips the reply header in order: echoed command, start, item count, then the
					// count and loop tag/value pairs, leaving only track records.
					if (iter.hasNext()) {
						// playlists
						tag = iter.nextParameter();
					}
					if (iter.hasNext()) {
						// start
						tag = iter.nextParameter();
					}
					if (iter.hasNext()) {
						// itemsPerResponse
						tag = iter.nextParameter();
					}
					// Count is a tag:value pair, so both halves must be consumed before the record
					// loop.
					if (iter.hasNext()) {
						// count
						tag = iter.nextTag();
						tag = iter.nextValue();
					}
					if (iter.hasNext()) {
						// loop (loop cnt)
						tag = iter.nextTag();
						tag = iter.nextValue();
					}

					// default values for fields
					String index = "";
					String id = "";
					String name = "";
					// Index and id are remembered until a title arrives, which emits the track;
					// e.g. "playlist index:3", "id:42", "title:Foo%20Bar" gives TrackImpl("Foo
					// Bar", "42", "3", playlist id). A record missing id reuses the previous
					// record's id.
					while (iter.hasNext()) {
						tag = iter.nextTag();
						if (tag.equals("playlist index")) {
							index = iter.nextValue();
						}
						if (tag.equals("id")) {
							id = iter.nextValue();
						}
						if (tag.equals("title")) {
							name = urlDecode(iter.nextValue());
							list.add(new TrackImpl(name, id, index, playlist.getId()));
						}
					}
				}
			}
		}
		return (Track[])list.toArray(new Track[] {
        });
	}

	public Playlist[] getPlaylists() {

		// Lists at most LIST_SIZE (256) saved playlists; a missing reply or another command yields
		// an empty array.
		List list = new ArrayList(LIST_SIZE);
		String cmd = "playlists 0 " + LIST_SIZE;
		CliMessage msg = new CliMessage(playerid, cmd);
		CliMessage reply = sendCliMessage(msg);
		if (reply != null && reply.getCommand() != null
		    && reply.getCommand().equalsIgnoreCase("playlists")) {
			CliParameterIterator iter = reply.getParameterIterator();
			// Skips the echoed command, the start value and the count tag/value pair before
			// reading records.
			if (iter.hasNext()) {
				// playlists
				iter.nextParameter();
			}
			if (iter.hasNext()) {
				// start
				iter.nextParameter();
			}
			if (iter.hasNext()) {
				// playlists count tag
				iter.nextTag();
                // playlists count value:
				iter.nextValue();
			}

			String id = "";
			String name = "";
			// An "id" tag is kept until the next "playlist" tag, which emits PlaylistImpl with the
			// decoded name, so each id must precede its name.
			while (iter.hasNext()) {
				String tag = iter.nextTag();
				if (tag.equals("id")) {
					id = iter.nextValue();
				}
				if (tag.equals("playlist")) {
					name = urlDecode(iter.nextValue());
					list.add(new PlaylistImpl(name, id));
				}
			}
		}

		return (Playlist[])list.toArray(new Playlist[] {
        });
	}
	
	private String urlDecode(String value)
	{
		try
		{
			// URLDecoder turns "%20" and "+" into spaces; UTF-8 support is required by the Java
			// platform, so the fallback returning the raw value is not expected to run.
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("failed to url-decode:" + value);
			return value;
		}
	}

    public Favorite[] getFavorites() {

        List list = new ArrayList(LIST_SIZE);
        // Lists at most LIST_SIZE (256) favorites, with the same header layout as playlists.
        String cmd = "favorites 0 " + LIST_SIZE;
        CliMessage msg = new CliMessage(playerid, cmd);
        CliMessage reply = sendCliMessage(msg);
        if (reply != null && reply.getCommand() != null
            && reply.getCommand().equalsIgnoreCase("favorites")) {
            CliParameterIterator iter = reply.getParameterIterator();
            if (iter.hasNext()) {
                // favorites
                iter.nextParameter();
            }
            if (iter.hasNext()) {
                // start
                iter.nextParameter();
            }
            if (iter.hasNext()) {
                // favorites count tag
                iter.nextTag();
                // favorites count value:
                iter.nextValue();
            }

            String url = "";
            String id = "";
            String name = "";
            // Title and id are remembered until the "url" tag emits the favorite; only the URL is
            // decoded, the title is stored as received.
            while (iter.hasNext()) {
                String tag = iter.nextTag();
                if (tag.equals("title")) {
                    name = iter.nextValue();
                }
                if (tag.equals("id")) {
                    id = iter.nextValue();
                }
                if (tag.equals("url")) {
                    url = urlDecode(iter.nextValue());
                    list.add(new FavoriteImpl(name, id,url));
                }
            }
        }

        return (Favorite[])list.toArray(new Favorite[] {
        });
    }
    

	/**
	 * @param args - not used.
	 */
	public static void main(String[] args)
	{
		// Manual test entry point: waits 30 s for the watchdog to connect, powers off, waits 30 s
		// and powers back on.
		SlimPlayerImpl sp = (SlimPlayerImpl)getInstance();
		try
		{
			Thread.sleep(30000);
			sp.powerOff();
			Thread.sleep(30000);
			sp.powerOn();
		}
		catch (Exception e)
		{

			e.printStackTrace();
	
		}


	}


	
	public void togglePower(){
		// Chooses by the slimproto connection state, not the server's power state, because
		// powerOff exits Softsqueeze and so drops that connection.
		if (slimProtoState == CONNECTED){
			powerOff();
		}else{
			powerOn();
		}
	}

	public void powerOff()
	{
		// Stop is sent before power 0, and Softsqueeze exits last, after its commands are sent;
		// exceptions from exit are ignored.
		stopPlayback();
		CliMessage cmd = new CliMessage(playerid, "power 0");
		sendCliMessage(cmd);
		clearInfo();
		
		if (squeeze != null)
		{
    		try
    		{
    			squeeze.exit();
    		}
    		catch (Exception e)
    		{
    		}
		}
	}

	public void powerOn()
	{
		// Reconnects Softsqueeze first, since powerOff exited it; before Softsqueeze exists only
		// the power command is attempted.
		if (squeeze != null){
			reconnect();
		}
		CliMessage cmd = new CliMessage(playerid, "power 1");
		sendCliMessage(cmd);
	}

	public void cliConnected()
	{
		// Connection events from the listening CLI are only logged; reconnection is left to the
		// watchdog and sendCliMessage.
		logger.debug("cli connected");
		
	}

	public void cliDisconnected()
	{
		logger.debug("cli disconnected");
		
	}

	private String getArtist() {
		
		String artist = "";
		// Returns the first reply parameter, or "" when the reply is missing, empty or for another
		// command.
		CliMessage cmd = new CliMessage(playerid, "artist ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("artist")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				artist = iter.nextParameter();
			}
		}
		return artist;
	}

	private String getCurrentTitle() {
		
		String title = "";
		// Same pattern as getArtist; used by updateInfo when a remote stream reports no artist.
		CliMessage cmd = new CliMessage( playerid, "current_title ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("current_title")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				title= iter.nextParameter();
			}
		}
		return title;
	}

	private boolean isPowerOn() {
		
		CliMessage cmd = new CliMessage( playerid, "power ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("power")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				String value= iter.nextParameter();
				// Only "1" means on; "0", any other value or no reply counts as off.
				if (value.equalsIgnoreCase("0")){
					return false;
				}
				if (value.equalsIgnoreCase("1")){
					return true;
				}
				
			}
		}
		return false;
	}

	private boolean isRemoteStream() {
		
		CliMessage cmd = new CliMessage( playerid, "remote ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("remote")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				String value= iter.nextParameter();
				// Only "1" means remote; anything else or no reply returns false.
				if (value.equalsIgnoreCase("0")){
					return false;
				}
				if (value.equalsIgnoreCase("1")){
					return true;
				}
				
			}
		}
		return false;
	}

	private void updateInfo(String title)
	{
		logger.debug("title=" + title);
		
		// Cleared first so the previous artist's bio or picture is never shown for the new song.
		artistInfo = null;
		String artist = getArtist();
		// Without an artist tag, a remote stream's current title is fetched when the event title
		// is empty, and the text before the first " - " is taken as the artist; e.g. "Band - Song"
		// gives "Band", a title without " - " is used whole.
		if (artist == null || artist.length() == 0){
			
			if ((title == null || title.length() == 0) && isRemoteStream()){
				// retrieve current title, since it seems to be a streaming radio
				title = getCurrentTitle();
			}
			
			String[] parts = title.split(" - ");
			if (parts != null && parts.length >= 1){
				artist = parts[0];
			}
		}
		
		// Lookups only happen while playing; otherwise the GUI is refreshed with the info cleared.
		if (isPlaying()) {
			synchronized (artistInfoCache) {
				artistInfo = (ArtistInfo)artistInfoCache.get(artist);
			}
			if (artistInfo == null) {
				// Each lookup gets a new number; the thread publishes only if the number is still
				// current, e.g. song A takes 1, song B takes 2, and A's late result sees 1 != 2
				// and is dropped.
				artistInfoRequestNr++;
				final String artistName = artist;
				final int reqNr = artistInfoRequestNr;
				Thread t = new Thread(new Runnable() {
					public void run() {

						try {
							logger.debug("calling InfoRetriever for: " + artistName);
							ArtistInfoRetriever infoRetriever = new YahooArtistInfoRetriever();
							ArtistInfo newArtistInfo = infoRetriever.getInfo(artistName);
							// only show info if current playing song fetched this info
							if (isPlaying() && reqNr == artistInfoRequestNr) {
								// Cached only when published, so results of superseded lookups are
								// not stored.
								artistInfo = newArtistInfo;
								synchronized (artistInfoCache) {
									artistInfoCache.put(artistName, artistInfo);
								}
								refreshGui();
							}
						}
						catch (Exception e) {
							logger.error("failed to call Refresh()");
						}
					}
				});
				t.start();
				// On a cache miss the GUI is refreshed by the lookup thread, not here.
				return;
			}
		}
		// Reached on a cache hit or when not playing; both need an immediate refresh.
		try
		{
			refreshGui();
		}
		catch (Exception e)
		{
			logger.error("failed to call Refresh()");
		}
	}


	public void cliMessage(CliMessage reply)
	{
		logger.debug("reply: " + reply.toString());
		
		// Rebuilds the event as one space-separated line; e.g. parameters "newsong" and "T" give
		// "playlist newsong T ", so updateInfo receives "T " with the trailing space and any
		// further parameters.
		StringBuffer sb = new StringBuffer(reply.getCommand() + " ");
		CliParameterIterator iter = reply.getParameterIterator();
		while (iter.hasNext()) {
			sb.append(iter.next() + " ");
		}
		String line = sb.toString();
		String tagNewSong = "playlist newsong ";
		// Other playlist events are ignored.
		if (line.startsWith(tagNewSong)) {
			String args = line.substring(tagNewSong.length());
			updateInfo(args);
		}
		
	}

	public boolean isPlaying()
	{

		// Queries the server on every call, so each use costs a CLI round trip.
		CliMessage cmd = new CliMessage(playerid, "mode ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("mode")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				// Only "play" counts; "stop", "pause" or no reply return false.
				if (iter.nextParameter().equalsIgnoreCase("play")){
					return true;
				}
			}
		}
		return false;
	}

	public String getVersion()
	{
		return Version.getVersion();
	}

	public void buttonDown()
	{
		CliMessage cmd = new CliMessage(playerid, "button arrow_down");
		sendCliMessage(cmd);
	}

	public void buttonPlay()
	{
		// Play and pause are sent as infrared codes through ir, not as "button" commands.
		ir("768910ef");
	}
	
	public void buttonPause()
	{
		ir("768920df");
	}

	public void buttonLeft()
	{
		CliMessage cmd = new CliMessage(playerid, "button arrow_left");
		sendCliMessage(cmd);
	}

	public void buttonRight()
	{
		CliMessage cmd = new CliMessage(playerid, "button arrow_right");
		sendCliMessage(cmd);
	}

	public void buttonUp()
	{
		CliMessage cmd = new CliMessage(playerid, "button arrow_up");
		sendCliMessage(cmd);
	}
	
	public void ir(String code)
	{
		// Does nothing until Softsqueeze exists, because the command needs its protocol jiffies as
		// the timestamp.
		if (squeeze != null){
			int jiffies = squeeze.getProtocol().getJiffies();
			CliMessage cmd = new CliMessage(playerid, "ir " + code + " " + jiffies);
			sendCliMessage(cmd);
		}
	}

	private void registerCliListener()
	{
		// Matches only "playlist" events for this player, which reach cliMessage.
		CliMessage filter = new CliMessage(playerid, "playlist");
		
		/*
		 * ensure that there is no other listener
		 */
		listenCli.removeFilter(filter, this);
		
		/*
		 * add listener for playlist-events
		 */
		listenCli.addFilter(filter, this);
	}
	
	public String getDisplayText()
	{
		String text = "";
		// Empty while the slimproto link is down, e.g. after powerOff.
		if (slimProtoState == CONNECTED)
		{
            CliMessage cmd = new CliMessage(playerid, "displaynow ? ?");
			CliMessage reply = sendCliMessage(cmd);
			if (reply != null)
			{
				StringBuffer sb = new StringBuffer();
				if (reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("displaynow"))
				{
					CliParameterIterator iter = reply.getParameterIterator();
					// Each reply parameter becomes one line, with newlines only between them.
					while (iter.hasNext())
					{
						sb.append(iter.nextParameter());
						if (iter.hasNext())
						{
							sb.append("\n");
						}
					}
				}
				text = sb.toString();
			}
		}
		return text;
	}

	public void button(String button)
	{
		// The name is appended unchecked, so it must be a button name the server accepts, e.g.
		// "arrow_up".
		CliMessage cmd = new CliMessage(playerid, "button "+button);
		sendCliMessage(cmd);
		
	}
	
	
	private void refreshGui() throws Exception{
		
		// Boolean.getBoolean reads the system property; when slimplayer.standalone is "true" the
		// refresh is only logged with the display text, so it can run outside SageTV.
		if (!Boolean.getBoolean("slimplayer.standalone")){
			SageTV.api("Refresh",null);
		}
		else{
				logger.debug("refresh:"+getDisplayText());
			
		}
		
	}

	public void slimprotoCmd(String cmd, byte[] buf, int off, int len)
	{
		// Only the first five bytes of buf are used, ignoring off and len, and decoded with the
		// platform charset, e.g. "strms"; shorter buffers are ignored.
		byte[] letter = new byte[5];
		if (buf.length >= 5)
		{
			System.arraycopy(buf, 0, letter, 0, 5);
			String pCmd = new String(letter);
			handleProtoCmd(pCmd);
		}
	}

	private boolean isModePlay()
	{
		if (playMode == MODE_PLAY)
		{
			return true;
		}
		return false;
	}
	
	private boolean isModeStop()
	{
		if (playMode == MODE_STOP)
		{
			return true;
		}
		return false;
	}
	
	private void setModeStop()
	{
		synchronized (this)
		{
			// Restores the user's saved display setting only on a play-to-stop change, so repeated
			// stop signals write it once.
			if (playMode == MODE_PLAY)
			{
				// switch back to user setting
				playMode = MODE_STOP;
				logger.error("setModeStop - mode was playing");
				SagePropertyHelper.setSageTvProperty(DISPLAY_VIDEO_ON_MENUS_PROP,displayVideoOnMenus);
			}
		}
	}


	private void stopSageTvMediaPlayer()
	{
		// Closes SageTV's own playback and waits until it is closed; skipped in standalone mode.
		if (!Boolean.getBoolean("slimplayer.standalone")){
			try {
				SageTV.api("CloseAndWaitUntilClosed",null);
			} catch (InvocationTargetException e) {
				logger.error("CloseAndWaitUntilClosed",e);
			}
		}
	}
	

	private void setModePlay()
	{
		
		synchronized (this)
		{
			
			// On a stop-to-play change: close SageTV playback, save the current value (default
			// XNever) and force XNever; saving before overwriting keeps the user's value for
			// setModeStop.
			if (playMode == MODE_STOP)
			{
				playMode = MODE_PLAY;
				stopSageTvMediaPlayer();
				
				displayVideoOnMenus = SagePropertyHelper.getSageTvProperty(DISPLAY_VIDEO_ON_MENUS_PROP, DISPLAY_VIDEO_ON_MENUS_XNEVER);
				SagePropertyHelper.setSageTvProperty(DISPLAY_VIDEO_ON_MENUS_PROP, DISPLAY_VIDEO_ON_MENUS_XNEVER);
			}
			
		}

	}

	/**
	 * "strms" and "strmu" switch to play, "strmp" and "strmq" to stop; other strm commands leave
	 * the mode unchanged.
	 */
	private void handleProtoCmd(String cmd)
	{
		logger.debug("cmd: " + cmd);
		
		// received all status for streaming start playing
		if (cmd.equals("strms"))
		{
			// Reentrant lock; setModePlay and setModeStop take the same monitor again.
			synchronized (this)
			{
				if (isModeStop())
				{
					setModePlay();
				}
			}
		}

		// streaming started
		if (cmd.equals("strmu"))
		{
			synchronized (this)
			{
				if (isModeStop())
				{
					setModePlay();
				}
			}
		}
		
		// slimserver signalled to pause streaming
		if (cmd.equals("strmp"))
		{
			synchronized (this)
			{
				if (isModePlay())
				{
					setModeStop();
				}
			}
		}

		// streaming done
		if (cmd.equals("strmq"))
		{
			synchronized (this)
			{
				if (isModePlay())
				{
					setModeStop();
				}
			}
		}
		
	}

	public void slimprotoConnected()
	{
		logger.info("slimproto connection established");
		slimProtoState = CONNECTED;
		
	}

	public void slimprotoDisconnected()
	{
		logger.info("slimproto disconnected");
		// Stopping the mode here restores the display property even when no "strmq" arrives.
		slimProtoState = DISCONNECTED;
		setModeStop();
		
	}

	public void reconnect() {
		// Public wrapper that logs initSqueeze failures instead of throwing them.
		try {
			initSqueeze();
		}
		catch (Exception e) {
			logger.error("failed to reconnect softsqueeze",e);
		}
	}


	public boolean isMuted() {
		
		CliMessage cmd = new CliMessage( playerid, "mixer muting ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("mixer")) {
			CliParameterIterator iter = reply.getParameterIterator();
			// Skips the first reply parameter and reads the second; only "1" means muted, anything
			// else false.
			if (iter.hasNext()) {
				// mixer
				iter.next();
			}
			if (iter.hasNext()) {
				String value= iter.nextParameter();
				if (value.equalsIgnoreCase("0")){
					return false;
				}
				if (value.equalsIgnoreCase("1")){
					return true;
				}
				
			}
		}
		return false;
	}

	public void mute(boolean value) {
			// Sends 1 to mute and 0 to unmute.
			CliMessage cmd = new CliMessage(playerid, "mixer muting "+(value ? "1": "0"));
			sendCliMessage(cmd);
	}

	private String getPath() {
		// Path or URL of the current track, or "" when there is no reply.
		CliMessage cmd = new CliMessage( playerid, "path ?");
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null && reply.getCommand().equalsIgnoreCase("path")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				return iter.nextParameter();
			}
		}
		return "";
	}

	private Map getSongInfoByTrackId(String id)
	{
		logger.debug("getSongInfoByTrackId(" + id + ")");
		return getSongInfo("track_id", id);
	}

	private Map getSongInfoByUrl(String path)
	{
		logger.debug("getSongInfo(" + path + ")");
		return getSongInfo("url", path);
	}

	private Map getSongInfo(String selTag, String tagVal)
	{
		logger.debug("getSongInfo("+selTag+","+tagVal+")");
		
		Map song = new HashMap();
		// Preset so callers always find a CoverartUrl key, even when the query fails or the song
		// has no cover.
		song.put("CoverartUrl", "");

		// Requests up to 100 tagged fields for one song selected by track_id or url.
		CliMessage cmd = new CliMessage(playerid, "songinfo 0 100 " + selTag
		    + ":" + tagVal);
		CliMessage reply = sendCliMessage(cmd);
		if (reply != null && reply.getCommand() != null
		    && reply.getCommand().equalsIgnoreCase("songinfo")) {
			CliParameterIterator iter = reply.getParameterIterator();
			if (iter.hasNext()) {
				// songinfo
				iter.next();
			}
			if (iter.hasNext()) {
				// track_id or url
				iter.next();
			}

			// Known tags are stored under capitalized keys; unknown tags are read and dropped.
			while (iter.hasNext()) {
				String tag = iter.nextTag();
				String val = iter.nextValue();
				if (tag.equals("id")) {
					song.put("Id", val);
				}
				else if (tag.equals("title")) {
					song.put("Title", val);
				}
				else if (tag.equals("genre")) {
					song.put("Genre", val);
				}
				else if (tag.equals("genre_id")) {
					song.put("Genre_id", val);
				}
				else if (tag.equals("artist")) {
					song.put("Artist", val);
				}
				else if (tag.equals("artist_id")) {
					song.put("Artist_id", val);
				}
				else if (tag.equals("composer")) {
					song.put("Composer", val);
				}
				else if (tag.equals("band")) {
					song.put("Band", val);
				}
				else if (tag.equals("album")) {
					song.put("Album", val);
				}
				else if (tag.equals("album_id")) {
					song.put("Album_id", val);
				}
				else if (tag.equals("duration")) {
					if (val != null && val.length() > 0) {
						// Seconds, possibly fractional, become milliseconds for
						// SageUtil.DurFormat; e.g. "215.3" gives 215 and then 215000.
						song.put("Duration", SageUtil.DurFormat(new Double(val).longValue() * 1000));
					}
				}
				else if (tag.equals("disc")) {
					song.put("Disc", val);
				}
				else if (tag.equals("disccount")) {
					song.put("Disccount", val);
				}
				else if (tag.equals("tracknum")) {
					song.put("Tracknum", val);
				}
				else if (tag.equals("year")) {
					song.put("Year", val);
				}
				else if (tag.equals("bpm")) {
					song.put("Bpm", val);
				}
				else if (tag.equals("drm")) {
					song.put("Drm", val);
				}
				else if (tag.equals("comment")) {
					song.put("Comment", val);
				}
				else if (tag.equals("lyrics")) {
					song.put("Lyrics", val);
				}
				else if (tag.equals("filesize")) {
					song.put("Filesize", val);
				}
				else if (tag.equals("conductor")) {
					song.put("Conductor", val);
				}
				else if (tag.equals("type")) {
					song.put("Type", val);
				}
				else if (tag.equals("modificationTime")) {
					song.put("ModificationTime", val);
				}
				else if (tag.equals("bitrate")) {
					song.put("Bitrate", val);
				}
				else if (tag.equals("coverart")) {
					if (val.equals("1")) {
					    // Uses the Id stored earlier in this loop, so it depends on the id tag
					    // arriving before coverart.
					    song.put("CoverartUrl", getCoverArtUrl((String)song.get("Id")));
					}
					song.put("Coverart", val.equals("1") ? "Yes" : "No");
				}
				else if (tag.equals("coverartThumb")) {
					song.put("CoverartThumb", val.equals("1") ? "Yes" : "No");
				}
				else if (tag.equals("url")) {
					song.put("Url", val);
				}
				
				
			}

		}
		return song;
	}
	
	/**
	 * 
	 * @param playable
	 * @return CoverArtUrl from song-info. If playable is null then url is based on
	 * currentUrl, or current TrackId.
	 */
	public String getCoverArtUrl(Playable playable)
	{
		// getSongInfo(Playable) always returns a map, so the "" fallback is only reached if that
		// changes.
		Map songInfo = getSongInfo(playable);
		if (songInfo != null){
			return (String)songInfo.get("CoverartUrl"); 
		}
		return "";
	}
	
	private String getCoverArtUrl(String id)
    {
    	return "http://"+slimserver+":"+webport+"/music/"+id+"/cover.jpg";
    }

	/**
	 * 
	 * @param playable
	 * @return Map containing info about playable. If playable is null then info is based on
	 * currentUrl, or current TrackId.
	 */
	public Map getSongInfo(Playable playable)
	{
		logger.debug("getSongInfo("+playable+")");
		Map songInfo = new HashMap();
		// Null means the current track, looked up by path and cached; an empty path returns the
		// empty map.
		if (playable == null)
		{
			String path = getPath();
			if (path != null && path.length() > 0)
			{
				songInfo = (Map)songInfoCache.get(path);
				if (songInfo == null) {

    				songInfo = getSongInfoByUrl(path);
    				if (songInfo != null) {
    					songInfoCache.put(path, songInfo);
    				}
				}
			}
		}
		else if (playable instanceof Track)
		{
			Track track = (Track)playable;
			songInfo = getSongInfoByTrackId(track.getId());
			
		}
		else if (playable instanceof Playlist)
		{
			Playlist pl = (Playlist)playable;
			// A playlist's id is sent as a track_id, not as a playlist id.
			songInfo = getSongInfoByTrackId(pl.getId());
			
		}
		else if (playable instanceof Favorite)
		{
			Favorite fav = (Favorite)playable;
			songInfo = getSongInfoByUrl(fav.getUrl());
			
		}
		
		// Any other Playable type returns an empty map.
		return songInfo;
	}
	
	public String getTrackInfo(Playable playable, String filter)
	{
		
		Map map = getSongInfo(playable);
		StringBuffer sb = new StringBuffer();
		// Produces "Key: value" lines in key order without a trailing newline; e.g. filter
		// "Title,Artist" gives "Title: X\nArtist: Y".
		String[] keys = getSongInfoKeys(map,filter);
		for (int i = 0; i < keys.length; i++)
        {
			sb.append(keys[i]+": "+map.get(keys[i]));
			if (i < keys.length-1){
				sb.append("\n");
			}
        }
		return sb.toString();
	}
    
	/**
	 * 
	 * @param songInfo
	 * @param filter
	 * @return header fields for songInfo specified by filter
	 */
	public String[] getSongInfoKeys(Map songInfo, String filter)
	{
		
		List headers = new ArrayList();
		if (songInfo != null){
    		if (filter != null){
    			// Keys are kept in filter order and not trimmed, so "Title, Artist" looks up "
    			// Artist" and drops it.
    			String[] keys = filter.split(",");
    			for (int i = 0; i < keys.length; i++)
    			{
    				String key = keys[i];
    				String val = (String)songInfo.get(key);
    				if (val != null){
    					// Composer and Band values of at most one character are treated as empty
    					// and left out.
    					if (key.equals("Composer") && val.length() <= 1){
    						continue;
    					}
                        if (key.equals("Band") && val.length() <= 1){
                            continue;
                        }
    					headers.add(key);
    				}
    			}
    		}
    		else{
    			// Without a filter every key is returned in HashMap order, which is not fixed.
    			Iterator iter = songInfo.keySet().iterator();
    			while (iter.hasNext())
                {
    		        String key = (String)iter.next();
    		       	headers.add(key);
                }
    		}
		}
        return (String[])headers.toArray(new String[]{});
	}

	public String getVersionInfo()
	{
		// Printed by the constructor after Config.init, so the values come from the loaded
		// configuration.
		StringBuffer sb = new StringBuffer();
        sb.append("SlimPlayer by devuser, version " + Version.getSlimPlayerVersion());
        sb.append("\n");
        sb.append("softsqueezeversion=" + Config.getProperty("softsqueezeversion"));
        sb.append("\n");
        sb.append("serverversion=" + Config.getProperty("serverversion"));
        sb.append("\n");
        sb.append("audio.mixer=" + Config.getProperty("audio.mixer"));
        sb.append("\n");
        sb.append("audio.mp3decoder=" + Config.getProperty("audio.mp3decoder"));
        sb.append("\n");
        sb.append("audio.lineBufferSize=" + Config.getProperty("audio.lineBufferSize"));
        sb.append("\n");
        sb.append("slimserver=" + Config.getProperty("slimserver"));
        sb.append("\n");
        sb.append("httpport=" + Config.getProperty("httpport"));
        sb.append("\n");
        sb.append("slimport=" + Config.getProperty("slimport"));
        sb.append("\n");
        sb.append("macaddress=" + Config.getProperty("macaddress"));
        sb.append("\n");
        sb.append("audio.tcpwindowsize=" + Config.getProperty("audio.tcpwindowsize"));
        sb.append("\n");
        sb.append("sshtunnel=" + Config.getBooleanProperty("sshtunnel"));
        sb.append("\n");
        sb.append("sshport=" + Config.getProperty("sshport"));
        sb.append("\n");
       
        
       
        return sb.toString();
		
	}

}


//~ End of file //////////////////////////////////////////////////////////
