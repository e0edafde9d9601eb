package pl.garnetra.lacze;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.agent.LinkException;

/** Łącze COM. Udostępnia strumienie WE i WY z portu. Może być otwierane na okres
jednego zapytania (metoda open / close) lub non stop (metody resume / pause). Oraz
podobnie otwierane na okres transakcji.*/
public class LaczeCOM_S extends LaczeWeWy {
	/** Port COM */
	protected SerialPort Port;
	/** Nazwa portu */
	protected String portn;
	/** Ilość bitów */
	protected int bity;
	/** Bity stopu */
	protected int sbit;
	/** Parzystość */
	protected int parity;
	/** Flow kontrol */
	protected int flow;
	/** Szybkość */
	protected int bps = 19200;
	/** Input buffer size */
	protected int inbuff = 32;
	/** Output buffer size */
	protected int outbuff = 32;
	/** Internal com input buffer size */
	protected int cominbuff = 32;
	/** Receive threshold */
	protected int recthreshold = 0;
	/** Receive timeout */
	protected int receivetimeout = 0;

	/** Configurowanie. Wazne parametry (prefixem com. - tylko dla obsugi com): 
	 * port = COM1, ..
	 * sbit = znacznik [1|1.5|2]
	 * bity = znacznik [5|6|7|8]
	 * bps = Szybkosc w bitah na sekunde
	 * flow = znacznik [0=Brak flow kontroli;1=Flow XON/XOFF WY;2=Flow XON/XOFF WE;3=Flow RTS/CTS WY;4=Flow RTS/CTS WE]
	 * pause = Lacze jest caly czas otwarte. Inaczej przy odpytaniu obiektu lacze jest otwierane a po odpytaniu zamykane
	 * inbuff = Buffor danych we
	 * outbuff = Buffor danych wy
	 * com.inbuff = Buffor danych we portu com
	 */
	@Override
	public void setConfig(Atrybuty conf) throws Exception {
		// Only the conf field is set here, and the base class setConfig is not called.
		this.conf = conf;
		try {Class.forName("javax.comm.SerialPort");} 
		catch (ClassNotFoundException E) { throw new ExecutionException("Brak CommAPI !!!"); }
		// parametry
		portn = conf.wartosc("port","COM1").toString();
		// If no name was set, the whole port list becomes the name. It is also the owner name
		// passed to the port open.
		if(name == null) name = portn;
		bps = ConfigUtil.getIntConfParam(conf,"bps",19200);
		inbuff = ConfigUtil.getIntConfParam(conf,"inbuff",32);
		outbuff = ConfigUtil.getIntConfParam(conf,"outbuff",32);
		cominbuff = ConfigUtil.getIntConfParam(conf,"com.inbuff",32);
		recthreshold = ConfigUtil.getIntConfParam(conf,"com.recthreshold",0);
		receivetimeout = ConfigUtil.getIntConfParam(conf,"com.receivetimeout",0);
		pause = ConfigUtil.getBoolConfParam(conf,"pause",true);
		try {
			// 1.5 parses to an exact float, so the equality tests hold. An unparsable or other
			// value falls back to one stop bit.
			float f = Float.parseFloat(conf.wartosc("sbit","1").toString());
			if(f == 1) sbit = SerialPort.STOPBITS_1;
			else if(f == 1.5) sbit = SerialPort.STOPBITS_1_5;
			else if(f == 2) sbit = SerialPort.STOPBITS_2;
			else sbit = SerialPort.STOPBITS_1;
		} catch(Exception E) { sbit = SerialPort.STOPBITS_1; }
		try {
			// The parsed count is replaced by the SerialPort constant. Values outside 5 to 8, or
			// text that fails to parse, give 8 data bits.
			bity = Integer.parseInt(conf.wartosc("bity","8").toString());
			if(bity == 5) bity = SerialPort.DATABITS_5;
			else if(bity == 6) bity = SerialPort.DATABITS_6;
			else if(bity == 7) bity = SerialPort.DATABITS_7;
			else if(bity == 8) bity = SerialPort.DATABITS_8;
			else bity = SerialPort.DATABITS_8;
		} catch(Exception E) { bity = SerialPort.DATABITS_8; }
		try { // 0 brak 1 even 2 odd 3 mark 4 space
			// The codes 0 to 4 follow the order of the "parity" choices in getForm.
			parity = Integer.parseInt(conf.wartosc("parity","0").toString());
			if(parity == 0) parity = SerialPort.PARITY_NONE;
			else if(parity == 1) parity = SerialPort.PARITY_EVEN;
			else if(parity == 2) parity = SerialPort.PARITY_ODD;
			else if(parity == 3) parity = SerialPort.PARITY_MARK;
			else if(parity == 4) parity = SerialPort.PARITY_SPACE;
			else parity = SerialPort.PARITY_NONE;
		} catch(Exception E) {parity = SerialPort.PARITY_NONE; }
		try { // 0 brak 1 sw wy 2 sw we 3 sp wy 4 sp we
			// The codes 0 to 4 follow the order of the "flow" choices in getForm. An unknown code
			// gives no flow control.
			flow = Integer.parseInt(conf.wartosc("flow","0").toString());
			if(flow == 0) flow = SerialPort.FLOWCONTROL_NONE;
			else if(flow == 1) flow = SerialPort.FLOWCONTROL_XONXOFF_OUT;
			else if(flow == 2) flow = SerialPort.FLOWCONTROL_XONXOFF_IN;
			else if(flow == 3) flow = SerialPort.FLOWCONTROL_RTSCTS_OUT;
			else if(flow == 4) flow = SerialPort.FLOWCONTROL_RTSCTS_IN;
			else flow = SerialPort.FLOWCONTROL_NONE;
		} catch(Exception E) {flow = SerialPort.FLOWCONTROL_NONE; }
	}

