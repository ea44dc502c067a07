/*
 * Contract for looking up an ArtistInfo from an artist's name.
 */
package nl.dalnofen.sage.webradio;

public interface ArtistInfoRetriever {
    
    ArtistInfo getInfo(String artistName);
}
