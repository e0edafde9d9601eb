/*
 * Extends the BL03 device driver with operations for a data-logging module. It reads and sets the
 * module clock, dumps or erases its memory in blocks, and parses the dump into time-ordered
 * samples kept in a cache. It also reads and writes schedule and configuration blocks, and flashes
 * Intel Hex firmware through the inner Bootloader. Long transfers report progress to the single
 * ChangeListener held in cl. Most device exchanges sit between Start_seq and End_Seq. The static
 * zajmij/zwolnij pair hands one shared instance to one thread at a time.
 */
package pl.garnetra.profibus.pbs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pl.zensalia.lib.ByteOS;
import pl.garnetra.Atrybuty;
import pl.garnetra.lacze.TCPIP;
import pl.garnetra.profibus.ProfibusStation;

public class BL04 extends BL03 {
	/**
	 * One listener slot. Events carry a Float fraction of progress, the Integer 1 when finished,
	 * or the thrown exception, so a listener must accept sources that are not Numbers.
	 */
	private ChangeListener cl;
	/**
	 * Shared instance created lazily by zajmij. posiadacz is the thread that holds it, or null
	 * when it is free; both are volatile so zwolnij can test ownership before locking.
	 */
	private volatile static BL04 samotny;
	private volatile static Thread posiadacz;
	/**
	 * Cached result of probki(); probkiCzas is when it was filled, or 0 when the cache is empty or
	 * invalid.
	 */
	private List<BL04Probka> probki;
	private long probkiCzas;
	/**
	 * Reused by model(): index 0 holds Model, index 1 holds Ver.
	 */
	public String[] model;
	/**
	 * Last list read by dajHarmonogram.
	 */
	public List<Harmonogram> harmonogram;
	
