/*
 * Building encodes each word, so colons become %3A and ? becomes %3F; parsing decodes each word,
 * takes a leading MAC-shaped word as the player id and leaves the tag:value pairs to the parameter
 * iterator.
 */
package nl.dalnofen.sage.slimplayer.squeeze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CliMessageTest {

	@Test
	public void buildsTheLineAndParsesAReplyBack() throws Exception {
		assertEquals("00%3A04%3A20%3Aaa%3Abb%3Acc playlist name %3F",
				new CliMessage("00:04:20:aa:bb:cc", "playlist name ?").toString());

		CliMessage reply = CliMessage.parseMessage("00%3A04%3A20%3Aaa%3Abb%3Acc playlists tracks playlist%20index:0 title:My%20Song");
		assertEquals("00:04:20:aa:bb:cc", reply.playerId);
		assertEquals("playlists", reply.getCommand());
		CliParameterIterator iter = reply.getParameterIterator();
		assertEquals("tracks", iter.nextParameter());
		// %20 decodes to a space inside one word, so the whole of "playlist index" is the tag.
		assertEquals("playlist index", iter.nextTag());
		assertEquals("0", iter.nextValue());
		assertEquals("title", iter.nextTag());
		assertEquals("My Song", iter.nextValue());
		assertFalse(iter.hasNext());

		CliMessage noPlayer = CliMessage.parseMessage("listen 1");
		assertNull(noPlayer.playerId);
		assertEquals("listen", noPlayer.getCommand());
	}
}
