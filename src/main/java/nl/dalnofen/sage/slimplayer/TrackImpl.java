/*
 * Track entry that records, beside its name and id, the id of the playlist holding it and its
 * index there, both kept as strings.
 */
package nl.dalnofen.sage.slimplayer;

public class TrackImpl extends PlayableImpl implements Track{

	private String playlistIndex;
	private String playlistId;

	public TrackImpl(String name, String id, String playlistIndex, String playlistId) {
		super(name, id);
		this.playlistId = playlistId;
		this.playlistIndex = playlistIndex;
	}

	public String getPlaylistId() {
		return playlistId;
	}

	public String getPlaylistIndex() {
		return playlistIndex;
	}
}