	public BL04(ProfibusStation ps) {
		super(ps);		
	}
	public BL04() {
	}
	public BL04(byte typ, byte adr) {
		super(typ, adr);
	}
	/**
	 * Reads six clock bytes and decodes reply bytes 4 to 9 as BCD fields; the year is rebuilt from
	 * the current year, since the device keeps only two year bits.
	 */
	public Date czas() throws Exception{
		Calendar c = Calendar.getInstance();		
		Start_seq((byte)0xFE, (char)0xC8, Todp);
		byte[] tab = M.SRD(profibusDP.Upload((byte)0xFE, (char)0x01, (byte)6), Todp);
		End_Seq(Todp);
		if(tab.length>7){ 
			// BCD decode: byte 0x23 prints as hex "23", which parses as decimal 23.
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Integer.toHexString(   0xff & tab[7])));
			c.set(Calendar.MINUTE, Integer.parseInt(Integer.toHexString( 0xff & tab[6])));
			c.set(Calendar.SECOND, Integer.parseInt(Integer.toHexString( 0xff & tab[5])));
			c.set(Calendar.MILLISECOND, Integer.parseInt(Integer.toHexString( 0xff & tab[4])) * 10);
			// The top two bits of byte 8 hold the year modulo 4.
			int rok =  0xff & tab[8];
			rok/=64;
			// urzadzenie pamieta tylko rok w cyklu przestepnym, dopasowanie do biezacego roku
			byte aktrok = (byte) Math.IEEEremainder( c.get(Calendar.YEAR), 4);
			byte roz = (byte) (rok-aktrok);
			// Keeps the decoded year at or before the current one. Example: rok 2, aktrok 1 gives
			// roz 1, which becomes -3.
			if(roz>0) roz-=4;
			c.add(Calendar.YEAR, roz);
			int mies =0x1f & tab[9];
			// Calendar months are zero-based, hence the -1.
			c.set(Calendar.MONTH, Integer.parseInt(Integer.toHexString(mies))-1);
			int data =0x3f & tab[8];
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(Integer.toHexString(data)));			
			return c.getTime();
		}else{
			throw new Exception("Nieprawidłowa odpowiedź");
		}
	}
	/**
	 * Writes the clock; null writes the current time. Fields are BCD, made by printing in decimal
	 * and parsing as hex, so 45 seconds becomes 0x45.
	 */
	public void czas(Date czas) throws Exception{
		Calendar c = Calendar.getInstance();
		if(czas!=null) c.setTime(czas);
		byte[] tab = new byte[6];
		// Hundredths reach 99, and 0x99 does not fit Byte.parseByte's signed range, so
		// Integer.parseInt is used and the result is then truncated.
		tab[0] = (byte) Integer.parseInt(String.valueOf(c.get(Calendar.MILLISECOND)/10), 16);
		tab[1] = Byte.parseByte(String.valueOf(c.get(Calendar.SECOND)), 16);
		tab[2] = Byte.parseByte(String.valueOf(c.get(Calendar.MINUTE)), 16);
		tab[3] = Byte.parseByte(String.valueOf(c.get(Calendar.HOUR_OF_DAY)), 16);
		tab[4] = Byte.parseByte(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), 16);
		// Year modulo 4 goes into the top two bits of byte 4. A remainder of -1 shifts to 0xC0, so
		// those bits still read 3.
		byte przest = (byte) Math.IEEEremainder( c.get(Calendar.YEAR), 4);
		przest<<=6;
		tab[4] |= przest;
		tab[5] = Byte.parseByte(String.valueOf(c.get(Calendar.MONTH)+1), 16);
		// Weekday is remapped so Monday is 0 and Sunday is 6. It is placed in bits 5 to 7 of byte
		// 5, above the BCD month (at most 0x12).
		int dt = c.get(Calendar.DAY_OF_WEEK);
		byte dtnum=0;
		switch(dt){
		case Calendar.SUNDAY:
			dtnum=6;
			break;
		case Calendar.MONDAY:
			dtnum=0;
			break;
		case Calendar.TUESDAY:
			dtnum=1;
			break;
		case Calendar.WEDNESDAY:
			dtnum=2;
			break;
		case Calendar.THURSDAY:
			dtnum=3;
			break;
		case Calendar.FRIDAY:
			dtnum=4;
			break;
		case Calendar.SATURDAY:
			dtnum=5;
			break;
		}
		dtnum<<=5;
		tab[5] |= dtnum;
		Start_seq((byte)0xFE, (char)0xC8, Todp);
		M.SRD(profibusDP.Download((byte)0xFE, (char)0x01, tab), Todp);
		End_Seq(Todp);
	}
	
	/**
	 * Pobieranie pamieci
	 * @param os strumien docelowy, gdy null tworzony jest nowy
	 * @param limitt czas oczekiwania na odpowiedz
	 * @return strumien z zawartoscia pamieci
	 * @throws Exception
	 */
	public OutputStream pamiec(OutputStream os, int limitt) throws Exception{
		// Reads the memory length first: two bytes, low byte at reply index 4, high byte at index
		// 5.
		M.setEXT((byte) 3);
		M.setDa(address);
		byte[] tab =M.SRD(profibusDP.Upload((byte)0xFF, (char)31,(byte) 2),limitt);
		// rotateLeft by 8 acts as a shift here because the value is under 256. Example:
		// tab[4]=0x00, tab[5]=0x20 gives 8192.
		int eeproml = 0xff & tab[5];		
		eeproml =Integer.rotateLeft(eeproml, 8);
		eeproml+= 0xff & tab[4];
		if(os==null) os = new ByteArrayOutputStream(eeproml);
		int Add_Offset=0;
		try {
			int jedn_l;
			// Start_seq returns the block size the device accepts. With 0 or 0xFF nothing is read,
			// but the finally block still closes os and ends the sequence.
			jedn_l = Start_seq((byte)0xFD, (char)5000, limitt);
			if (jedn_l==0xFF || jedn_l ==0)	return os;

			// The request frame is built once; each pass only patches the big-endian offset into
			// bytes 4 and 5.
			byte[] out = profibusDP.Upload((byte) 0xFD, (char) Add_Offset,
					(byte) (jedn_l & 0xFF));
			// Example: eeproml 8192, jedn_l 60 gives 136 full blocks, offsets 0 to 8100. The loop
			// stops at 8160 and the last 32 bytes are read below.
			while (Add_Offset<=eeproml-jedn_l){
				byte hi = (byte) (  0xFF & ( (Add_Offset & 0xFF00)>>>8));
				byte lo = (byte) ( Add_Offset & 0xFF );
				out[4] = hi;
				out[5] = lo;
				tab = M.SRD(out, limitt);
				// The first four reply bytes are skipped; the rest is memory content.
				os.write(tab, 4, tab.length - 4);
				Add_Offset += jedn_l;
				if(cl!=null) cl.stateChanged(new ChangeEvent((float)Add_Offset / (float)eeproml));
			}
			jedn_l = eeproml - Add_Offset;
			if(jedn_l>0){
				out = profibusDP.Upload((byte) 0xFD, (char) Add_Offset,
					(byte) (jedn_l & 0xFF));
			tab = M.SRD(out, limitt);
			os.write(tab, 4, tab.length - 4);
			}			
			if(cl!=null) cl.stateChanged(new ChangeEvent(1));
		} catch (Exception E) {
			if(cl!=null) cl.stateChanged(new ChangeEvent(E));
			E.printStackTrace();
			throw E;
		}finally{
			// The stream is closed even on success, so callers receive a closed stream.
			try{
				os.flush();
				os.close();
			}catch(Exception e){}
			try {
			M.SRD(profibusDP.End_Seq(), limitt);
			} catch (Exception e) {}
		}
		return os;
	}
	
	public OutputStream pamiec(OutputStream os) throws Exception{
		return pamiec(os, Todp);
	}
	/**
	 * Dumps into a ByteOS, sized 65536 at first, and returns an InputStream over it.
	 */
	public InputStream pamiec() throws Exception{
		ByteOS os = new ByteOS(65536);
		pamiec(os);
		return os.getIS();
	}
	/**
	 * Overwrites the whole memory with 0xFF in device-sized blocks, then calls kasuj with 8.
	 * Unlike pamiec, the sequence is opened before the length is queried.
	 */
	public void czyscPamiec()throws Exception {
		int l = 0;
		int jedn_l = 80;
		M.setEXT((byte) 3);
		M.setDa(address);
		try {
			jedn_l = Start_seq((byte)0xFD, (char)1000, Todp);
			if (jedn_l==0xFF || jedn_l ==0)	return;
			byte[] zera = new byte[jedn_l];
			
			byte[] tab =M.SRD(profibusDP.Upload((byte)0xFF, (char)31,(byte) 2),Todp);
			int eeproml = 0xff & tab[5];		
			eeproml =Integer.rotateLeft(eeproml, 8);
			eeproml+= 0xff & tab[4];
			
			for(int i=0;i<zera.length;i++) zera[i]=(byte)0xFF;
			while (l<=eeproml-jedn_l) {
				M.SRD(profibusDP.Download((byte) 0xFD, (char) l, zera), Todp);
				l+=jedn_l;
				if(cl!=null) cl.stateChanged(new ChangeEvent((float)l / (float)eeproml));
			}
			jedn_l = eeproml - l;
			if(jedn_l>0){
				byte[] zera2 = new byte[jedn_l];
				// The final partial block reuses the first jedn_l bytes of the 0xFF block.
				System.arraycopy(zera, 0, zera2, 0, jedn_l);
				M.SRD(profibusDP.Download((byte) 0xFD, (char) l, zera2), Todp);
			}
			if(cl!=null) cl.stateChanged(new ChangeEvent(1));
			kasuj(Todp, (byte)8);
		}catch (Exception e) {
			if(cl!=null) cl.stateChanged(new ChangeEvent(e));
			throw e;
		} finally {
			M.SRD(profibusDP.End_Seq(), Todp);
		}
	}
	/**
	 * Calls Model() and returns Model and Ver in the reused model array.
	 */
	public String[] model() throws Exception{
		Model();
		if(model==null || model.length<2) model = new String[2];
		model[0]=Model; model[1] = Ver;
		return model;
	}
	
	/**
	 * Parses the leading digits and dots of Ver, so "2.0b" gives 2.0. An empty prefix, or a second
	 * dot as in "1.2.3", makes Float.parseFloat throw NumberFormatException. Each call queries the
	 * device again through model().
	 */
	public float wersja() throws Exception{
		String s = model()[1];
		
		StringBuilder sb = new StringBuilder(6);
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(Character.isDigit( c ) || c=='.'){
				sb.append(c);
			}else break;
		}
		return Float.parseFloat( sb.toString() );
	}	
	
	/**
	 * On version 2.0 or later the inputs block is re-read and rewritten, because its checksum in
	 * ustKonfiguracja includes the low byte of NrS.
	 */
	@Override
	public void ustNrS(int nrs)throws Exception{
		super.ustNrS(nrs);
		if(wersja()>=2.0f){
			ustKonfiguracja(pobKonfiguracja(false, false, true),false, false, true);
		}
	}
	
	/**
	 * Replaces any previous listener. Removal only clears the slot if the same object is passed.
	 */
	public void addChangeListener(ChangeListener cl){
		this.cl = cl;
	}
	
	public void removeChangeListener(ChangeListener cl){
		if(this.cl == cl) this.cl = null; 
	}
	
	/**
	 * Grants the shared instance to the caller. It is re-entrant for the owning thread without
	 * counting, so one zwolnij releases it. Other threads wait on BL04.class; an interrupt returns
	 * null without taking ownership.
	 */
	public static BL04 zajmij(){
		synchronized(BL04.class){
			if(samotny==null) samotny = new BL04();
			if(posiadacz == null){
				posiadacz = Thread.currentThread();
				return samotny;
			}else{
				if(posiadacz == Thread.currentThread()) return samotny;
				else{
					while(posiadacz!=null){
						try{
							BL04.class.wait();
						}catch(InterruptedException ie){
							return null;
						}
					}
					posiadacz = Thread.currentThread();
					return samotny;
				}						
			}			
		}			
	}
	
	/**
	 * Only the owning thread can release. Waiters are woken and one of them takes ownership.
	 */
	public static void zwolnij(){
		if(posiadacz!=null && posiadacz == Thread.currentThread())
			synchronized (BL04.class) {
				posiadacz = null;
				BL04.class.notifyAll();
			}
	}
	
	/**
	 * Dumps memory and parses samples until nast returns null or throws EOFException. Invalid
	 * samples and samples without a time are dropped.
	 */
	public List<BL04Probka> probki()throws Exception{
		InputStream is = pamiec();
		List<BL04Probka> lista = new ArrayList<BL04Probka>(100);
		BL04Probka p;
		boolean dodano = false;
		
		p = BL04Probka.nast(is);
		while (p!=null){
			try{
			dodano=false;
			if(p.prawidlowa()){
				Date pD = p.czas();
				if(pD!=null){
					// Insertion sort by time: a sample goes before the first strictly later one,
					// so equal times keep read order.
					for(int i=0;i<lista.size();i++){
						if(pD.before(lista.get(i).czas())){
							lista.add(i, p);
							dodano=true;
							break;
						}
					}
					if(!dodano) lista.add(p);
				}
			}
				p = BL04Probka.nast(is);
			}catch(EOFException eof){
				p =null;
			}
		}
		// An empty result stores time 0, so the next probki(limit) reloads.
		probki = lista;
		if(lista.isEmpty())
			probkiCzas = 0;
		else
			probkiCzas = System.currentTimeMillis();
		return lista;
	}
	
	/**
	 * Zwraca listę próbek
	 * @param limitCz czas od aktualizacji listy próbek, gdy próbki starsze od limitCz ms próbki zostana zaktualizowane
	 * @return
	 * @throws Exception
	 */
	public List<BL04Probka> probki(long limitCz)throws Exception{
		// A negative limit clears the cache and returns null.
		if(limitCz<0){
			if(probki!=null) probki.clear();
			probki=null;
			probkiCzas=0;
			return null;
		}
		// Reloads when the cache is empty or older than limitCz. Example: limit 5000 with a fill
		// 8000 ms ago reloads; limit 0 reloads almost always.
		if(probkiCzas==0 || limitCz < System.currentTimeMillis()-probkiCzas){
			probki();
		}
		return probki;
	}
	/**
	 * Reads schedule entries; the list is stored in harmonogram on both exits, and End_Seq always
	 * runs.
	 */
	public List<Harmonogram> dajHarmonogram()throws Exception{
		try{
			Start_seq((byte)0xFE, (char)200, Todp);
			List<Harmonogram> lista = new ArrayList<Harmonogram>();
			// Reads blocks at 0x10 and 0x50, taking 8-byte entries from reply offset 4 up to 60.
			// Reading stops at the first entry not starting with 0xA7, and the list so far is
			// kept.
			for(char adr=0x10;adr<0x90;adr+=64){
				byte[] dane = Upload((byte)0xFE, adr, (byte)64, Todp);
				for(int i1=4;i1<=60;i1+=8){
					if( dane[i1] !=(byte)0xA7){
						harmonogram = lista;
						return lista;						
					}
					byte[] hrm = new byte[8];
					System.arraycopy(dane, i1, hrm, 0, 8);
					lista.add(new Harmonogram(hrm));
				}
			}
			harmonogram = lista;
			return lista;
		}finally{
			End_Seq( Todp);
		}
		
	}
	/**
	 * Concatenates each entry's tab and writes a block to ascending addresses from 0x10 each time
	 * 64 or more bytes are queued. With 8-byte entries, 10 entries give 64 bytes at 0x10, then 24
	 * bytes at 0x50.
	 */
	public void ustHarmonogram(List<Harmonogram> lista)throws IOException, Exception{
		try{
			Start_seq((byte)0xFE, (char)1000, Todp);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
			int i1=0x10;
			for(int h=0;h<lista.size(); h++){
				Harmonogram hrm = lista.get(h);				
				baos.write( hrm.tab );
				if(baos.size()>=64){
					Download((byte)0xFE, (char)i1, baos.toByteArray(),Todp);
					i1+=baos.size();
					baos.reset();
				}
			}
			//ostatnie 0x00
			for(int i2=0;i2<8;i2++) baos.write(0x0);			
			Download((byte)0xFE,(char)i1, baos.toByteArray(),Todp);
		}finally{
			End_Seq( Todp);
		}	
	}
	
	/**
	 * Same as ustHarmonogram, but each entry is the two arrays hrm[0] and hrm[1] written back to
	 * back.
	 */
	public void ustHarmonogramT(List<byte[][]> listaT)throws IOException, Exception{
		try{
			Start_seq((byte)0xFE, (char)1000, Todp);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
			int i1=0x10;
			for(int h=0;h<listaT.size(); h++){
				byte[][] hrm = listaT.get(h);				
				baos.write( hrm[0] );
				baos.write( hrm[1] );
				if(baos.size()>=64){
					Download((byte)0xFE, (char)i1, baos.toByteArray(),Todp);
					i1+=baos.size();
					baos.reset();
				}
			}
			//ostatnie 0x00
			for(int i2=0;i2<8;i2++) baos.write(0x0);			
			Download((byte)0xFE,(char)i1, baos.toByteArray(),Todp);
		}finally{
			End_Seq( Todp);
		}	
	}
	
	/**
	 * Before version 2.0 the inputs block is left out.
	 */
	public void ustKonfiguracja(BL04Konfiguracja bl04konf)throws Exception{
		if(wersja()<2.0f) ustKonfiguracja(bl04konf, true, true, false);
		else ustKonfiguracja(bl04konf, true, true, true);
	}

	/**
	 * One 39-byte buffer is reused; its limit is set to the size each section uses.
	 */
	public void ustKonfiguracja(BL04Konfiguracja bl04konf, 
			boolean ustawienia,
			boolean zdarzenia,
			boolean wejscia)throws Exception{
		ByteBuffer buf = ByteBuffer.allocateDirect(39);
		if(ustawienia){
			buf.limit(1);
			// Before 2.0, bit 0x10 of cfg is stored as bit 0x80 at 0x4A by read-modify-write,
			// keeping the lower seven bits there.
			if(wersja()<2.0f){
				Upload((byte)0xFF, (char)0x4A, buf, (byte)0);
				buf.rewind();
				int l1cfg = buf.get()&0x7F;
				if((bl04konf.cfg & 0x10)!=0){
					l1cfg|=0x80;
				}
				buf.rewind();
				buf.put( (byte)l1cfg );
				buf.rewind();
				Download((byte)0xFF, (char)0x4A, buf, Todp);
				buf.rewind();
			}
			// Bit 0x10 is cleared in the caller's object as well, before cfg goes to 0x06.
			bl04konf.cfg &= 0xef;
			buf.put( bl04konf.cfg);
			buf.rewind();
			Download((byte)0xFF, (char)0x06, buf, Todp);
		}
		if(zdarzenia){
			buf.rewind();
			buf.limit(1);
			buf.put(bl04konf.event);
			buf.rewind();
			Download((byte)0xFF, (char)0x25, buf, Todp);
		}
		// NrS 0 or 65535 counts as unset; a non-zero sn from the config is then written.
		if(( NrS==0|| NrS==65535) && bl04konf.sn!=0){
			ustNrS(bl04konf.sn);
		}
		if(wejscia){
			buf.rewind();
			buf.limit(39);
			// Five model bytes; each character keeps only its low 8 bits.
			if(bl04konf.model == null || bl04konf.model.length()==0){
				buf.put((byte)0);buf.position(5);
			}else{
				int L = bl04konf.model.length();
				for(int i=0;i<5;i++){
					if(i<L) buf.put((byte)bl04konf.model.charAt(i));
					else buf.put((byte)0);
				}
			}
			// More than two inputs gives four 3-character names, otherwise two 6-character names;
			// either way 12 bytes.
			if(bl04konf.input_l > 2){
				dopiszZnaki(buf, bl04konf.input1_name, 3);
				dopiszZnaki(buf, bl04konf.input2_name, 3);
				dopiszZnaki(buf, bl04konf.input3_name, 3);
				dopiszZnaki(buf, bl04konf.input4_name, 3);
			}else{
				dopiszZnaki(buf, bl04konf.input1_name, 6);
				dopiszZnaki(buf, bl04konf.input2_name, 6);
			}
			buf.put( bl04konf.timer);
			// scr_l fills the high nibble and scr_i the low one: scr_l 2, scr_i 5 gives 0x25.
			buf.put( (byte)( ( (bl04konf.scr_l<<4)&0xf0 )| (bl04konf.scr_i&0xf)));
			buf.put(bl04konf.sens_m);
			buf.put(bl04konf.no_sens_i);
			buf.put(bl04konf.input_l);
			buf.put(bl04konf.input_m);
			buf.put(bl04konf.input_cfg);
			buf.put( (byte)bl04konf.t_min[0]);
			buf.put( (byte)bl04konf.t_min[1]);
			buf.put( (byte)bl04konf.t_min[2]);
			buf.put( (byte)bl04konf.t_min[3]);
			buf.put( (byte)bl04konf.tp_min[0]);
			buf.put( (byte)bl04konf.tp_min[1]);
			buf.put( (byte)bl04konf.tp_min[2]);
			buf.put( (byte)bl04konf.tp_min[3]);
			buf.rewind();			
			// Checksum is the low byte of 186, plus the low byte of NrS, plus bytes 0 to 37; it is
			// stored at index 38.
			int sk = 186;
			if(NrS!=0 && NrS!=65535) pobNrS();
			sk+=NrS & 0xff;
			for(int i=0;i<38;i++) sk+=(buf.get()&0xff);			
			buf.put( (byte)(sk&0xff) );
			buf.rewind();
			Download((byte)0xFF, (char)0x30, buf, Todp);
		}
	}
	/**
	 * Before version 2.0 the inputs block is not read.
	 */
	public BL04Konfiguracja pobKonfiguracja() throws Exception{
		if(wersja()<2.0f) return pobKonfiguracja(true, true, false);
		else return pobKonfiguracja(true, true, true);
	}
	public BL04Konfiguracja pobKonfiguracja(boolean ustawienia,
			boolean zdarzenia,
			boolean wejscia) throws Exception{
		ByteBuffer buf = ByteBuffer.allocateDirect(39);
		BL04Konfiguracja bl04konf = new BL04Konfiguracja();
		if(ustawienia){
			buf.limit(1);
			buf.rewind();
			Upload((byte)0xFF, (char)0x06, buf, (byte)0);
			buf.rewind();
			bl04konf.cfg = buf.get();
			if(wersja()<2.0f){
				buf.rewind();
				Upload((byte)0xFF, (char)0x4A, buf, (byte)0);
				buf.rewind();
				// Mirrors the write side: bit 0x80 at 0x4A comes back as cfg bit 0x10.
				if((buf.get()&0x80)!=0) bl04konf.cfg|=0x10;
			}
		}
		if(zdarzenia){
			buf.rewind();
			buf.limit(1);
			Upload((byte)0xFF, (char)0x25, buf, (byte)0);
			buf.rewind();
			bl04konf.event = buf.get();
		}
		if(wejscia){
			byte[] tab = new byte[12];
		  	buf.rewind();
		  	buf.limit(39);
		  	Upload((byte)0xFF, (char)0x30,buf,(byte)0);
		  	buf.rewind();
		  	buf.get(tab, 0, 5);
		  	bl04konf.model = czytajZnaki(tab, 0, 5);
		  	// tab now holds the 12 name bytes, overwriting the model bytes already decoded.
		  	buf.get(tab);
		  	bl04konf.timer = buf.get();
		  	bl04konf.scr_l = buf.get();
		  	// Splits the packed byte: 0x25 gives scr_i 5 and scr_l 2.
		  	bl04konf.scr_i = (byte)(bl04konf.scr_l & 0xf);
		  	bl04konf.scr_l>>=4;
		  	bl04konf.sens_m = buf.get();
		  	bl04konf.no_sens_i = buf.get();
		  	
		  	bl04konf.input_l = buf.get();
			buf.get(bl04konf.input_m);
			buf.get(bl04konf.input_cfg);
			
			
			bl04konf.t_min[0] = buf.get() & 0xff;
		  	bl04konf.t_min[1] = buf.get() & 0xff;
		  	bl04konf.t_min[2] = buf.get() & 0xff;
		  	bl04konf.t_min[3] = buf.get() & 0xff;
		  	bl04konf.tp_min[0] = buf.get() & 0xff;
		  	bl04konf.tp_min[1] = buf.get() & 0xff;
		  	bl04konf.tp_min[2] = buf.get() & 0xff;
		  	bl04konf.tp_min[3] = buf.get() & 0xff;
		  	// Names are decoded last because their layout depends on input_l.
		  	if(bl04konf.input_l > 2){		  		
		  		bl04konf.input1_name = czytajZnaki(tab, 0, 3);
		  		bl04konf.input2_name = czytajZnaki(tab, 3, 3);
		  		bl04konf.input3_name = czytajZnaki(tab, 6, 3);
		  		bl04konf.input4_name = czytajZnaki(tab, 9, 3);
		  	}else{
		  		bl04konf.input1_name = czytajZnaki(tab, 0, 6);
		  		bl04konf.input2_name = czytajZnaki(tab, 6, 6);
		  	}
		}
		// An unset serial number is read as two big-endian bytes from 0x1D. Model() then refreshes
		// Ver for the result.
		if(NrS==0|| NrS==65535){
			buf.rewind();
			buf.limit(2);
			Upload((byte)0xFF, (char)0x1D, buf, (byte)0);
			buf.rewind();
			buf.order(ByteOrder.BIG_ENDIAN);
			NrS = buf.getChar();
		}
		Model();
		bl04konf.sn=NrS;
		bl04konf.ver = Ver;
		return bl04konf;
	}
	
	/**
	 * Always advances dl bytes: text is cut or zero-padded ("AB", 3 gives 'A','B',0); null or
	 * empty writes one zero and skips the rest.
	 */
	private void dopiszZnaki(ByteBuffer buf, String s, int dl){
		if(s == null || s.length()==0){
			buf.put((byte)0);buf.position(buf.position()+(dl-1));
		}else{
			int L = s.length();
		  	for(int i=0;i<dl;i++) if(i<L) buf.put((byte)s.charAt(i)); else buf.put((byte)0);
		}
	}
	
	/**
	 * Drops 0x00 and 0xFF bytes and maps the others as Latin-1 code points; returns null when
	 * nothing is left.
	 */
	private String czytajZnaki(byte[] buf, int off, int dl){		
		StringBuilder sb = new StringBuilder(dl);
		for(int i=0;i<dl;i++){
			byte b = buf[off++];
			if(b!=0 && b!=(byte)255) sb.appendCodePoint(b&0xff);
		}
		if(sb.length()>0) return sb.toString();
		return null;
	}
	
	/**
	 * Opens a TCP link from optional ip and port arguments, prints device status, flashes a hex
	 * file and prints the elapsed time.
	 */
	public static void main(String[] args) throws Exception {
		BL04 bl = new BL04();
		Atrybuty conf = new Atrybuty();
		conf.ustaw("ip", args.length > 0 ? args[0] : "10.10.5.23");
		conf.ustaw("port", args.length > 1 ? args[1] : "5000");
		TCPIP lacze = new TCPIP();
		lacze.setConfig(conf);
		lacze.open();
		bl.setLacze(lacze);
		bl.Todp=3000;
		bl.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				try{
					// Prints tenths of a percent: 0.4567 becomes 45.6%. Non-numeric sources throw
					// ClassCastException, which is swallowed.
					System.out.println(""+Math.floor( ( (Number)e.getSource()).floatValue() * 1000)/10+"%");
				}catch(Exception ee){}
			}
		});
		System.out.println(bl.tytul( bl.Todp ) );
		System.out.println("Stan: "+bl.stan(bl.Todp, (byte)0 ));
		bl.Model();
		long t0=System.currentTimeMillis();
		bl.wsad(Files.newBufferedReader(Paths.get(args.length > 2 ? args[2] : "d:\\LICZNIKI\\AVRRUDE\\avrdude\\BL04rev5_ver2.0.hex")));
		System.out.println("t="+(System.currentTimeMillis()-t0)+"[ms]");
	}
	
	/**
	 * Wgrywanie oprogramowania przez bootloader
	 * @param wsad Oprogramowanie Intel Hex
	 * @throws Exception
	 */
	public void wsad(Reader wsad) throws Exception{
		// Hex records at or above 15360 fall in the bootloader area and are not sent.
		Bootloader bl = new Bootloader(this, 15360);
		bl.upload(wsad);
	}
	
	/**
	 * Flashes firmware page by page over the raw link of the enclosing BL04; bl refers to that
	 * same instance.
	 */
	protected class Bootloader{
		/**
		 * Bootloader
		 */
		private final BL03 bl;
		/**
		 * Adres początku bootlodera
		 */
		private final int bl_address;
		/**
		 * Rozmiar pamieci Flash
		 */
		 private final static int SIZE = 16384;
		/**
		 * Bootloader SPM_PAGESIZE
		 */
		 private final static int SPM_PAGESIZE = 128;
		/**
		 * Start bootlodera
		 */
		 private final static int START_BOOT = 0xBA;        							
		/**
		 * Gotowość bootloadera
		 */
		 private final static int GOTOWY = 0xE5;
		/**
		 * Wysyłanie zapisu strony FLASH
		 */
		 private final static int RAMKA_START = 0xA4;   
		/**
		 * Bootloader 
		 */
		public Bootloader(BL04 bl, int bl_address){
			this.bl = bl;
			this.bl_address = bl_address;
		}
		
		/**
		 * Wysyłanie oprogramowania do modułu
		 * @param wsad Oprogramowanie Intel Hex
		 * @throws Exception
		 */
		public void upload(Reader wsad) throws Exception{
			// The whole file is parsed before the device is touched, so format errors fail early;
			// then come the message, restart and link clearing.
			ByteBuffer wsad_buf = getFirmwareBuffer(wsad);
			wsad_buf.rewind();
			ustawKomunikat(Todp, "  Aktualizacja  ",200,(byte)0,(byte)0);
			restart( bl.Todp );
			bl.M.lacze.czysc();
			// First progress step: with 8192 bytes, 128/8192/2 is about 0.8%.
			if(cl!=null) cl.stateChanged(new ChangeEvent((float)SPM_PAGESIZE / wsad_buf.limit() / 2));
			uploadFirmware(wsad_buf);
		}
		
		/**
		 * Wysyłanie oprogramowania do modułu
		 * @param wsad_buf
		 * @throws Exception
		 */
		private void uploadFirmware(ByteBuffer wsad_buf)throws Exception{
			// b1 doubles as the handshake byte and the success flag.
			byte b1[] = new byte[1];
			byte[] nagl = new byte[5];
			byte[] strona = new byte[SPM_PAGESIZE];
			long Nr_str=0;
			try{
			b1[0]=(byte)START_BOOT;
			// Sends START_BOOT up to 200 times, each wait 10+i long, until the reply is GOTOWY.
			for(int i=0;i<200;i++){
				byte[]odp=BL04.this.M.lacze.pytanie(b1, 10+i);
				if(odp!=null && (0xff&odp[0])==GOTOWY){
					b1[0]=(byte)GOTOWY;
					break;
				}
			}
			if( (b1[0]&0xff)!=GOTOWY)throw new Exception("Brak odpowiedzi");
			while (wsad_buf.hasRemaining()){
				byte r=0;
				wsad_buf.get(strona);
				while(uploadPage(Nr_str, strona)!=GOTOWY && r++<3);
				// Page addresses are byte offsets, stepping by 128, not page numbers.
				Nr_str+=SPM_PAGESIZE;
				// r exceeds 3 only after four failed calls; success on the fourth leaves r at 3.
				if(r>3) throw new Exception("Wysyłanie nie powiodło się");
				if(cl!=null) cl.stateChanged(new ChangeEvent((float)wsad_buf.position() / (float)wsad_buf.limit()));
			}
			}finally{
			// RAMKA_START with address 0xFFFFFFFF is sent even after a failure.
			nagl[0]=(byte)RAMKA_START;
			nagl[1]=(byte)0xFF;
			nagl[2]=(byte)0xFF;
			nagl[3]=(byte)0xFF;
			nagl[4]=(byte)0xFF;
			BL04.this.M.lacze.wyslij(nagl);
			}
		}
		/**
		 * Zapisywanie strony wsadu
		 * @param page nr strony
		 * @param strona Tablica wysylanych danych
		 * @return kod powrotu
		 * @throws Exception
		 */
		private int uploadPage(long page, byte[] strona) throws Exception{
			try{
				// Frame order: marker, big-endian 4-byte address, 128 data bytes, one checksum
				// byte, then a one-byte reply.
				byte[] nagl = new byte[5];
				nagl[0] = (byte)RAMKA_START;
				nagl[1] = (byte)((page&0xff000000L)>>24);
				nagl[2] = (byte)((page&0xff0000L)>>16);
				nagl[3] = (byte)((page&0xff00L)>>8);
				nagl[4] = (byte)((page&0xffL));
				BL04.this.M.lacze.wyslij(nagl);				
				BL04.this.M.lacze.wyslij(strona);				
				byte[] b1 = new byte[1];
				b1[0] = sumaStrony(strona);
				BL04.this.M.lacze.wyslij(b1);
				b1 = BL04.this.M.lacze.odbierz(bl.Todp);
				return b1[0]&0xff;
			}catch(Exception E){
				System.out.println("BLad:"+E.toString());
			}
			// Any exception yields 2, which is not GOTOWY, so it counts as a failed attempt.
			return 2;
		}
		/**
		 * Wczytywanie firmware ze źródła
		 * @param fis źródło danych w formacie Intel Hex
		 * @return Dane w postaci <code>ByteBuffer</code>
		 * @throws Exception
		 */
		private ByteBuffer getFirmwareBuffer(Reader fis)throws Exception {
			// Reads Intel Hex data records into a 16384-byte image. Any record type other than 0
			// ends the loop after its checksum; data past the buffer throws
			// BufferOverflowException.
			final ByteBuffer bos = ByteBuffer.allocateDirect(SIZE);

			int b;
			int typ = 0x0;
			while (typ == 0x0){
				int in, dl, address, suma, s = 0, i;
				b = 0;
				// Skips up to five characters, such as line ends, before ':'.
				while ((in = fis.read()) != 0x3A && b++ < 5) {} // : 

				if (in != 0x3A)
					throw new Exception("Nieprawidłowy format pliku ");
				b = dl = toDEC(fis);// dlugosc slowa
				s += b;

				b = address = toDEC(fis);// adres = starszy bajt = wartosc b
				s += b;
				b = toDEC(fis);// adres = mlodszy bajt = wartosc b
				s += b;
				address <<= 8;
				address += b;

				b = typ = toDEC(fis);// Pole
				s += b;
				// Addresses must not go backwards; gaps are filled with 0xFF.
				if(typ==0x0){
					if(address >= bl_address){ break; // dalej obszar bootloadera, nie wysylamy
					}else if(address  < bos.position()){
						throw new ParseException(
						"Nieprawidłowy adres", 0);
					}
					while(bos.position() != address)bos.put((byte) 0xff);
					for (i = 0; i < dl; i++) { // dane
						b = toDEC(fis);
						s += b;
						bos.put( (byte)b );
					}
				}
				suma = toDEC(fis);
				// Two's complement of the byte sum: sum 0x1234 gives 0x34, then 0xCB, then 0xCC,
				// which must equal the record's last byte.
				s = ((((s&0xFF)^0xFF)+1)&0xFF);
				if (s!= suma)
					throw new ParseException(
							"Nieprawidłowa suma kontrolna", 0);
			}
			int i=0;
			// Pads to a whole page: position 1000 leaves 104 bytes in the last page, so 24 bytes
			// of 0xFF bring it to 1024.
			int dl = SPM_PAGESIZE - (bos.position() % SPM_PAGESIZE);
			if(dl!=SPM_PAGESIZE){
			while(i++<dl)bos.put((byte)0xFF);
			}
			bos.limit( bos.position() );
			return bos;
		}
		/**
		 * Funkcja liczy sumę strony
		 * @param buf Strona 
		 * @return suma
		 */
		private byte sumaStrony(byte[] buf){
			// Sum of the bytes plus 1, modulo 256: 128 bytes of 0xFF give 0x81.
			int L = buf.length;
			int sk=1;
			for(int i=0;i<L;i++){
				sk+=buf[i] & 0xFF;
				sk&=0xFF;
			}
			return (byte) sk;
		}
		/** 
		 * Konwersja dwoch znakow szesnastkowych na liczbę dziesiątkową
		 * @param is źródło znaków
		 * @return
		 * @throws IOException
		 */
		private int toDEC(Reader is)throws IOException {
			// Two hex characters, either case: "3A" gives 58.
			int i,d,dec=0;
			int hex[]=new int[2];
			hex[0] = is.read(); hex[1] = is.read();
			for(i=0; i<2; i++){
				dec <<= 4;
				if(hex[i] >= 'a') d = hex[i] - 'a' + 0xa;
				else if(hex[i] >= 'A') d = hex[i] - 'A' + 0xa;
				else d = hex[i] - '0';
				dec += d;
			}
			return (dec);
		}
	}
}
