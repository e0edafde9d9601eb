/*
 * Builds and parses a variable-length schedule frame: 0xA7, a byte with the dd length in the high
 * nibble and the type in the low one, packed days, g0, g1, jdr, min, the dd bytes, then a
 * checksum. The ustaw overloads fill the fields, wpiszDo writes them while computing sk, and
 * pobierz reads a frame into a new object.
 */
package pl.garnetra.profibus.pbs;

public class Harmonogram2 {
    
    private int typ, dt0, dt1, g0, g1, jdr, min, sk;
    private byte[] dd;
    private String nazwa;
    private String opis;

    public void ustaw(int typ, int dzienT0, int dzienT1, int godzOd, int godzDo, int okres) {
        this.typ=typ;
        dt0=dzienT0;
        dt1=dzienT1;
        g0=godzOd;
        g1=godzDo;
        jdr=0;
        min=okres;
        dd=null;
    }
    
    /**
     * Single-moment form: g1 repeats g0 and jdr becomes 255, while the period form sets jdr to 0;
     * both clear dd.
     */
    public void ustaw(int typ, int dzienT0, int dzienT1,int godz, int min) {
        this.typ=typ;
        dt0=dzienT0;
        dt1=dzienT1;
        g0=godz;
        g1=getG0();
        jdr=255;
        this.min=min;
        dd=null;
    }    
    
    public void ustaw(byte[] dd) {
        this.dd=dd;
    }
    
    public void ustawNazwe(String nowaNazwa, String nowyOpis) {
        nazwa=nowaNazwa;
        opis=nowyOpis;
    } 
    
    public void wpiszDo(java.io.OutputStream os) throws java.io.IOException {
        os.write(0xA7);
        sk=0xA7;
        int i=0;
        if(getDd()!=null) {
            i=getDd().length;
            // The dd length goes into the high nibble; two dd bytes with type 2 give 0x22.
            i<<=4;
        }
        i+=getTyp();
        os.write(i);
        sk+=i;
        i=getDt0();
        i<<=4;
        i+=getDt1();
        os.write(i);
        sk+=i;
        os.write(getG0());
        sk+=getG0();
        os.write(getG1());
        sk+=getG1();
        os.write(getJdr());
        sk+=getJdr();
        os.write(getMin());
        sk+=getMin();
        if(getDd()!=null) {
            os.write(getDd());
            for(byte b : getDd()) {
                sk+=(b & 0xFF);
            }
        }
        // sk sums every written byte as an unsigned value, sync included; write keeps only the low
        // 8 bits, so the checksum sent is that sum mod 256.
        os.write(getSk());
    }
    
    public static Harmonogram2 pobierz(java.io.InputStream is) throws java.io.IOException {
        // Throws BufferUnderflowException before consuming anything when no byte is available.
        if(is.available()<1) {
            throw new java.nio.BufferUnderflowException();
        }
        // The rewinds below need a stream that supports mark; 24 bytes cover the seven fixed bytes
        // after sync, the sync itself and up to 15 dd bytes.
        is.mark(24); // zaznacz na wypadek, gdyby nie było z czym wrócić
        int b=is.read();
        if(b!=0xA7) {
            // The non-sync byte has already been consumed and is not pushed back.
            return null; // nie ma harmonogramu
        }
        // więc jest...
        if(is.available()<7) {
            // Rewinds so the sync byte can be read again once at least seven more bytes
            // (type/length, days, g0, g1, jdr, min, checksum) are available.
            is.reset();
            throw new java.nio.BufferUnderflowException();
        }
        b=is.read();
        int typ=(b&0xF);
        b>>=4;
        int Ldd=(b&0xF);
        // After the type byte, six fixed bytes plus dd must remain; 0x32 means type 2 with three
        // dd bytes, so 9 are needed.
        if(is.available()<(6+Ldd)) {
            is.reset();
            throw new java.nio.BufferUnderflowException();
        }
        Harmonogram2 h=new Harmonogram2();
        h.typ=typ;
        h.dd=new byte[Ldd];
        b=is.read();
        h.dt1=(b&0xF);
        b>>=4;
        h.dt0=(b&0xF);
        h.g0=is.read();
        h.g1=is.read();
        h.jdr=is.read();
        h.min=is.read();
        // With no dd bytes the read returns 0 and passes; a short read throws without rewinding.
        if(is.read(h.getDd())!=h.getDd().length) {
            throw new java.io.IOException();
        }
        h.sk=is.read();
        return h;
    }
    
    /**
     * Writes five bytes into a pipe, marks the buffered reader, reads three and resets, printing
     * the available count before and after.
     */
    public static void main(String[] args) throws java.io.IOException {
        java.nio.channels.Pipe p=java.nio.channels.Pipe.open();
        java.nio.channels.Pipe.SourceChannel src=p.source();
        src.configureBlocking(true);
        java.io.DataOutputStream das=new java.io.DataOutputStream(java.nio.channels.Channels.newOutputStream(p.sink()));
        java.io.DataInputStream dis=new java.io.DataInputStream(new java.io.BufferedInputStream(java.nio.channels.Channels.newInputStream(src)));
        System.out.println("Wpisuje 1,2,3,4,5");
        das.write(1);das.write(2);das.write(3);das.write(4);das.write(5);
	dis.mark(24);
        System.out.println("Dostępne:"+dis.available());
        System.out.print("Czytam :");
        System.out.print(dis.read());
        System.out.print(dis.read());
        System.out.print(dis.read());
	dis.reset();
        System.out.println();
        System.out.println("Dostępne:"+dis.available());        
    }

    public int getTyp() {
        return typ;
    }

    public int getDt0() {
        return dt0;
    }

    public int getDt1() {
        return dt1;
    }

    public int getG0() {
        return g0;
    }

    public int getG1() {
        return g1;
    }

    public int getJdr() {
        return jdr;
    }

    public int getMin() {
        return min;
    }

    public byte[] getDd() {
        return dd;
    }

    public int getSk() {
        return sk;
    }

    public String getNazwa() {
        return nazwa;
    }

    public String getOpis() {
        return opis;
    }
}
