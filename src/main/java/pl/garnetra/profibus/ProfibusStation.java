/*
 * Models one station on a Profibus DP bus and talks to it through a DataLayer. Most request
 * methods first point the layer's destination at this station's address and set an extension
 * value. They then send a request built by the shared ProfibusDP helper with SRD, SDA or SDN and
 * keep the reply in fields such as diag, cfg, imp and outp. Get_Cfg and Set_Prm refresh Cfg, which
 * getIOValue needs to locate and decode one I/O block inside imp or outp, so configuration must be
 * read before values are decoded. Static helpers convert byte arrays to and from hex text.
 */
package pl.garnetra.profibus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Vector;

import pl.garnetra.lacze.LaczeSzeregowe;

public class ProfibusStation implements Serializable {
	/**
	 * Fixed payload that Reset sends with SDA; no reply data is read back.
	 */
	private static final byte[] reset={50,50,0,0,0};
	public byte address=0;
	public byte stationType=0;			//typ 0-Slava; 1-Master1; 2-Master2
	public String name;
	
	public byte[] diag;
	public byte[] cfg;
	public byte[] prm;
	public byte[] io;
	/**
	 * Latest input data from RD_Imp, RD_IO or Data_Exchange; getIOValue reads input blocks from
	 * here.
	 */
	public byte[] imp;
	/**
	 * Output data from RD_Outp or RD_IO, and also the payload that Data_Exchange(int) sends.
	 */
	public byte[] outp;
	/**
	 * Parsed form of cfg, created on the first Get_Cfg or Set_Prm and updated in place afterwards;
	 * getIOValue and getValue need it to be set.
	 */
	public Config Cfg;
	public String description;
	/**
	 * Transport whose destination and extension are overwritten before each request, so a request
	 * relies only on the values set just before it.
	 */
	public DataLayer M;
	/**
	 * Timeout for the calls that take none as an argument: the chunked Upload, Model and NS.
	 */
	public int Todp=3000;
	/**
	 * Cached by Model(); once it is non-null, later calls skip the request.
	 */
	public String Model;
	public String Ver;
	
	/**
	 * Copies references, so both stations share the same arrays and DataLayer; name, Cfg and the
	 * model strings keep their defaults.
	 */
	public ProfibusStation(ProfibusStation ps) {
		stationType=ps.stationType;
		prm=ps.prm;
		outp=ps.outp;
		io=ps.io;
		imp=ps.imp;
		diag=ps.diag;
		cfg=ps.cfg;
		address=ps.address;
		M=ps.M;
	}
	
	public void setM(DataLayer dataLayer){
		this.M=dataLayer;
	}
	/**
	 * Creates the DataLayer on first use; later calls only swap its serial link and keep the rest
	 * of the layer.
	 */
	public void setLacze(LaczeSzeregowe l){
		if(M==null) M=new DataLayer(l);
		else M.lacze=l;		
	}
	/**
	 * One request builder shared by every station.
	 */
	protected final static ProfibusDP profibusDP=new ProfibusDP();
	/**
	 * The name is the type label plus the address, e.g. type 1 with address 5 gives Master1_5. A
	 * type outside 0..2 leaves name null, so the concat throws NullPointerException.
	 */
	public ProfibusStation(byte type,byte add) {
		stationType=type;
		address=add;
		if(stationType==0) name="Slave";
		else if(stationType==1) name="Master1";
		else if(stationType==2) name="Master2";
		name=name.concat("_").concat(String.valueOf(add));
		prm=profibusDP.Prm_Data_1();
	}
	
