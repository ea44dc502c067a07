/*
 * Playable entry that keeps a URL alongside the name and id stored by PlayableImpl.
 */
package nl.dalnofen.sage.slimplayer;

public class FavoriteImpl extends PlayableImpl implements Favorite {

	private String url = "";

	public FavoriteImpl(String name, String id, String url) {
		super(name, id);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
