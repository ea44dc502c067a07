/*
 * Holds a Playable's name and id, set only by the constructor and returned as given.
 */
package nl.dalnofen.sage.slimplayer;

public class PlayableImpl implements Playable {

	private String name = "";
	private String id = "";

	public PlayableImpl(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