	public byte[] Slave_Diag(int timeout) throws Exception {
		try {
			diag=SRD(profibusDP.Slave_Diag(),timeout);
		}catch(Exception E){
			throw E;
		}
		return diag;
	}
	/**
	 * Sends Get_Cfg with extension 3 and keeps the reply both raw in cfg and parsed in Cfg.
	 */
	public byte[] Get_Cfg(int timeout) throws Exception {
		byte type=-1;
		
			M.setDa(address);
			M.setEXT((byte)3);
			byte b[]=profibusDP.Get_Cfg();
			int l=b.length;
			cfg=M.SRD(b,timeout);
		
		if(Cfg==null) 
			Cfg=new Config(cfg);
		else Cfg.setCfg(cfg);		
		return cfg;
	}
	/**
	 * These are two separate requests; if the second one fails, imp is already replaced while outp
	 * keeps its old value.
	 */
	public void RD_IO(int timeout) throws Exception {
			
				imp=SRD(profibusDP.RD_Inp(),timeout);
				outp=SRD(profibusDP.RD_Outp(),timeout);
			
	}
	/**
	 * Uses extension 0 rather than 3; a result of -1 from the layer means no answer and becomes an
	 * exception naming the station.
	 */
	public byte getFDLStatus(byte retry, int timeout) throws Exception {
		byte type=-1;
		
			M.setDa(address);
			M.setEXT((byte)0);
			type=M.FDLStatus(address,timeout);
			if(type==-1) throw new Exception("Urzadzenie:".concat(this.toString()).concat(" nie odpowiada"));
		
		return type;
	}
	public void RD_Imp(int timeout,byte x) throws Exception {
			
				imp=SRD(profibusDP.RD_Inp(x),timeout);
			
	}
	/**
	 * Input read with the default selector 0.
	 */
	public void RD_Imp(int timeout) throws Exception {RD_Imp(timeout,(byte)0);}
	public void RD_Outp(int timeout) throws Exception {
			
				outp=SRD(profibusDP.RD_Outp(),timeout);
			
	}
	/**
	 * Prefixes buf with the two fixed bytes 0x3a, 0x3e and discards the reply, e.g. {7} is sent as
	 * {0x3a,0x3e,7}.
	 */
	public void SET_Outp_M(byte[] buf,int timeout) throws Exception { //ustaw dane do multipleksowania
		byte t[]=new byte[buf.length+2];
		ByteBuffer bBuf=ByteBuffer.wrap(t);
		bBuf.put((byte)0x3a).put((byte)0x3e);
		bBuf.put(buf);
		SRD(t,timeout);
	}
	public byte[] Download(byte ac,char off,byte[] data,int tm) throws Exception{
		return SRD(profibusDP.Download(ac,off,data),tm);
	}
	public byte[] Download(byte ac,char off,ByteBuffer data,int tm) throws Exception{
		return SRD(profibusDP.Download(ac,off,data),tm);
	}
	public byte[] Upload(byte ac,char off,byte len,int tm) throws Exception{
		return SRD(profibusDP.Upload(ac,off,len),tm);
	}
	/**
	 * Fills buf from its position to its limit, skipping the first four bytes of each reply frame.
	 */
	public void Upload(byte ac,char off,ByteBuffer buf,byte paczka) throws Exception{
		byte t[];
		if(paczka==0){   //jezeli rozmiar paczki==0 to pobierz dane z calej ramki przeliczajac rozmiar jako buf.remaining
			// buf.remaining() is cast to byte, so this path suits at most 127 bytes.
			t=SRD(profibusDP.Upload(ac, off,(byte) buf.remaining()),Todp);
			// Copies exactly remaining bytes from offset 4, so a reply shorter than remaining+4
			// throws IndexOutOfBoundsException.
			buf.put(t,4,buf.remaining());
		}
		else {
			if (paczka < 2)
				throw new IllegalArgumentException("paczka<2");
			while(buf.hasRemaining()){
				// The last chunk shrinks to what is left, e.g. 10 bytes in chunks of 4 are read as
				// 4, 4 and 2 at off, off+4 and off+8.
				if(paczka>buf.remaining()) paczka=(byte)buf.remaining();
				t = SRD(profibusDP.Upload(ac, off,paczka),Todp);
				// Copies the whole reply after its four leading bytes; a reply longer than the
				// chunk overflows buf.
				buf.put(t, 4, t.length-4);
				// off is a char, so the offset wraps at 65536.
				off+=paczka;
			}
		}
	}
	public void Reset(int tm) throws Exception {
		M.setDa(address);
		M.setEXT((byte)3);		
		M.SDA(reset,tm);
	}
	/**
	 * Common path for station requests: point the layer at this station with extension 3, then
	 * send and return the reply frame.
	 */
	public byte[] SRD(byte data[],int tm) throws Exception {
		M.setDa(address);
		M.setEXT((byte)3);
		return M.SRD(data,tm);
	}
	
	/**
	 * Sends the address change with SDA, then moves this object to the new address so later calls
	 * reach the station. It returns true whenever it finishes, and failures show up only as
	 * exceptions.
	 */
	public boolean Set_Slave_Add(byte add, char id, int t) throws Exception{
		M.setDa(address);
		M.setEXT((byte)3);
		M.SDA(profibusDP.Set_Slave_Add(add, id, (byte)0), t);
		address=add;
		return true;
	}
	
