/*
 * Callbacks for receiving either a whole Message or a bare object.
 */
package pl.garnetra.object;

public interface MessageListener {

	void receiveMessage( Message object );

	void receiveObject( BaseObject obj );
	
}//interface MessageListener
