package nl.dalnofen.sage.slimplayer.squeeze;

/**
 * Client that receives events of a connection with a LogitechMediaServer
 *
 */
public interface CliListener {
    /**
     * Called when cli connection is established. Invoked after the listener has been added.
     */
    public void cliConnected();
    
    /**
     * Called when cli connection is lost. Invoked after the listener has been removed.
     */
    public void cliDisconnected();
    
    /**
     * Invoked when a subscribed message is received.
     * @param message message
     */
    public void cliMessage(CliMessage message);
}
