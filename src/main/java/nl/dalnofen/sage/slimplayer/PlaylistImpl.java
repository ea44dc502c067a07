/*
 * Playlist whose name and id are kept entirely by PlayableImpl.
 */
package nl.dalnofen.sage.slimplayer;

public class PlaylistImpl extends PlayableImpl implements Playlist{

	public PlaylistImpl(String name, String id) {
		super(name, id);
	}
}
