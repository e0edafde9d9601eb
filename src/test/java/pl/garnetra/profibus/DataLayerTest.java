/*
 * Tests the Profibus data layer over TCP against a fake bus with three stations at addresses 3, 4
 * and 5. The masterDP test scans the bus and brings the DP station through parameterisation, data
 * exchange and freeze. It also checks the model and serial number and a change of address. Other
 * tests decode typed inputs from the raw input bytes and map each answer code to its exception.
 * They check SD2 and short frame checksums, and the FCB rule where a repeated FCB gets the
 * previous answer instead of a new action.
 */
package pl.garnetra.profibus;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.garnetra.Magistrala;
import pl.garnetra.atrapy.AtrapaLicznika;
import pl.garnetra.lacze.TCPIP;

public class DataLayerTest {

	/**
	 * A fresh fake bus, link and data layer are built before each test and closed after it, so
	 * state such as a changed address does not carry over.
	 */
	private AtrapaLicznika a;
	private TCPIP l;
	private DataLayer dl;

	@Before
	public void start() throws Exception {
		a = Magistrala.atrapa("stacja=BL04:5:4660", "stacja=MGT01:3", "stacja=DP:4");
		l = Magistrala.tcpip(a.port);
		dl = new DataLayer(l);
	}

	@After
	public void stop() {
		l.close();
		a.zatrzymaj();
	}

	private ProfibusStation dp() {
		ProfibusStation ps = new ProfibusStation((byte) 0, (byte) 4);
		// Binds the station to this test's data layer; each SRD of the station goes through it.
		ps.M = dl;
		return ps;
	}

	// FDL status scan, DP start-up (Set_Prm, Chk_Cfg), Data_Exchange, Global_Control, Set_Slave_Add, model, serial
	@Test
	public void masterDP() throws Exception {
		// A single retry keeps the scan of absent addresses short.
		dl.setRetry((byte) 1);
		Vector<ProfibusStation> st = dl.FDLStatus(300);
		assertEquals(3, st.size());
		// The list is sorted by address, so the MGT01 at 3 comes first and the DP at 4 is not at
		// index 0.
		assertEquals(3, st.get(0).address);
		assertEquals(1, st.get(0).stationType); // MGT01 reports a master not ready
		assertEquals(0, st.get(2).stationType);

		ProfibusStation ps = dp();
		assertEquals(0x01, ps.Slave_Diag(500)[1] & 0x01); // Prm_Req before Set_Prm
		assertTrue(ps.Set_Prm(ProfibusDP.Prm_Data_1(), 500));
		byte[] d = ps.diag;
		assertEquals(0, d[0]);
		assertEquals(0, d[1] & 0x01);
		assertEquals(1, d[3]); // master address
		assertArrayEquals(new byte[] {(byte) 0x97, (byte) 0xA7}, ps.Get_Cfg(500));

		ps.Data_Exchange(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 500);
		ps.RD_Outp(500);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, ps.outp);
		assertEquals(0x22, ps.imp[2]);
		ps.Freeze(false);
		assertEquals(0x10, ps.Slave_Diag(500)[1] & 0x10); // Freeze_Mode
		// Changes the fake station's input while frozen; the next read must still show the frozen
		// 0.
		a.stacja(4).we[0] = 99;
		ps.RD_Imp(500);
		assertEquals(0, ps.imp[0]); // frozen inputs
		ps.Freeze(true);
		ps.RD_Imp(500);
		assertEquals(99, ps.imp[0]);

		assertEquals("DP-IO", ps.Model());
		assertEquals("2.1", ps.Ver);
		// Writing the serial number returns it, and NS(0) reads back the same value.
		assertEquals(0x0102030405L, ps.NS(0x0102030405L));
		assertEquals(0x0102030405L, ps.NS(0));