	public Number[] getIOValue(short i) throws Exception { //i-numer bloku we/wy.
		Number[] V=null;
		short n=0;
		byte type=Cfg.getIOType(i);
		// A block of type 3 is read from the input data.
		if(type==3) type=1;
		short b=0;
		// Byte offset of block i is the sum of the lengths of earlier blocks sharing a direction
		// bit with it, e.g. blocks 0 (input, 2 bytes) and 1 (type 2, 4 bytes) give offset 2 for
		// input block 2.
		for(n=0;n<i;n++) if((Cfg.getIOType(n) & type)!=0) b+=Cfg.getIOBytesLength(n);

		byte[] io_tab=null;
		if(type==1) io_tab=imp;
		else io_tab=outp;

		if(io_tab==null) throw new Exception("Brak danych we/wy");
		// An offset past the data yields null rather than an exception.
		if(b>=io_tab.length) return V;
		
		// A consistent block is decoded as one value from all its bytes; the bit type still yields
		// one entry per bit.
		if(Cfg.getIOConsistency(i)!=0) {
			V=new Number[1];
			long v=0;
			byte temp[]=new byte[Cfg.getIOBytesLength(i)];
			System.arraycopy(io_tab,b,temp,0,temp.length);
			V=getValue(i,temp);
		}else {
			// Otherwise each of getIOLength(i) items is decoded separately, one byte each for
			// format 0 and two bytes each for other formats, with all values collected in order.
			Vector<Number> vector=new Vector<Number>();
			Number[] tempV;
			int t=0;
			for(n=0;n<Cfg.getIOLength(i);n++) {
				if(Cfg.getIOFormat(i)==0){
					tempV=getValue(i,new byte[]{io_tab[b+n]});
					for(t=0;t<tempV.length;t++) vector.add(tempV[t]);
				}else {
					tempV=getValue(i,new byte[]{io_tab[b+n*2],io_tab[b+n*2+1]});
					for(t=0;t<tempV.length;t++) vector.add(tempV[t]);
				}
			}
			V=new Number[vector.size()];
			V=vector.toArray(V);
		}
		return V;
	}
	
	/**
	 * Assembles temp big-endian into a long, then chooses the Java type from the block's data type
	 * and the byte count.
	 */
	private Number[] getValue(short io,byte[] temp){
			byte dataType=Cfg.getIODataType(io);
			Number[] N=new Number[1];
			
			long v=0;
			// e.g. {0x01,0x02} gives v=0x0102=258.
			v=(0xff & temp[0]);
			for(int n=1;n<temp.length;n++) {
				v<<=8;
				v|=(0xff & temp[n]);
			}
			// An unknown data type returns a one-element array holding null.
			switch(dataType) {
			case 0://unsigned
				N[0]=new Long(v);
				break;
			case 1: //sigined
				switch(temp.length){
				// Narrowing keeps the low bytes, so the sign comes from the top byte, e.g. signed
				// {0xFF,0xFE} gives Short -2.
				case 1: N[0]=new Byte((byte)v);
					break;
				case 2: N[0]=new Short((short)v);
					break;
				case 4: N[0]=new Integer((int)v);
					break;
				// Lengths of 3, 5, 6 or 7 bytes become Long without sign extension.
				case 8:
				default: N[0]=new Long(v);
					break;
				}
				
				break;
			case 2: //float
				// Four bytes are taken as float bits and eight as double bits; any other length is
				// converted numerically.
				if(temp.length==4) {
					int i=(int)v;
					N[0]=Float.intBitsToFloat(i);
				}else if(temp.length==8) N[0]=Double.longBitsToDouble(v);
				else N[0]=new Double(v);
				break;
			case 3: //bit
				// One Byte 0 or 1 per bit, least significant bit of each byte first, e.g. {0x05}
				// gives 1,0,1,0,0,0,0,0.
				N=new Byte[temp.length*8];
				byte m=1,i=0;
				for(int n=0;n<N.length;n++) {
					if((temp[i]&m)!=0) N[n]=new Byte((byte)1);
					else N[n]=new Byte((byte)0);
					// After the top bit, the mask restarts at 1 on the next byte.
					if(m==(byte)0x80) {m=1;i++;}
					else if(m==0x40) m=(byte) 0x80;
					else m*=2;
				}
				break;
			}
		return N;
	}
	/**
	 * Reads diagnostics and config, copies diagnostic bytes 4 and 5 into dane in place, then sends
	 * diagnostics, Set_Prm, Get_Cfg, Chk_Cfg with that config and a final diagnostic. The last
	 * diag and cfg are kept and Cfg is refreshed; it returns true whenever it finishes.
	 */
	public boolean Set_Prm(byte[] dane,int timeout) throws Exception {
		M.setDa(address);
		M.setEXT((byte)3);

		this.diag=M.SRD(profibusDP.Slave_Diag(), timeout);
		this.cfg=M.SRD(profibusDP.Get_Cfg(), timeout);
		
		// Both dane and the diagnostic reply need at least six bytes.
		dane[4]=this.diag[4];
		dane[5]=this.diag[5];
			M.SRD(profibusDP.Slave_Diag(), timeout);
		M.SRD(profibusDP.Set_Prm(dane), timeout);
			cfg = M.SRD(profibusDP.Get_Cfg(), timeout);
			M.SRD(profibusDP.Chk_Cfg(cfg), timeout);
			diag=M.SRD(profibusDP.Slave_Diag(), timeout);
			
			if(Cfg==null) Cfg=new Config(cfg);
			else Cfg.setCfg(cfg);
			
		return true;
	}
	
	
	/**
	 * Uses extension 0 like the FDL status request; the reply becomes imp.
	 */
	public void Data_Exchange(byte[] data,int timeout) throws Exception {
		M.setDa(address);
		M.setEXT((byte)0);
		imp=M.SRD(data,timeout);
	}
	public void Data_Exchange(int timeout) throws Exception {Data_Exchange(outp,timeout);}
	
