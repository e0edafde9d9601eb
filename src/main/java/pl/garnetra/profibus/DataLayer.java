/*
 * Drives request and reply exchanges with bus stations over a serial link. Each send method fills
 * addresses, a function code and data into a frame, and wyslij alternates bit 0x20 of that code
 * before the bytes go to the link. odbierzRamke feeds received bytes one at a time to we, which
 * assembles frames and queues those meant for this master in ramkiWe. Status and FDLStatus probe
 * stations, SRD expects data back, SDA a single 0xE5 byte, and SDN nothing. Buffers, the last
 * frame and the toggle state are shared fields, and only SRD is synchronized.
 */
package pl.garnetra.profibus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import pl.garnetra.SZOBLogger;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.lacze.LaczeSzeregowe;

public class DataLayer {
    private static final String URZĄDZENIE_NIE_ODPOWIADA = "Urządzenie nie odpowiada";
    public LaczeSzeregowe lacze;
    /**
     * Milliseconds from the end of sending to the end of receiving in the last SRD call; it is set
     * to zero at the start of each call and again when no reply arrives.
     */
    public long Todp;

    /**
     * Destination address used by SRD, SDA and SDN; change it through setDa so the toggle sequence
     * restarts.
     */
    private byte da = 3;
    /**
     * Low 7 bits of the source address of the last reply, updated by odbierzRamke and by SRD.
     */
    private byte sa;
    /**
     * This master's own address: the source of outgoing frames and, with filtrDA on, the
     * destination a received frame must carry to be queued.
     */
    private byte adres = 1;
    /**
     * Attempts per station in both FDLStatus methods; with zero or less, Status is never called
     * and every station reads as -1.
     */
    private byte retry = 5;
    /**
     * When false, the only frames queued are single 0xE5 bytes, and SRD then falls back to
     * whatever frame we last left in rWe.
     */
    private boolean filtrDA = true;
    private byte maksadd = 5;

    private Ramka ramkaFDL = new Ramka();      // Używana do wysyłania żądań o status
    private Ramka rWe = null;                // Ramka odebrana


    /**
     * Expected total length of the frame being assembled, set from its first byte or, for 0x68,
     * its second.
     */
    private int bytes = 0;
    /**
     * Last value written to bit 0x20 of the function code, 32 or 0, which wyslij uses to alternate
     * it.
     */
    private byte FCB;
    /**
     * Selects which addresses get 0x80 added: 0 none, 1 source, 2 destination, 3 both; any other
     * value behaves like 0. SRD with dsap and ssap sets it to 3, and it stays so.
     */
    private byte EXT = 0;
    /**
     * Set by setDa when the destination changes, so the next frame wyslij handles restarts the
     * 0x20 sequence.
     */
    private boolean FR = false;

    /**
     * Reused for every request of up to 8 data bytes in SRD and SDA and for all SDN frames, so
     * each call overwrites its contents.
     */
    private SD3 rWy = new SD3();


    /**
     * Complete frames accepted by we and not yet consumed; Status and SRD take the first one.
     */
    private final ArrayList ramkiWe = new ArrayList();

    private final ByteArrayOutputStream byteBufferWe = new ByteArrayOutputStream();


    public DataLayer(LaczeSzeregowe lacze) {
        this.lacze = lacze;
    }

