/*
 * One-byte 0xE5 frame whose address, function and checksum getters return constants and whose
 * setters do nothing, so toBytes returns just that byte.
 */
package pl.garnetra.profibus;

public class SC extends Ramka {
	public SC() {
		super();
		bytes=new byte[1];
		setSD((byte)0xE5);
		Nazwa="SC";
	}

	public byte getDA(){
		return -1;
	}
	public byte getSA(){
		return -1;
	}
	public byte getFC(){
		return 0;
	}
	public byte getFCS(){
		return 0;
	}

	public void setFC(byte fc){
		//do nothig
	}
	public void setFCS(byte fcs){
		//do nothig
	}
	public String toString(){
		return Nazwa;
	}

}