	/**
	 * Sends to address 0x7f with SDN, so no reply is read; M keeps that destination until the next
	 * call sets it again.
	 */
	public void Global_Control(byte Control_Command,byte Group_Select) throws Exception {
		M.setDa((byte)0x7f);
		M.setEXT((byte)3);
		M.SDN(profibusDP.Global_Control(Control_Command,Group_Select));
	}
	/**
	 * Un selects command 16, otherwise 32, sent to group 0.
	 */
	public void Sync(boolean Un) throws Exception {
		byte Command;
		if(Un) Command=(byte)16;
		else Command=(byte)32;
		Global_Control(Command,(byte)0);
	}
	/**
	 * Un selects command 4, otherwise 8, sent to group 0.
	 */
	public void Freeze(boolean Un) throws Exception {
		byte Command;
		if(Un) Command=(byte)4;
		else Command=(byte)8;
		Global_Control(Command,(byte)0);
	}
	/**
	 * Tries up to three times until the status at reply index 4 is non-zero, sleeping 2 ms after
	 * each zero; it returns 0 if all three attempts gave zero.
	 */
	public int Start_seq(byte area,char seqtm,int tm) throws Exception {
		M.setDa(address);
		M.setEXT((byte)3);
		byte odp[];
		int stat=0;
		for(byte p=0;p<3;p++){
			if(stat!=0) break;
			odp=M.SRD(profibusDP.Start_Seq(area,seqtm),tm);
				stat=odp[4] & 0xff;
				if(stat==0) {
					Thread.sleep(2);
					System.out.println("Start_seq.status=0");
				}
			}
			return stat;
	}
	public void End_Seq(int tm) throws Exception {
		M.setDa(address);
		M.setEXT((byte)3);
		M.SRD(profibusDP.End_Seq(),tm);
	}
	