    /**
     * Probes addresses 1 to maksadd in turn and returns a station, with its Status code and
     * address, for each one that answered within retry attempts. The i > 0 test ends the loop when
     * i wraps from 127 to -128 if maksadd is 127. Any exception is printed and rethrown with its
     * message appended to a fixed text.
     */
    public Vector<pl.garnetra.profibus.ProfibusStation> FDLStatus(int timeout) throws Exception {

        if (this.lacze == null) throw new Exception("Obiekt niema skonfigurowanego łącza.");

        byte s = -1;
        try {
            Vector<ProfibusStation> temp = new Vector<>();
            for (byte i = 1; i > 0 && i <= maksadd; i++) {
                int r = retry;
                s = -1;
                while (s == -1 && r-- > 0) s = Status(i, timeout);
                if (s != -1) {
                    pl.garnetra.profibus.ProfibusStation ps = new pl.garnetra.profibus.ProfibusStation(s, i);
                    // Each found station keeps a reference to this layer in its M field.
                    ps.M = this;
                    temp.add(ps);
                }
            }
            return temp;
        } catch (Exception E) {
            String S = E.getMessage();
            if (S == null) S = E.toString();
            Exception Ex = new Exception("Blad przy wyszukiwaniu stacji.".concat(S));
            System.out.println(Ex);
            throw Ex;
        }
    }

    /**
     * Probes one address up to retry times and returns the first code other than -1, or -1 if
     * every attempt failed.
     */
    public byte FDLStatus(byte da, int timeout) throws Exception {
        byte s = -1;
        int r = retry;
        while (s == -1 && r-- > 0)
            s = Status(da, timeout);
        return s;
    }

    /**
     * Sends function code 73 from adres to da and reads one reply. The reply counts only if it
     * came from da, or if da is 127, and the result is bits 4 and 5 of its function code. Example:
     * FC 0x20 masks to 32, so 2 is returned. No reply, or a reply with bit 6 or 7 set, gives -1.
     */
    public byte Status(byte da, int timeout) throws Exception {
        ramkaFDL.setSADA(adres, da);
        ramkaFDL.setFC((byte) 73);
        // rWe must be null before receiving, because odbierzRamke stops as soon as it is set.
        rWe = null;
        ramkiWe.clear();
        lacze.wyslij(ramkaFDL.toBytes());
        odbierzRamke(timeout);
        if (ramkiWe.size() > 0) {
            rWe = (Ramka) ramkiWe.remove(0);
        }
        if (rWe == null) return -1;
        if (da != rWe.getSA() && da != 127) {
            System.out.println("Odpowiedz nie z tej stacji");
            return -1;
        }
        if ((rWe.getFC() & ~0xf) == 0) return 0;
        if ((rWe.getFC() & ~0xf) == 16) return 1;
        if ((rWe.getFC() & ~0xf) == 32) return 2;
        if ((rWe.getFC() & ~0xf) == 48) return 3;
        return -1;
    }

    /**
     * Drops queued frames, half-assembled bytes, anything waiting in the link and the last frame,
     * so the next reply read belongs to the request about to be sent.
     */
    private void czyscBuf() {
        ramkiWe.clear();
        byteBufferWe.reset();
        lacze.czysc();
        rWe = null;
    }

    /**
     * Reads chunks from the link and feeds them byte by byte to we until a whole frame is built,
     * the link returns null or the deadline passes. The first read gets the full timeout and later
     * reads only the time left: with timeout 100 and 40 ms spent, the next read waits at most 60.
     * Bytes after the completed frame in the same chunk are not fed to we.
     */
    private void odbierzRamke(int timeout) throws Exception {
        long start = System.currentTimeMillis();
        long koniec = start + timeout;

        int ci = 0;
        byte[] czesc;

        czesc = lacze.odbierz(timeout);
        long teraz = System.currentTimeMillis();
        while (czesc != null && rWe == null) {
            while (ci < czesc.length && rWe == null) {
                we(czesc[ci++]);
            }
            if (rWe != null) {
                // Records the sender of any completed frame, including one that we did not queue.
                sa = rWe.getSA();
                return;
            }
            if (koniec <= teraz) return;
            czesc = lacze.odbierz((int) (koniec - teraz));
            ci = 0;
            teraz = System.currentTimeMillis();
        }
    }

