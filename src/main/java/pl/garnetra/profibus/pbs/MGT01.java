/*
 * Drives one Profibus station through the inherited M, address and Todp. Each method sets M's
 * extension and destination, sends one Upload or Download through M.SRD and decodes the reply
 * bytes from offset 4 onward. Clock and alarm fields travel as BCD, and temperatures travel as
 * fixed-point quarter degrees. ustHarmonogram sends the Harmonogram2 entries in blocks and keeps a
 * copy of them in harm.
 */
package pl.garnetra.profibus.pbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.ProfibusDP;
import pl.garnetra.profibus.ProfibusStation;

/**
 * <p> Stacja MGT01 na magistrali Profibus: zegar, alarm, temperatura, termostat i harmonogram.</p>
 */
public class MGT01 extends ProfibusStation {

    public List<Harmonogram2> harm = new ArrayList<Harmonogram2>();

    public MGT01() {
        super((byte) 1, (byte) 2);
    }

    public MGT01(ProfibusStation ps) {
        super(ps);
    }

    public Date alarm() throws Exception {
        Calendar c = Calendar.getInstance();

        M.setEXT((byte) 0x03);
        M.setDa(address);
        byte[] tab;
        tab = M.SRD(ProfibusDP.Upload((byte) 0xFE, (char) 0x0A, (byte) 5), Todp);
        if (tab.length > 8) {
            int dt;
            // The reply uses one bit per weekday, from 1 for Monday up to 64 for Sunday, and the
            // switch maps it to Calendar numbering where Sunday is 1. A value with no bit or
            // several bits set throws.
            switch (tab[8]) {
                case 1:
                    dt = 2;
                    break;
                case 2:
                    dt = 3;
                    break;
                case 4:
                    dt = 4;
                    break;
                case 8:
                    dt = 5;
                    break;
                case 16:
                    dt = 6;
                    break;
                case 32:
                    dt = 7;
                    break;
                case 64:
                    dt = 1;
                    break;
                default:
                    throw new Exception("Nieprawidłowy dzień tygodnia");
            }
            // Steps forward from today until the weekday matches, and today itself counts as a
            // match. For example, mask 4 (Wednesday) read on a Monday moves the date two days
            // ahead.
            while (c.get(Calendar.DAY_OF_WEEK) != dt) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            // BCD decoding: byte 0x23 prints as hex "23" and then parses as decimal 23.
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Integer.toHexString(tab[6])));
            c.set(Calendar.MINUTE, Integer.parseInt(Integer.toHexString(tab[5])));
            c.set(Calendar.SECOND, Integer.parseInt(Integer.toHexString(tab[4])));
            return c.getTime();
        } else {
            throw new Exception("Nieprawidłowa odpowiedź");
        }
    }

    public Date czas() throws Exception {
        Calendar c = Calendar.getInstance();

        M.setEXT((byte) 0x03);
        M.setDa(address);
        byte[] tab;
        tab = M.SRD(ProfibusDP.Upload((byte) 0xFE, (char) 0x02, (byte) 3), Todp);
        // Only the time of day is set from the reply; the date stays today's.
        if (tab.length > 6) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(Integer.toHexString(tab[6])));
            c.set(Calendar.MINUTE, Integer.parseInt(Integer.toHexString(tab[5])));
            c.set(Calendar.SECOND, Integer.parseInt(Integer.toHexString(tab[4])));
            return c.getTime();
        } else {
            throw new Exception("Nieprawidłowa odpowiedź");
        }
    }

    public void czas(Date czas) throws Exception {
        if (czas == null) {
            czas = Calendar.getInstance().getTime();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(czas);
        int dt;

        byte[] tab = new byte[6];
        // BCD encoding reads each field's decimal digits as hex, so minute 45 becomes byte 0x45.
        // The first byte holds hundredths of a second.
        tab[0] = (byte) Integer.parseInt(String.valueOf(c.get(Calendar.MILLISECOND) / 10), 16);
        tab[1] = (byte) Byte.parseByte(String.valueOf(c.get(Calendar.SECOND)), 16);
        tab[2] = (byte) Byte.parseByte(String.valueOf(c.get(Calendar.MINUTE)), 16);
        tab[3] = (byte) Byte.parseByte(String.valueOf(c.get(Calendar.HOUR_OF_DAY)), 16);
        tab[4] = (byte) Byte.parseByte(String.valueOf(c.get(Calendar.DAY_OF_MONTH)), 16);
        // IEEEremainder rounds to the nearest quotient and can return a negative value. For 2023
        // it gives -1, which shifted inside a byte is 0xC0; its top two bits are 3, which equals
        // 2023 mod 4. Day 15 then becomes 0x15 | 0xC0 = 0xD5.
        byte przest = (byte) Math.IEEEremainder(c.get(Calendar.YEAR), 4);
        przest <<= 6;
        tab[4] |= przest;
        tab[5] = (byte) Byte.parseByte(String.valueOf(c.get(Calendar.MONTH) + 1), 16);
        // The weekday, Monday 0 to Sunday 6, fills the top three bits of the month byte. A Sunday
        // in December gives 0x12 | (6<<5) = 0xD2.
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dt = 0;
                break;
            case Calendar.TUESDAY:
                dt = 1;
                break;
            case Calendar.WEDNESDAY:
                dt = 2;
                break;
            case Calendar.THURSDAY:
                dt = 3;
                break;
            case Calendar.FRIDAY:
                dt = 4;
                break;
            case Calendar.SATURDAY:
                dt = 5;
                break;
            case Calendar.SUNDAY:
                dt = 6;
                break;
            default:
                dt = 0;
        }
        dt <<= 5;
        tab[5] |= dt;
        M.setEXT((byte) 0x03);
        M.setDa(address);

        M.SRD(ProfibusDP.Download((byte) 0xFE, (char) 0x01, tab), Todp);
    }

    public float temp() throws Exception {
        M.setEXT((byte) 0x03);
        M.setDa(address);
        byte[] tab = M.SRD(ProfibusDP.Upload((byte) 0xFB, (char) 0, (byte) 2), Todp);
        if (tab.length > 5) {
            int i;
            i = (0xFF) & tab[4];
            i <<= 8;
            i += (0xFF) & tab[5];
            // The top 10 bits of the big-endian word are a signed count of quarter degrees. For
            // example, 0x19,0x40 is 6464, shifts to 101 and gives 25.25. Likewise 0xFF,0xC0 shifts
            // to 1023, has the sign bit 0x200 set, becomes -1 and gives -0.25.
            i >>= 6;
            if ((i & 0x0200) != 0) {
                i -= 1024;
            }
            float f = (float) i;
            f /= 4;
            return f;
        } else {
            throw new Exception("Nieprawidłowa odpowiedź");
        }
    }

    /**
     * Sends the mode byte, then temp-hist, then temp+hist, and reads the last value back only to
     * print it. A negative hist throws before anything is sent.
     */
    public void termostat(float temp, float hist) throws IOException, Exception {
        if (hist < 0) {
            throw new IllegalArgumentException("hist<0");
        }
        int i;

        //znaczenie bitów
        //0-bistabilne/impulsowe
        //1-aktywne zwieranie wyjścia
        //2-wszyskie grzałki naraz/na przemian
        byte[] w = new byte[1];
        w[0] = 0x00;
        w[0] = 4;
        M.setEXT((byte) 0x03);
        M.setDa(address);
        byte[] odp = M.SRD(ProfibusDP.Download((byte) 0xFB, (char) 0x01, w), Todp);
        //ostatecznie grzałki ma się uruchamiać między temp-hist a temp
        //więc
        float Thyst = temp - hist;     //temperatura histerezy
        // Thresholds are quarter degrees shifted left by 7 and sent high byte first, and the int
        // cast truncates toward zero. With temp 21 and hist 0.5, 20.5 gives 82 and then 0x2900;
        // the later temp+hist of 21.5 gives 0x2B00.
        i = (int) (Thyst * 4);
        i <<= 7;
        byte[] tab = new byte[2];
        tab[1] = (byte) (i & 0xFF);
        i >>= 8;
        tab[0] = (byte) (i & 0xFF);
        odp = M.SRD(ProfibusDP.Download((byte) 0xFB, (char) 0x02, tab), Todp);
        float Toti = temp + hist;    //temperatura odłączenia grzałki
        System.out.println("Toti:" + Toti);
        i = (int) (Toti * 4);
        System.out.println("Toti2:" + i);
        i <<= 7;
        System.out.println("2Wysyłam:" + Integer.toHexString(i));
        tab[1] = (byte) (i & 0xFF);
        i >>= 8;
        tab[0] = (byte) (i & 0xFF);
        odp = M.SRD(ProfibusDP.Download((byte) 0xFB, (char) 0x03, tab), Todp);
        odp = M.SRD(ProfibusDP.Upload((byte) 0xFB, (char) 0x03, (byte) 2), Todp);
        i = (0xFF) & odp[4];
        i <<= 8;
        i += (0xFF) & odp[5];
        System.out.println("Odbieram:" + Integer.toHexString(i));
    }

    /**
     * Whenever the buffer holds 64 or more bytes, it goes out at offset i, which starts at 16 and
     * grows by each block's size, so a block can exceed 64 bytes. Eight zero bytes end the final
     * block, so an empty list sends only those bytes at offset 16.
     */
    public void ustHarmonogram(List<Harmonogram2> lista) throws IOException, Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
        int h;
        int i = 16;
        Harmonogram2 hrm;

        for (h = 0; h < lista.size(); h++) {
            hrm = lista.get(h);
            hrm.wpiszDo(baos);
            if (baos.size() >= 64) {

                Download((byte) 0xFE, (char) i, baos.toByteArray(), Todp);
                i += baos.size();
                baos.reset();
            }
        }
        for (int i2 = 0; i2 < 8; i2++) {
            baos.write(0);
        }

        Download((byte) 0xFE, (char) i, baos.toByteArray(), Todp);
        // harm changes only after every download has returned; an exception keeps the old list.
        harm.clear();
        harm.addAll(lista);
    }

    public static void main(String[] args) {
    }

}