	/**
	 * The reply holds two zero-terminated strings, model then version, and only positive bytes are
	 * kept, e.g. {'A','1',0,'2',0} gives Model "A1" and Ver "2".
	 */
	public String Model() throws Exception {
		if(Model!=null) return Model;
		M.setEXT((byte)3);
		M.setDa(address);
		byte[] odp=M.SRD((byte)0x31,(byte)0x3e,null,Todp); 
		StringBuilder sb=new StringBuilder();
		int i=0;
		for(i=0;i<odp.length && odp[i]!=0;i++)
			if(odp[i]>0) sb.append((char)odp[i]);
		StringBuilder sb2=new StringBuilder();
		// Skips the terminator; a reply with no zero leaves Ver empty.
		i++;
		for(;i<odp.length && odp[i]!=0;i++)
			if(odp[i]>0) sb2.append((char)odp[i]);
		Model=sb.toString().trim();
		Ver=sb2.toString().trim();
		return Model;
	}
	/**
	 * An nns of 0 sends no data, while any other value sends its low 48 bits big-endian. The first
	 * six reply bytes come back as a big-endian number, e.g. {0,0,0,1,0,2} gives 65538.
	 */
	public long NS(long nns) throws Exception {
		M.setEXT((byte)3);
		M.setDa(address);
		byte t[]=null;
		if(nns!=0) {
			t=new byte[6];
			t[0]=(byte)((nns & 0xff0000000000L)>>40);
			t[1]=(byte)((nns & 0x000000ff00000000L)>>32);
			t[2]=(byte)((nns & 0x00000000ff000000L)>>24);
			t[3]=(byte)((nns & 0x0000000000ff0000L)>>16);
			t[4]=(byte)(((nns & 0x000000000000ff00L)>>8));
			t[5]=(byte)(((nns & 0x00000000000000ffL)));
		}
		
		byte[] odp=M.SRD((byte)0x33,(byte)0x3e,t,Todp);
		nns=0;
		nns=(0xff & odp[0]);
		nns<<=8;
		nns|=(0xff & odp[1]);
		nns<<=8;
		nns|=(0xff & odp[2]);
		nns<<=8;
		nns|=(0xff & odp[3]);
		nns<<=8;
		nns|=(0xff & odp[4]);
		nns<<=8;
		nns|=(0xff & odp[5]);
		return nns;
	}
	/**
	 * e.g. {1,-1} gives "0x01,0xff".
	 */
	public static StringBuilder toString(byte[] tab,StringBuilder sb){return toString(tab,sb,',',"0x");}
	
	/**
	 * Appends to sb, or to a new builder when sb is null; a null tab returns null, and a '\0'
	 * separator or a null prefix is left out.
	 */
	public static StringBuilder toString(byte[] tab,StringBuilder sb,char rozdziel,String pref){
		if(tab==null) return null;
		if(sb==null) sb=new StringBuilder(tab.length*5);
		String s;
		int ib;
		for(int i=0;i<tab.length;i++){
			if(i>0 && rozdziel!='\0'){sb.append(rozdziel);}
			if(pref!=null) sb.append(pref);
			ib=(0xff & tab[i]);
			s=Integer.toHexString(ib);
			if(s.length()==1) sb.append('0'); //dodaj zero do kodu jednobajtowego
			sb.append(s);
		}
		return sb;
	}

	
	public static byte[] toByteArray(String str){return toByteArray(str,null).toByteArray();}
	/**
	 * Items are split on commas; "0x" items are parsed as hex bytes and others as decimal. A
	 * decimal value above 255 writes two bytes with the high byte first, e.g. "0x0a0b,300" gives
	 * 0x0a,0x0b,0x01,0x2c. Items are not trimmed one by one, so " 5" throws NumberFormatException.
	 */
	public static ByteArrayOutputStream toByteArray(String str,ByteArrayOutputStream os){
		if(os==null)os=new ByteArrayOutputStream(32);
		if(str != null) str=str.trim();
		if(str == null || str.length()==0) return os;
		String sT[];
		if(str.indexOf(',')<0) sT=new String[]{str};
		else sT = str.split("\\,");
		int p;
		for(int i=0;i<sT.length;i++){
			if(sT[i].startsWith("0x")){
				sT[i]=sT[i].substring(2);
				// ByteArrayOutputStream writes do not throw IOException, so the catch stays empty.
				try {
					toByteArrayHex(sT[i],os);
				} catch (IOException e1) {
				}
			}else {
				p=Integer.parseInt(sT[i]);
				if((p & 0xFF00)!=0) os.write((p & 0xFF00)>>>8);
				os.write(p);
			}
		}
		return os;
	}

	public static OutputStream toByteArrayHex(String str,OutputStream os) throws IOException{
		if(os==null)os=new ByteArrayOutputStream(32);
		// An odd length gets a leading zero, e.g. "abc" gives 0x0a,0xbc.
		if((str.length() % 2) != 0) str="0"+str;
		int B=str.length()/2;
		for(int b=0;b<B;b++){
			os.write(Integer.parseInt(str.substring(b*2,b*2+2), 16));
		}
		return os;
	}
	
	/**
	 * A null name is replaced by an empty string, and that empty string is kept.
	 */
	public String toString(){
		if(name==null) name="";
			return name;
	}
}