	/** Otwieranie portu
	 * @throws Any Jesli niema portu lub błąd.
	 */
	@Override
	public void open() throws Exception {
		// otwieranie portu
		Exception e = null;
		// Each comma-separated entry is looked up with surrounding spaces removed. The first
		// port that opens is used.
		String [] portTab = portn.split("\\,");
		for (int i=0; i<portTab.length;i++)
		{
			String port = portTab[i].trim();
			try {
				CommPortIdentifier com = CommPortIdentifier.getPortIdentifier(port);
				// Waits up to 5000 ms for ownership. Only NoSuchPortException continues the loop;
				// any other exception leaves open() at once.
				Port = (SerialPort) com.open(name,5000);
			} catch (NoSuchPortException nop) {Port = null; e = nop;}
			if (Port != null) break;
		}
		if(Port == null) throw new LinkException("Brak portu "+portn,e,this);
		// parametry
		try {
		Port.setInputBufferSize(cominbuff);
		// A threshold of 0 or 1 disables it. A value of 4 makes a read wait for 4 bytes.
		if(this.recthreshold > 1) Port.enableReceiveThreshold(this.recthreshold);
		else Port.disableReceiveThreshold();
		// The timeout is in ms, and 0 or less disables it.
		if(this.receivetimeout > 0) Port.enableReceiveTimeout(this.receivetimeout);
		else Port.disableReceiveTimeout();
		Port.setSerialPortParams(bps,bity,sbit,parity);
		Port.setFlowControlMode(flow);
		// Strumienie
		we = new java.io.BufferedInputStream(Port.getInputStream(),inbuff);
		wy =  new java.io.BufferedOutputStream(Port.getOutputStream(),outbuff);
		} catch (Exception ex) {
			Port.close();
			Port = null;
			throw ex;
		}
		super.setWeWy(we,wy);	
		// uruchamianie watchdoga
		super.open();
	}

	/** Przy otwieranym razem z transakcja jezeli linii nie zamykamy pomiedzy komunikatami tz
	 * pause=false tez spradza czy istieje a watkim jesli go niema bedzie rzucal wyjatkiem.
	 */
	@Override
	public void resume() throws Exception {
		// Opens nothing; it only checks that the mon thread is alive, and reports a broken link
		// otherwise.
		if((mon!=null) && mon.isAlive()) return;
		else throw new LinkException("Łącze rozłączone",null,this);
	}

	/**Nie ma fizycznego zamykania.*/
	@Override
	public void pause() { }


	/**Zamykanie */
	@Override
	public void close() { 
		// The base class shuts down its part first, and the port itself is closed afterwards.
		super.close();
		// Errors are ignored so close() never throws. Port is always cleared, so open() can run
		// again.
		try {if(Port != null) Port.close();} catch (Exception e) {}
		Port = null;		
	}
	/** Info, parametry, ... */
	public static Atrybuty getForm() {
		Atrybuty prop = LaczeWeWy.getForm();
		ConfigUtil form;
		// The base form may be null, and then the form starts empty.
		if(prop == null) form = new ConfigUtil();
		else form = new ConfigUtil(prop);
		
		form.addParametr("port");
		form.addParametrInfo("port","Nazwa portu szeregowego. Np. COM1, COM2, ...");
		form.addParametrLabel("port","Nazwa portu");
		form.addParametrInfo("port","Podaj nazwy oddzielone przecinkami zeby sprawdzić kolejne porty gdy pierwszy nie istnieje.");
		// The form allows 0 to 10, but setConfig maps anything but 5 to 8 to 8 data bits.
		form.addIntParametr("bity",0,10,8);
		form.addParametrInfo("bity","Ilość bitów danych.");
		form.addParametrLabel("bity","Bity danych");
		form.addArrayParametr("parity",new String [] {"Brak","Parzyste","Nieparzyste","Znacznik","Spacja"});
		form.addParametrLabel("parity","Parzystość");
		form.addFloatParametr("sbit", 1,2,1);
		form.addParametrInfo("sbit","Bity stopu");
		form.addParametrLabel("sbit","Bity stopu");
		form.addIntParametr("bps",0,2500000,19200);
		form.addParametrInfo("bps","Szybkosc w bitah na sekunde");
		form.addParametrLabel("bps","Szybkość");
		form.addSeparator(null);
		form.addArrayParametr("flow",new String [] {"Brak","Xon / Xoff WY","Xon / Xoff WE","Sprzętowe WY","Sprzętowe WE"});
		form.addParametrLabel("flow","Sterowanie przepływem");
		form.addBoolParametr("pause",true);
		form.addParametrLabel("pause","Nie zamykaj");
		form.addParametrInfo("pause","Lacze jest caly czas otwarte. Inaczej przy odpytaniu obiektu lacze jest otwierane a po odpytaniu zamykane");
		form.addIntParametr("com.inbuff",1,1024,32);
		form.addParametrLabel("com.inbuff","Bufor we. portu");
		form.addIntParametr("com.recthreshold",0,1024,0);
		form.addParametrLabel("com.recthreshold","Czekaj na...");
		form.addParametrInfo("com.recthreshold","Jesli >1 czeka aż tyle bajtow jest dostepnych. Zobacz ReceiveBehavior.html");
		form.addIntParametr("com.receivetimeout",0,1024,0);
		form.addParametrLabel("com.receivetimeout","Opóźnienie we.[ms]");
		form.addParametrInfo("com.receivetimeout","Jesli >0 czs jaki czeka na dane. !!! UWAGA !!! Jesli ustawisz to po tym czasie lacze sie zamyka jesli niema danych !!!. Zobacz ReceiveBehavior.html");
		return form.getForm();
	}
}