		assertTrue(ps.Set_Slave_Add((byte) 9, (char) 0x1234, 500));
		// After the address change, the station answers at 9 (status 0) and no longer at 4 (-1).
		assertEquals(0, dl.FDLStatus((byte) 9, 300));
		assertEquals(-1, dl.FDLStatus((byte) 4, 100));
	}

	// ProfibusStation.getIOValue: a float block takes the raw bits (ProfibusStation.java:259)
	@Test
	public void wartosciWeWy() throws Exception {
		ProfibusStation ps = dp();
		int bity = Float.floatToIntBits(21.5f);
		// The float's bits are split high byte first; 0xA5 is 10100101 in binary, so bits 0 and 7
		// read 1 and bit 1 reads 0; 0xFF read as a signed byte is -1.
		a.stacja(4).we = new byte[] {(byte) (bity >> 24), (byte) (bity >> 16), (byte) (bity >> 8), (byte) bity, (byte) 0xA5, (byte) 0xFF, 0, 0};
		ps.RD_Imp(500);
		IO f = new IO("f"); f.Type = 1; f.Length = 4; f.Consistency = 1; f.DataType = 2;
		IO b = new IO("b"); b.Type = 1; b.Length = 1; b.DataType = 3;
		IO s = new IO("s"); s.Type = 1; s.Length = 1; s.DataType = 1;
		ps.Cfg = new Config(new IO[] {f, b, s});
		assertEquals(21.5f, ps.getIOValue((short) 0)[0]);
		Number[] bit = ps.getIOValue((short) 1);
		assertEquals(8, bit.length);
		assertEquals((byte) 1, bit[0]);
		assertEquals((byte) 0, bit[1]);
		assertEquals((byte) 1, bit[7]);
		assertEquals((byte) -1, ps.getIOValue((short) 2)[0]);
		// These two configuration bytes describe two IO blocks.
		assertEquals(2, new Config(new byte[] {(byte) 0x97, (byte) 0xA7}).getIOCount());
	}

	// The answer codes: RS/UE/RR/NR give ProfibusException, silence NoAnsException, an answer without data CommException
	@Test
	public void bledyOdpowiedzi() throws Exception {
		ProfibusStation ps = dp();
		String[] kody = {"No service actvated", "User Error", "No resource", "No response data"};
		byte[][] zap = {{0x20, 0x3e, 1}, ProfibusDP.Upload((byte) 0xFF, (char) 0, (byte) 1),
			ProfibusDP.Upload((byte) 0xFF, (char) 0, (byte) 250), ProfibusDP.Upload((byte) 0xFD, (char) 0, (byte) 8)};
		ProfibusStation bl = new ProfibusStation((byte) 0, (byte) 5);
		bl.M = dl;
		for (int i = 0; i < kody.length; i++) {
			try {
				(i == 1 ? ps : bl).SRD(zap[i], 500);
				fail(kody[i]);
			} catch (ProfibusException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(kody[i]));
			}
		}
		// With no input bytes the station's answer carries no data, which Data_Exchange reports as
		// CommException.
		a.stacja(4).we = new byte[0];
		try {
			ps.Data_Exchange(new byte[] {1}, 500);
			fail();
		} catch (CommException e) {
			assertEquals("Puste dane w odpowiedzi", e.getMessage());
		}
		// Nothing answers at address 20, so the request gets silence rather than an error code.
		ProfibusStation brak = new ProfibusStation((byte) 0, (byte) 20);
		brak.M = dl;
		try {
			brak.Slave_Diag(200);
			fail();
		} catch (NoAnsException e) {
		}
		try {
			brak.getFDLStatus((byte) 1, 100);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("nie odpowiada"));
		}
	}

	// Frame checksums and the FCB toggle: a repeated FCB with FCV set is answered from the last reply
	@Test
	public void ramkiFcsFcb() throws Exception {
		SD2 r = new SD2();
		r.setSADA((byte) 0x81, (byte) 0x85);
		r.setFC((byte) 0x7D);
		r.setDATA(new byte[] {0x38, 0x3e, 1, 2});
		byte[] t = r.toBytes();
		// The length byte counts DA, SA and FC plus 4 data bytes: 3 + 4 = 7.
		assertEquals(7, t[1]);
		// Checksum: 0x85+0x81+0x7D+0x38+0x3E+1+2 = 508, and 508 & 0xFF = 252 (0xFC).
		assertEquals((byte) ((0x85 + 0x81 + 0x7D + 0x38 + 0x3e + 1 + 2) & 0xFF), t[t.length - 2]);
		SD2 p = new SD2(t);
		assertArrayEquals(new byte[] {1, 2}, p.getUSER_DATA());
		// Changes one byte inside the frame so its stored checksum no longer matches.
		t[9]++;
		try {
			new SD2(t);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("FCS"));
		}
		try {
			// In the short frame the checksum must be 1+2+3 = 6, so 7 is rejected.
			new Ramka(new byte[] {0x10, 1, 2, 3, 7, 0x16});
			fail();
		} catch (CommException e) {
		}
		assertEquals(0x16, new Ramka(new byte[] {0x10, 1, 2, 3, 6, 0x16}).toBytes()[5]);

		ProfibusStation ps = dp();
		// Resets the station's FCB tracking, so the next request with FCV set is carried out.
		ps.SRD(ProfibusDP.Set_Prm(new byte[] {0, 0, 0, 0, 0x12, 0x34}), 500); // FCV=0, FCB=1
		a.stacja(4).we[0] = 42;
		ps.RD_Imp(500); // FCV=1, FCB=0: executed
		assertEquals(42, ps.imp[0]);
		assertEquals(0x38, fcb(0x5D)[8]); // FCB=0 again: the last answer (to RD_Inp) comes back
		assertEquals(0x39, fcb(0x7D)[8]); // FCB=1: RD_Outp is done
	}

	/**
	 * Sends a raw SD3 frame with the chosen FC straight on the link, bypassing the data layer's
	 * own FCB toggling, and returns the raw reply.
	 */
	private byte[] fcb(int fc) throws Exception {
		SD3 r = new SD3();
		r.setSADA((byte) 0x81, (byte) 0x84);
		r.setFC((byte) fc);
		r.setDATA(new byte[] {0x39, 0x3e});
		l.wyslij(r.toBytes());
		return l.odbierz(500);
	}
}