    /**
     * Frame assembler. The first byte picks the total length: 0x10 gives 6, 0xA2 gives 14, 0xDC
     * gives 3, 0xE5 gives 1, and for 0x68 the length is read from the next byte. Any other first
     * byte is discarded, so the stream resyncs on the next one. At full length a frame is built
     * into rWe and queued only if filtrDA is on and its destination's low 7 bits equal adres, or
     * if it is a single 0xE5 byte.
     */
    private void we(byte we) throws Exception {
        byteBufferWe.write(we);

        switch (byteBufferWe.size()) {
            case 1:
                if (we == 16) {
                    bytes = 6;
                    break;
                }
                if (we == -94) {
                    bytes = 14;
                    break;
                }
                if (we == -36) {
                    bytes = 3;
                    break;
                }
                if (we == 104) {
                    bytes = 256;
                    break;
                }
                if (we == -27) {
                    bytes = 1;
                    break;
                }
                byteBufferWe.reset();
                return;
            case 2:
                if (bytes == 256) {
                    // The second byte of a 0x68 frame plus 6 is the whole frame size, e.g. 3 gives
                    // 9 bytes.
                    bytes = (we & 0xFF) + 6;
                }
                break;
        }

        if (byteBufferWe.size() == bytes) {
            rWe = Ramka.cerateFrame(byteBufferWe.toByteArray());
            if ((filtrDA && ((rWe.getDA() & 0x7F) == adres)) || rWe.getSD() == -27)
                ramkiWe.add(rWe);
            byteBufferWe.reset();
        }
    }

    /**
     * Sends data with function code 0x7D and returns the user data of the reply. Requests of up to
     * 8 bytes go in the shared rWy and longer ones in a new SD2, with buffers cleared just before
     * sending. Throws NoAnsException when no usable reply arrives, ProfibusException for a refusal
     * code and CommException for an unknown start byte or empty user data.
     */
    public synchronized byte[] SRD(byte[] data, int timeout) throws Exception {
        Todp = 0;
        if (data == null) throw new Exception("Brak danych do wyslania");
        if (data.length == 0) {
            Exception ex = new Exception("Puste dane");
            SZOBLogger.drukujStos(ex);
            throw ex;
        }

        if (data.length <= 8) {
            switch (EXT) {
                case 0:
                    rWy.setSADA(adres, da);
                    break;
                case 1:
                    rWy.setSADA((byte) (0x80 | adres), da);
                    break;
                case 2:
                    rWy.setSADA(adres, (byte) (0x80 | da));
                    break;
                case 3:
                    rWy.setSADA((byte) (0x80 | adres), (byte) (0x80 | da));
                    break;
                default:
                    rWy.setSADA(adres, da);
            }
            rWy.setFC((byte) 0x7D);
            rWy.setDATA(data);
            czyscBuf();
            wyslij(rWy);
        } else {

            SD2 sd2 = new SD2();
            switch (EXT) {
                case 0:
                    sd2.setSADA(adres, da);
                    break;
                case 1:
                    sd2.setSADA((byte) (0x80 | adres), da);
                    break;
                case 2:
                    sd2.setSADA(adres, (byte) (0x80 | da));
                    break;
                case 3:
                    sd2.setSADA((byte) (0x80 | adres), (byte) (0x80 | da));
                    break;
                default:
                    sd2.setSADA(adres, da);
            }
            sd2.setFC((byte) 0x7D);
            sd2.setDATA(data);
            czyscBuf();
            wyslij(sd2);
        }

        // Timing starts after sending, so Todp covers only the wait for the reply.
        long t0 = System.currentTimeMillis();

        odbierzRamke(timeout);

        Todp = System.currentTimeMillis() - t0;

        if (ramkiWe.size() > 0) {
            rWe = (Ramka) ramkiWe.remove(0);
            // A single 0xE5 byte carries no data, so it is treated as no answer.
            if (rWe instanceof SC) rWe = null;
        } else if (filtrDA) {
            rWe = null;
        }


        if (rWe == null) {
            Todp = 0;
            throw new NoAnsException(URZĄDZENIE_NIE_ODPOWIADA);
        }
        byte[] dane = null;
        switch (rWe.getSD()) {
            case -94:
            case 16:
            case 104:
                // The low nibble of the reply's function code: 1, 2, 3 and 9 throw, 8 and 10 go on
                // to read data, and any other value throws only for a 0x10 frame.
                switch (rWe.getFC() & 0xf) {
                    case 1:
                        throw new ProfibusException("Stacja(".concat(String.valueOf(da)).concat(") ACK Negative. User Error"));
                    case 2:
                        throw new ProfibusException("Stacja(".concat(String.valueOf(da)).concat(") ACK Negative. No resource for Send Data"));
                    case 3:
                        throw new ProfibusException("Stacja(".concat(String.valueOf(da)).concat(") ACK Negative. No service actvated"));
                    case 8:
                    case 10:
                        break;
                    case 9:
                        throw new ProfibusException("Stacja(".concat(String.valueOf(da)).concat(") ACK Negative. No response data"));
                    default:
                        if (rWe.getSD() == 16) throw new ProfibusException("Inny blad odpowiedzi");
                }
                if (rWe instanceof SD3) {
                    SD3 R3 = (SD3) rWe;
                    dane = R3.getUSER_DATA();
                } else if (rWe instanceof SD2) {
                    SD2 R2 = (SD2) rWe;
                    dane = R2.getUSER_DATA();
                }
                // A frame type without user data yields an empty array, which is rejected below.
                if (dane == null) dane = new byte[0];
                break;
            case -27:
                dane = new byte[]{-27};
                break;
            default:
                throw new CommException("Inny blad odpowiedzi");
        } // end case

        if (dane.length == 0) throw new CommException("Puste dane w odpowiedzi");
        // A reply from address 127 leaves sa unchanged.
        if ((rWe.getSA() & 0x7f) != 127)
            sa = (byte) (rWe.getSA() & 0x7f);

        return dane;
    }



