package nl.dalnofen.sage.slimplayer;

/**
 * Favorite object (is a playable, contains an url)
 */
public interface Favorite extends Playable {
	/**
	 * Get the url.
	 * @return the url
	 */
	public String getUrl();
}
