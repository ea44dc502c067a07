/*
 * Mutable holder for an artist's name, picture URL and biography text, each an empty string until
 * set.
 */
package nl.dalnofen.sage.webradio;

public class ArtistInfo {

	private String name = "";
	private String pictureURL = "";
	private String bio = "";

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getBio() {
		return bio;
	}

	public void setBio(String bio) {
		this.bio = bio;
	}
}
