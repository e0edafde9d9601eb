/*
 * Routed message holding a vector of objects plus sender and recipient client numbers, recipient
 * user name, sender user number and an optional Uzytkownik. The wire order is tag, toKli, fromKli,
 * toUzyN, fromUzy, user record, then the vector; readFrom reads the same order after the tag.
 */
package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import pl.garnetra.Uzytkownik;

/*
 * obiekt wymieniany miedzy klientem a serwerem
 * dodaje do BaseObjectV jeszcze from i to
 */
public class Message extends BaseObjectV {
	public int toKli, fromKli;
	public String toUzyN;
	public int fromUzy;//numer uzytkownika serwera danych
	public Uzytkownik uzy;

	public Message() {
		id = 1;
	}//Message()

	public Message( int to, int from, BaseObject obj ) {
		this();
		this.toKli = to;
		this.fromKli = from;
		if( obj != null ) addElement( obj );
	}//Message()
	
	public Message( String to, int from, BaseObject obj ) {
		this();
		this.toUzyN = to;
		this.fromKli = from;
		if( obj != null ) addElement( obj );
	}//Message()
	
	public Message( BaseObject message ) {
		this();
		addElement( message );
	}//Message()

	/**
	 * The vector goes to the superclass constructor, so the tag is set here instead of through
	 * this().
	 */
	public Message( Vector<BaseObject> message ) {
		super( message );
		id = 1;
	}//Message()
		
	/**
	 * Swaps only the client numbers, for replying; toUzyN and fromUzy stay as they are.
	 */
	public void backMessage() {
		int temp = fromKli;
		fromKli = toKli;
		toKli = temp;
	}//backMessage()
	
	public static BaseObject readFrom(DataInput is) throws Exception {
		Message m = new Message();
		m.toKli = is.readInt();
		m.fromKli = is.readInt();
		m.toUzyN = readString( is );
		m.fromUzy = is.readInt();
		BaseObject bo = BaseObject.readFrom( is );
		// Any nested object other than a Uzytkownik, including the 0-byte placeholder, leaves uzy
		// null.
		if (bo instanceof Uzytkownik)
			m.uzy = (Uzytkownik)bo; 
		readVector(is, m);
		return m;
	}//readFrom()

	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		os.writeInt(toKli);
		os.writeInt(fromKli);
		writeString(os, toUzyN);
		os.writeInt(fromUzy);
		// A single 0 byte, the tag Null writes, marks a missing user.
		if ( uzy == null )
			os.writeByte( 0 );
		else
			uzy.writeTo( os );
		writeVector(os);
	}//writeTo()
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(fromKli).append("->").append(toKli);
		sb.append("[");
		for (int i=0; i<v.size(); i++){
			sb.append(v.get(i));
			if (i<v.size()-1)
				sb.append(";");			
		}
		sb.append("]");
		return sb.toString();
	}//toString()
	
}//class Message
