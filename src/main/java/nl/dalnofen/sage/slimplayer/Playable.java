/*
 * Read-only view of anything playable, exposing just its name and id.
 */
package nl.dalnofen.sage.slimplayer;

public interface Playable {
	public String getName();
	public String getId();
}