    /**
     * Puts the dsap and ssap bytes in front of data and calls SRD, e.g. data {1,2} becomes {dsap,
     * ssap, 1, 2}, which is 4 bytes and so goes in rWy. EXT is first set to 3 so both addresses
     * carry 0x80, and that setting remains for later calls. Null data sends just the two bytes.
     */
    public byte[] SRD(byte dsap, byte ssap, byte[] data, int timeout) throws Exception {
        setEXT((byte) 3);
        byte[] t;
        if (data == null) t = new byte[2];
        else {
            t = new byte[data.length + 2];
            System.arraycopy(data, 0, t, 2, data.length);
        }
        t[0] = dsap;
        t[1] = ssap;

        return SRD(t, timeout);
    }

    /**
     * Sends data with function code 0x75 and expects the next chunk from the link to be exactly
     * one 0xE5 byte. That chunk is read raw, not through we, so no address filtering applies.
     * Every failure, including these checks, is rethrown as an ExecutionException whose message
     * starts with "SRD:".
     */
    public void SDA(byte[] data, int timeout) throws Exception {
        try {
            if (data == null) throw new Exception("Brak danych do wyslania");
            if (data.length == 0) throw new Exception("Puste dane");

            Ramka r;
            if (data.length > 8) r = new SD2();
            else r = rWy;

            switch (EXT) {
                case 0:
                    r.setSADA(adres, da);
                    break;
                case 1:
                    r.setSADA((byte) (0x80 | adres), da);
                    break;
                case 2:
                    r.setSADA(adres, (byte) (0x80 | da));
                    break;
                case 3:
                    r.setSADA((byte) (0x80 | adres), (byte) (0x80 | da));
                    break;
                default:
                    r.setSADA(adres, da);
            }
            r.setFC((byte) 0x75);

            if (r instanceof SD2) {
                SD2 rSD2 = (SD2) r;
                rSD2.setDATA(data);
            } else if (r instanceof SD3) {
                SD3 rSD3 = (SD3) r;
                rSD3.setDATA(data);
            }

            // Only the queue and the link are cleared, since this reply is read raw and never
            // passes through we.
            ramkiWe.clear();
            lacze.czysc();
            wyslij(r);
            byte[] odp = lacze.odbierz(timeout);
            if (odp == null) throw new ExecutionException(URZĄDZENIE_NIE_ODPOWIADA);
            if (odp.length != 1)
                throw new ExecutionException("Stacja(".concat(String.valueOf(da)).concat("): nieprawidlowy format odpowiedzi"));
            if (odp[0] != -27)
                throw new ExecutionException("Stacja(".concat(String.valueOf(da)).concat("): nieprawidlowa odpowiedz"));
        } catch (Exception E) {
            String S = E.getMessage();
            if (S == null) S = E.toString();
            throw new ExecutionException("SRD:".concat(S));
        }
    }

