package nl.dalnofen.sage.slimplayer;

/**
 * 
 * A track item, active (is playable) and knows the playlistId and index.
 * 
 */
public interface Track extends Playable {
	/**
	 * The playlist id where this track belongs to
	 * @return the playlistId
	 */
	public String getPlaylistId();

	/**
	 * The playlist index of this track.
	 * @return the index
	 */
	public String getPlaylistIndex();
}
