package pl.garnetra.profibus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Klasa do tworzenia ramek Profibus DP. 
 * Wszystkie metody są statyczne. Metoda statyczna 
 * tworzy ramkę wg podanych parametrów. 
 */
public class ProfibusDP
{  
    /**
     * The getters below return these arrays themselves, so a caller that changes one alters every
     * later request built from it.
     */
    private static final byte[] rd_imp = {0x38,0x3e};
    private static final byte[] rd_outp = {0x39,0x3e};
    private static final byte[] slave_diag = {0x3c,0x3e};
    private static final byte[] get_cfg = {0x3b,0x3e};
    private static final byte[] end_seq = {0x36,0x36,0x45};
    private static final byte[] prm_data_1 = {(byte)0x80,0x00,0x00,0x05,(byte)0x80,(byte)0xd1,0x00};

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o ramkę diagnostyczną.
     * @param Identifier   identyfikator
     * @return             tablicę bajtów
     */
    public static byte[] Get_Master_Diag(byte Identifier)
    {
        byte[] res;
        res = new byte[4];
        res[0] =  0x36;
        res[1] =  0x36;
        res[2] =  0x41;
        res[3] =  Identifier;
        return res;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o uruchomienie sekwencji.
     * @param Area_code   kod Area_code
     * @param Timeout     timeout
     * @return            tablicę bajtów
     */
    public static byte[] Start_Seq(byte Area_code, char Timeout)
    {
        byte[] res;
        byte hi,lo;
        // Timeout is split big-endian: 0x1234 gives 0x12 at index 4 and 0x34 at index 5.
        hi= (byte)((Timeout & 0xFF00)>>>8);
        hi=(byte)(hi & 0xff);
        lo=(byte)(Timeout & 0x00FF);
        res   = new byte[6];
        res[0]= 0x36;
        res[1]= 0x36;
        res[2]= 0x42;
        res[3]= Area_code;
        res[4]= hi;
        res[5]= lo;
        return res;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o załadowanie danych do sterownika.
     * @param Area_Code    kod range'a
     * @param Add_Offset   offset adresu 
     * @param Data         dane 
     * @return             tablicę bajtów
     * @throws IOException 
     */
    public static byte[] Download(byte Area_Code, char Add_Offset, byte[] Data) throws IOException
    {
        byte hi, lo;
        hi= (byte)((Add_Offset & 0xFF00)>>>8);
        hi=(byte)(hi & 0xff);
        lo=(byte)(Add_Offset & 0x00FF);
        // Layout is three header bytes, area code, offset high then low, then the data; 5 data
        // bytes give an 11-byte request.
        ByteBuffer buf = ByteBuffer.allocate(Data.length+6);
                buf.put((byte)0x36);
                buf.put((byte)0x36);
                buf.put((byte)0x43);
                buf.put(Area_Code);
                buf.put(hi);
                buf.put(lo);
                buf.put(Data);
        return buf.array();
    }
    
    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o załadowanie danych do sterownika.
     * @param Area_Code    kod range'a
     * @param Add_Offset   offset adresu 
     * @param Data         dane 
     * @return             tablicę bajtów
     * @throws IOException 
     */
    public static byte[] Download(byte Area_Code, char Add_Offset, ByteBuffer Data) throws IOException
    {
        // Takes only the remaining bytes of Data and advances its position to the limit, so the
        // caller's buffer ends up consumed.
        ByteBuffer buf = ByteBuffer.allocate(Data.remaining()+6);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put((byte)0x36);
        buf.put((byte)0x36);
        buf.put((byte)0x43);
        buf.put(Area_Code);
        // putChar is big-endian here and puts the high byte first, the same layout as the byte[]
        // overload.
        buf.putChar(Add_Offset);
        buf.put(Data);
        return buf.array();
    }
    

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o pobranie danych ze sterownika.
     * @param Area_Code    kod range'a
     * @param Add_Offset   offset adresu 
     * @param Data_Len     długość danych 
     * @return             tablicę bajtów
     */
    public static byte[] Upload(byte Area_Code, char Add_Offset, byte Data_Len)
    {
        // Always seven bytes: header, area, two-byte offset and the requested length.
        ByteBuffer buf = ByteBuffer.allocate(7);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.put((byte)0x36);
        buf.put((byte)0x36);
        buf.put((byte)0x44);
        buf.put(Area_Code);
        buf.putChar(Add_Offset);
        buf.put(Data_Len);
        return buf.array();
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o zakończenie sekwencji.
     * @return    tablicę bajtów
     */
    public static byte[] End_Seq()
    {
        return end_seq;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o aktywowanie parametrów.
     * @param Area_Code   kod range'a
     * @return            tablicę bajtów
     */
    public static byte[] Act_Para_Brct(byte Area_Code)
    {
        byte[] res;
        res = new byte[4];
        res[0]= 0x36;
        res[1]= 0x36;
        res[2]= 0x46;
        res[3]= Area_Code;
        return res;

    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o aktywowanie parametrów.
     * @param Area_Code   kod range'a
     * @param Activate    czy aktywować
     * @return            tablicę bajtów
     */
    public static byte[] Act_Param(byte Area_Code, byte Activate)
    {
        byte[] res;
        res = new byte[5];
        res[0]= 0x36;
        res[1]= 0x36;
        res[2]= 0x47;
        res[3]= Area_Code;
        res[4]= Activate;
        return res;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o ustawienie parametrów.
     * @param Prm_Data - blok parametrów.
     * @return         tablicę bajtów
     * @throws java.lang.Exception
     */
    public static byte[] Set_Prm(byte[] Prm_Data) throws Exception
    {
        // write(byte[]) declares IOException, hence the throws clause. The result is the two-byte
        // prefix followed by the whole block.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        buff.write(new byte[]{0x3d, 0x3e});
        buff.write(Prm_Data);
        return buff.toByteArray();
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o ramkę diagnostyki.
     * @return tablicę bajtów
     */
    public static byte[] Slave_Diag()
    {
        return slave_diag;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o stan wyjść.
     * @return tablicę bajtów
     */
    public static byte[] RD_Outp()
    {
        return rd_outp;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o stan wejść.
     * @return tablicę bajtów
     */
    public static byte[] RD_Inp()  
    {
        return rd_imp;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o stan danego wejścia.
     * @param x	 numer wejścia.
     * @return   tablicę bajtów
     * @throws java.io.IOException
     */
    public static byte[] RD_Inp(byte x) throws IOException
    {

        // An x of 0 returns the shared two-byte request; any other x is appended as a third byte
        // in a new array.
        if (x == 0) return rd_imp;
        else
        {
            byte t[] = new byte[3];
            t[0] = rd_imp[0];
            t[1] = rd_imp[1];
            t[2] = x;
            return t;
        }
    }
    
    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o weryfikację konfiguracji.
     * @param  Cfg_Data  - blok konfiguracji.
     * @return           tablicę bajtów
     * @throws Exception 
     */
    public static synchronized byte[] Chk_Cfg(byte[] Cfg_Data) throws Exception
    {
        // Same layout as Set_Prm, with a different two-byte prefix.
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        buff.write(new byte[]{0x3e, 0x3e});
        buff.write(Cfg_Data);
        return buff.toByteArray();
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą zapytanie o pobranie aktualnej konfiguracji.
     * @return tablicę bajtów
     * @throws java.lang.Exception
     */
    public static byte[] Get_Cfg() throws Exception
    {
        return ProfibusDP.get_cfg;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą wysłanie komendy globalnej.
     * @param Control_Command   kod komendy 
     * @param Group_Select      wybór grupy 
     * @return                  tablicę bajtów
     */
    public static byte[] Global_Control(byte Control_Command, byte Group_Select)
    {
        byte[] res;
        res = new byte[4];
        // Unlike the other requests, this one begins 0x3e, 0x3a.
        res[0] = 0x3e;
        res[1] = 0x3a;
        res[2] = Control_Command;
        res[3] = Group_Select;
        return res;
    }

    /**
     * Metoda zwraca tablicę bajtów opisującą ustawienie numeru urządzenia.
     * @param New_Slave_Add - nowy numer.
     * @param Ident_Number - identyfikator
     * @return             tablicę bajtów
     */
    public static byte[] Set_Slave_Add(byte New_Slave_Add, char Ident_Number, byte No_Add_Chg)
    {
        byte[] res;
        res = new byte[6];
        // Ident_Number goes big-endian into bytes 3 and 4, with New_Slave_Add before it and
        // No_Add_Chg after it.
        byte hi = (byte)((Ident_Number&0xFF00)>>>8);
        hi = (byte)(hi & 0xff);
        byte lo = (byte)(Ident_Number & 0x00FF);
        res = new byte[6];
        res[0] = 0x37;
        res[1] = 0x3e;
        res[2] = New_Slave_Add;
        res[3] = hi;
        res[4] = lo;
        res[5] = No_Add_Chg;
        return res;
    }

    /**
     * Metoda zwraca tablicę bajtów z domyślnym blokiem parametrów.
     * @return domyślnym blokiem parametrów
     */
    public static byte[] Prm_Data_1()
    {
        // Returns the shared array itself, so changes made by a caller persist.
        return prm_data_1;
    }

    /**
     * Metoda zwraca tablicę bajtów z domyślnym blokiem konfiguracji.
     * @return domyślnym blokiem konfiguracji
     */
    public static byte[] Cfg_Data_1()
    {
        // Built fresh on each call, so callers may change it. Config reads it as three header
        // bytes and one identifier.
        return new byte[] {0,0,0,0x20};
    }

}