    /**
     * Sends data with function code 0x46 in rWy and waits for no reply. It writes straight to the
     * link rather than through wyslij, so bit 0x20 is not alternated and FCB is unchanged; errors
     * are rethrown with an "SDN:" prefix.
     */
    public void SDN(byte[] data) throws Exception {
        if (data == null) throw new Exception("SDN:Brak danych do wyslania");
        if (data.length == 0) throw new Exception("SDN:Puste dane");
        try {
            switch (EXT) {
                case 0:
                    rWy.setSADA(adres, da);
                    break;
                case 1:
                    rWy.setSADA((byte) (0x80 | adres), da);
                    break;
                case 2:
                    rWy.setSADA(adres, (byte) (0x80 | da));
                    break;
                case 3:
                    rWy.setSADA((byte) (0x80 | adres), (byte) (0x80 | da));
                    break;
                default:
                    rWy.setSADA(adres, da);
            }
            rWy.setFC((byte) 0x46);
            rWy.setDATA(data);
            lacze.wyslij(rWy.toBytes());
        } catch (Exception E) {
            String S = E.getMessage();
            if (S == null) S = E.toString();
            throw new Exception("SDN:".concat(S));
        }
    }

    /**
     * For 0xA2, 0x10 and 0x68 frames, alternates bit 0x20 of the function code between calls.
     * After setDa changes the station, the first frame gets 0x20 set and 0x10 cleared, and later
     * frames with 0x10 set flip 0x20. Example: SRD's 0x7D goes out as 0x6D, then 0x5D, 0x7D, 0x5D
     * and so on. Returns true unless sending throws.
     */
    public boolean wyslij(Ramka ramka) throws Exception {

        switch (ramka.getSD()) {
            case -94:
            case 16:
            case 104:
                if (FR) { // poczatek
                    ramka.setFC((byte) (ramka.getFC() | 0x20));
                    ramka.setFC((byte) (ramka.getFC() & (~0x10)));
                    FCB = 32;
                    FR = false;
                } else if ((ramka.getFC() & 0x10) > 0) {
                    if (FCB == 0) {
                        ramka.setFC((byte) (ramka.getFC() | 0x20));
                        FCB = 32;
                    } else {
                        ramka.setFC((byte) (ramka.getFC() & (~0x20)));
                        FCB = 0;
                    }
                }
                break;
        }
        byte[] tab = ramka.toBytes();

        lacze.wyslij(tab);
        return true;
    }

    public void setAdres(byte adres) {
        this.adres = adres;
    }

    public byte getAdres() {
        return this.adres;
    }

    /**
     * Setting the same address again keeps the toggle sequence; a different address makes wyslij
     * restart it.
     */
    public void setDa(byte da) {
        if (this.da != da) {
            FR = true;
        }
        this.da = da;
    }

    public byte getSA() {
        return this.sa;
    }

    public void setMaksAdd(byte maks) {
        maksadd = maks;
    }

    public void setRetry(byte retry) {
        this.retry = retry;
    }

    public byte getMaksAdd() {
        return this.maksadd;
    }

    public void setFiltrDA(boolean filtrda) {
        this.filtrDA = filtrda;
    }

    public void setEXT(byte value) {
        EXT = value;
    }
}
