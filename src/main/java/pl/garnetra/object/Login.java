package pl.garnetra.object;

import java.io.DataInput;
import java.io.DataOutput;

/*
 * obiekt wymieniany miedzy klientem a serwerem z informacjami o loginie
 */
public class Login extends BaseObject  {

	public String name, pass;//nazwa i hasło
	public byte type;//typ agent, klient, admin ale nie moze byc konstruktor
	public int nrkli;//nr klienta zwracany przez serwer w logout

	public static final byte SZOBAGENT = 0;
	public static final byte SZOBKLIENT = 1;
	public static final byte SZOBADMIN = 2;
	public static final byte KLIENT = 3;
	public static final byte ADMIN = 5;
	public static final byte KLIENT_INT = 6;//klient wewnetrzny nie strumieniowy
	public static final byte OTHER = -1;

	public Login() {
		id = 8;
	}//Login()

	public Login(Login l) {
		this();
		name = l.name;
		pass = l.pass;
		type = l.type;
		nrkli = l.nrkli;
	}//Login()

	public Login( String name, String pass, byte type ) {
		this();
		this.name = name;
		this.pass = pass;
		this.type = type;
	}//Login()

	/**
	 * Field order must mirror writeTo; the id byte is not read here.
	 */
	public static BaseObject readFrom(DataInput is) throws Exception {
		Login l = new Login();
		l.name = readString(is);
		l.pass = readString(is);
		l.type = is.readByte();
		l.nrkli = is.readInt();
		return l;
	}//readFrom()

	public void writeTo(DataOutput os) throws Exception {
		os.writeByte(id);
		writeString(os, name);
		writeString(os, pass);
		os.writeByte(type);
		os.writeInt(nrkli);
	}//writeTo()
	
	/**
	 * The Logout carries only nrkli from this login.
	 */
	public Logout getLogout(){
		Logout l = new Logout( nrkli );
		return l;
	}//getLogout()
	
	/**
	 * Only name and pass are compared; two nulls match, and type and nrkli are ignored.
	 */
	public boolean equals( Object obj ){
		if (! ( obj instanceof Login ) )
			return false;
		Login l = (Login)obj;
		if (name != null){
			if (! name.equals( l.name ))
				return false;
		}else
			if (l.name != null)
				return false;
		if (pass != null){
			if (! pass.equals( l.pass ))
				return false;
		}else
			if (l.pass != null)
				return false;
		return true;
	}//equals()
	
	public int hashCode(){
		int h = (name != null) ? name.hashCode() : 0;
		return 31 * h + ((pass != null) ? pass.hashCode() : 0);
	}//hashCode()
	
	public String toString() {
		return new StringBuilder().append(this.name).toString();
	}//toString()
}//class Login
