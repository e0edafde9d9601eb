/*
 * Holds one six-byte Profibus SD1 frame laid out as start 0x10, destination, source, function
 * code, checksum and end 0x16. The parsing constructor rejects the wrong length, the wrong
 * delimiters or the wrong checksum. toBytes recomputes the checksum before returning the array, so
 * the setters may be called in any order. cerateFrame chooses a frame class from the first byte.
 */
package pl.garnetra.profibus;

public class Ramka {
	protected byte[] bytes;
	protected String Nazwa="SD1";
	public Ramka() {
		bytes=new byte[6];
		bytes[0]=0x10;
		bytes[5]=0x16;
	}
	public Ramka(byte[] frame) throws Exception {
		if(frame==null) throw new CommException("Blad ramki: dane null.");
		if(frame.length!=6) throw new CommException("Blad ramki SD1: Zla dlugosc.");
		if(frame[0]!=0x10) throw new CommException("Blad ramki SD1: Zly poczatek.");
		if(frame[5]!=0x16)
			throw new CommException("Blad ramki SD1: Zle zakonczenie (ED). ED="+frame[5]);
		// The array is kept by reference, and the checksum is checked against getFCS.
		bytes=frame;	
		if(getFCS()!=frame[4]) throw new CommException("Blad ramki SD1: Zla suma kontrolna (FCS).");	
	}
	/**
	 * Sum of the destination, source and function bytes, wrapping modulo 256, e.g.
	 * 0x02+0x01+0x49=0x4C.
	 */
	public byte getFCS(){
			byte s=0;
			s+=bytes[1];
			s+=bytes[2];
			s+=bytes[3];
		return s;
	}
	
	public void setSD(byte sd){
		bytes[0]=sd;
	}
	public void setSADA(byte sa,byte da){
		bytes[2]=sa;
		bytes[1]=da;
	}
	public void setSA(byte sa){
		bytes[2]=sa;
	}
	public void setDA(byte da){
		bytes[1]=da;
	}
	public void setFC(byte fc){
		bytes[3]=fc;
	}
	public void setFCS(byte fcs){
		bytes[4]=fcs;
	}
	public byte[] toBytes(){
		setFCS(getFCS());
		return bytes;
	}
	public String toString(){
		StringBuilder S;
		if(Nazwa!=null) S=new StringBuilder(Nazwa);
		else S=new StringBuilder();
		S.append("[ ");
		if(bytes!=null){
		for(byte i=0;i<bytes.length;i++) 
			S.append(Integer.toHexString(bytes[i] & 0xff)).append(" ");
		}
		S.append("]");
		return S.toString();
	}
	public byte getSD(){
		return bytes[0];
	}
	public byte getDA(){
		return bytes[1];
	}
	public byte getSA(){
		return bytes[2];
	}
	public byte getFC(){
		return bytes[3];
	}
	public void setNazwa(String value){
		Nazwa=value;
	}
	public String getNazwa(){
		return Nazwa;
	}
	
	/**
	 * Dispatches on the first byte only; 0xE5 yields a new SC without reading further bytes, and
	 * 0x10 a validated SD1 frame.
	 */
	public static final Ramka cerateFrame(byte[] frame) throws Exception {
		switch(frame[0]) {
			case (byte)0xE5:return new SC();
			case 0x10:return new Ramka(frame);
			case 0x68:return new SD2(frame);
			case (byte)0xA2:return new SD3(frame);
			case (byte)0xDC:return new Token(frame);
		default: throw new Exception("Nie rozpozanwalna ramka");		
		}
	}
}
