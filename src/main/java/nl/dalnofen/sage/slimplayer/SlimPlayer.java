package nl.dalnofen.sage.slimplayer;

import java.util.Map;

/**
 * SlimPlayer service interface.
 *
 */
public interface SlimPlayer {

	public String[] getSongInfoKeys(Map songInfo,String artPrefix);
	
	public Map getSongInfo(Playable playable);

	/**
	 * Fetches the playlists from the SlimPlayer
	 * 
	 * @return the playlists
	 */
	public Playlist[] getPlaylists();

	/**
	 * Fetches the favorites from the SlimPlayer
	 * 
	 * @return the favorites
	 */	public Favorite[] getFavorites();

	/**
	 * Get the tracks of a playlist
	 * 
	 * @return the tracks
	 */
	public Track[] getTracks(Playlist p);

	/**
	 * Start playing the given playable
	 * 
	 * @param playlist
	 *            the playable
	 */
	public void play(Playable playlist);

	/**
	 * Deletes the given track or playlist.
	 */
	public void delete(Playable playable);
	/**
	 * Get url to artist picture the current track.
	 * 
	 * @return url
	 */
	public String getArtistPictureUrl();

	/**
	 * Get artist biography for the current track.
	 * 
	 * 
	 * @return biography
	 */
	public String getArtistBio();

	/**
	 * Get the name of the current playlist
	 * 
	 * @return the name of the current playlist
	 */
	public String getCurrentPlaylist();

	/**
	 * Get the version.
	 * 
	 * @return the version of the server echoed in version cli command
	 */
	public String getVersion();

	public void buttonLeft();

	public void buttonRight();

	public void buttonDown();

	public void buttonUp();
	
	public void buttonPlay();
	
	public void stopPlayback();


	public void buttonPause();

	public void button(String string);

	public void ir(String string);

	public String getDisplayText();
	
	public boolean isMuted();
	
	public void mute(boolean mute);
}
