/*
 * Marker type for playables that are playlists; it declares no extra methods.
 */
package nl.dalnofen.sage.slimplayer;

public interface Playlist extends Playable {

}
