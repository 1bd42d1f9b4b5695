package moc.Registry;

/**
   class exception for read register tuple
 */
public class NoValueException extends Exception {

    /**
     * The message lists the tuple, e.g. (3,-1,quest,done) for a null-world entry.
     */
    public NoValueException( int player, int world, String namespace, String key ) {
	super("No Value for tuple ("+player+","+world+","+namespace+","+key+")");
    }

}
