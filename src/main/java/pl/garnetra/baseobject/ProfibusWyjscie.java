/*
 * Reads and writes a value held in the output bytes of a Profibus DP station over a serial link,
 * using a lazily created DataLayer that both updateState and setState share. updateState sends the
 * request from ProfibusDP.RD_Outp and decodes the reply at byteIndex according to typ, with mask
 * and xor applied to bit and byte values. setState either sends a raw masked write, sends a single
 * output byte, or builds a typed write frame in utworzZapytanie. The state it then stores comes
 * from the reply or from the byte sent. Every failure during an exchange is rethrown as an
 * ExecutionException.
 */
package pl.garnetra.baseobject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import pl.garnetra.Atrybuty;
import pl.garnetra.ConfigUtil;
import pl.garnetra.agent.ExecutionException;
import pl.garnetra.lacze.LaczeSzeregowe;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.SZOBBuf;
import pl.garnetra.object.SZOBInteger;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.profibus.DataLayer;
import pl.garnetra.profibus.ProfibusDP;

public class ProfibusWyjscie extends SZOBBaseObject {
	
	private int timeout = 300;
	private byte addr = 4;
	/**
	 * Offset of the first state byte in the reply, and the third byte of every write frame.
	 */
	private int byteIndex = 0;
	private int mask=1;
	private int xor=0;
	/**
	 * Selects both decoding and encoding: 0 bit, 1 byte, 2 short, 3 int, 4 float big endian, 5
	 * float little endian, in the same order as the getForm list.
	 */
	private byte typ=0;
	

	/**
	 * Created on first use and kept for later calls; its link and destination address are set
	 * again before each exchange.
	 */
	private DataLayer dataLayer;
	
	@Override
	public void setConfig(Atrybuty conf) throws Exception {
		this.timeout = ConfigUtil.getIntConfParam(conf, "timeout", timeout);
		this.addr = (byte) ConfigUtil.getIntConfParam(conf, "addr", addr);
		this.byteIndex = ConfigUtil.getIntConfParam(conf, "b", byteIndex);
		try {
			// The mask and xor are read as hex, so "0F" gives 15. A missing or unparsable value
			// falls back to mask 1 and xor 0.
			mask = Integer.parseInt(conf.wartTekst("m"),16);
		}catch(Exception ex) {
			mask = 1;
		}
		try {
			xor = Integer.parseInt(conf.wartTekst("xor"),16);
		}catch(Exception ex) {
			xor = 0;
		}
		
		this.typ = (byte)ConfigUtil.getIntConfParam(conf, "typ", 0);
	}

	@Override
	public void updateState() throws Exception {
		if (!(lacze instanceof LaczeSzeregowe))
			throw new ExecutionException(
					"Obiekt wymaga łącza szeregowego");
		LaczeSzeregowe serial=(LaczeSzeregowe)lacze;
		if(dataLayer==null) {
			dataLayer = new DataLayer(serial);
		}
		// The link is assigned on every call, so a replaced serial link is used even though the
		// DataLayer is reused.
		dataLayer.lacze = serial;
		dataLayer.setDa(addr);
		dataLayer.setEXT((byte)3);
		byte[] b;
		try {
			b = dataLayer.SRD(ProfibusDP.RD_Outp(), timeout);
			zapiszStan(b);
		}catch (Exception e) {
			// Some exceptions carry no message, so toString is used and the ExecutionException
			// never gets a null text.
			String s = e.getMessage();
			if (s == null)
				s = e.toString();
			throw new ExecutionException(s);
		}
		

	}
	
	/**
	 * Decodes the value at byteIndex. For typ 0 to 3, a reply too short for the requested bytes
	 * throws ArrayIndexOutOfBoundsException, which the caller wraps. An unknown typ leaves the
	 * value unchanged.
	 */
	private void zapiszStan(byte[] input) {
		switch(typ) {
		case 0: 
			zapiszStan(input[byteIndex]);
			break;
		case 1:
			// Example: byte F3 with mask 0F and xor 00 gives 03.
			setValue((byte)((input[byteIndex] & mask)^xor));
			break;
		case 2:
			int i;
            // Bytes are big endian: 01 02 gives 258. Masking with 0xFF stops sign extension.
            i = (input[byteIndex] & 0xFF);
            i = (i << 8) + (input[byteIndex+1] & 0xFF);
            setValue(i);
            break;
		case 3:
			i = (input[byteIndex] & 0xFF);
            i = (i << 8) + (input[byteIndex+1] & 0xFF);
            i = (i << 8) + (input[byteIndex+2] & 0xFF);
            i = (i << 8) + (input[byteIndex+3] & 0xFF);
            setValue(i);
            break;
		case 4: //float big endian
			// Fewer than four bytes from byteIndex make readInt fail, and the value becomes NaN
			// instead of an exception.
			try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(input,byteIndex,4))) {
				setValue(Float.intBitsToFloat(in.readInt()));
			}catch(Exception ex) {
				setValue(Float.NaN);
			}
			break;
		case 5: //float little endian
			try(DataInputStream in = new DataInputStream(new ByteArrayInputStream(input,byteIndex,4))) {
				setValue(Float.intBitsToFloat(Integer.reverseBytes(in.readInt())));
			}catch(Exception ex) {
				setValue(Float.NaN);
			}
			break;
		}
	}

	private void zapiszStan(byte b) {
		// Any nonzero masked and xored result counts as 1. For example, byte 03 with mask 01 and
		// xor 00 gives 1, and with xor 01 it gives 0.
		if (((b & mask)^xor) == 0) {
			setValue(0);
		} else {
			setValue(1);
		}
	}

	@Override
	public void setState(SZOBValue obj) throws Exception {
		if (!(lacze instanceof LaczeSzeregowe))
			throw new ExecutionException(
					"Obiekt wymaga łącza szeregowego");
		LaczeSzeregowe serial=(LaczeSzeregowe)lacze;
		if(dataLayer==null) {
			dataLayer = new DataLayer(serial);
		}
		dataLayer.lacze = serial;
		dataLayer.setDa(addr);
		try {
			// A numeric "m" selects a raw write ':' '>' offset value mask. "off" defaults to 0,
			// and the value is cut to its low byte. This path does not update the stored state.
			BaseObject bo = obj.getValue("m");
			if(bo instanceof NumberValue) {
				NumberValue n = (NumberValue) bo;
				byte[] request = new byte[]{':', '>', 0, 0, n.byteValue()};
				bo = obj.getValue("off");
				if(bo instanceof NumberValue) {
					n = (NumberValue) bo;
					request[2] = n.byteValue();
				}
				request[3] = (byte)obj.getIntValue();
				dataLayer.setEXT((byte)3);
				dataLayer.SRD(request, timeout);
			}else {
				if(obj.getValue("outp") instanceof SZOBInteger) {
					SZOBInteger szobI = (SZOBInteger)obj.getValue("outp");
					byte[] out = new byte[1];
					out[0] = szobI.byteValue();
					dataLayer.setEXT((byte)0);
					dataLayer.SRD(out, timeout);
					// The state is decoded from the byte just sent, not from the reply; the bytes
					// after it read as 0.
					zapiszStan(java.util.Arrays.copyOf(out, byteIndex + 4));
				}else {
					// Default path: the frame follows typ, and the reply is decoded as in
					// updateState.
					dataLayer.setEXT((byte)3);
					zapiszStan(dataLayer.SRD(utworzZapytanie(obj), timeout));
				}  
			}
			
		}catch (Exception e) {
			String s = e.getMessage();
			if (s == null)
				s = e.toString();
			throw new ExecutionException(s);
		}
	}

	/**
	 * Frames start with ':' '>' and the index byte. For multi-byte types, the top bits of the
	 * index byte are set: 40 for short and C0 for int and float. An unknown typ returns null.
	 */
	private byte[] utworzZapytanie(SZOBValue obj) {
		byte[] frame = null;
		switch(typ) {
		case 0:
		case 1:
			byte war = (byte)obj.getIntValue();
			// For a bit (typ 0) only the value 1 gets the mask bits ORed in: mask 04 sends 05. Other
			// values and a byte (typ 1) are sent unchanged.
			if(war==1 && typ==0)
				war |= mask;
			frame=new byte[]{':', '>',(byte)byteIndex,war,(byte)mask};
			break;
		case 2:
			int war16 = obj.getIntValue();
			frame=new byte[]{':', '>',(byte)byteIndex,(byte)(war16>>8),(byte)(war16&0xFF)};
			// Example: byteIndex 2 and value 0x1234 give ':' '>' 42 12 34.
			frame[2]|=0x40;
			break;
		case 3:
			frame=new byte[7];
			ByteBuffer bb = ByteBuffer.wrap(frame);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put((byte)':');
			bb.put((byte)'>');
			bb.put((byte) byteIndex);
			bb.putInt(obj.getIntValue());
			frame[2]|=0xC0;
			break;
		case 4:
			frame=new byte[7];
			bb = ByteBuffer.wrap(frame);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put((byte)':');
			bb.put((byte)'>');
			bb.put((byte) byteIndex);
			bb.putInt(Float.floatToRawIntBits(obj.getFloatValue()));
			frame[2]|=0xC0;
			break;
		case 5:
			frame=new byte[7];
			bb = ByteBuffer.wrap(frame);
			// Little endian changes only the four value bytes, because the first three are single
			// bytes.
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.put((byte)':');
			bb.put((byte)'>');
			bb.put((byte) byteIndex);
			bb.putInt(Float.floatToRawIntBits(obj.getFloatValue()));
			frame[2]|=0xC0;
			break;
		}
		return frame;
	}
	private byte[] bufor(Object o) {
		if (o instanceof SZOBBuf) {
			SZOBBuf buf = (SZOBBuf) o;
			if (buf.bufor.hasArray())
				return buf.bufor.array();
			buf.bufor.rewind();
			byte[] bytes = new byte[buf.bufor.remaining()];
			buf.bufor.get(bytes);
			return bytes;
		} else if (o != null)
			return o.toString().getBytes();
		return null;
	}
	
	@Override
	public void close() {
	}

	public static Atrybuty getForm() {
		ConfigUtil form = new ConfigUtil();
		form.addIntParametr("timeout", 100, 10000, 300);
		form.addParametrLabel("timeout", "Limit czasu [ms]");

		form.addIntParametr("addr", 1, 126, 4);
		form.addParametrLabel("addr", "Adres PB");
		// The list position is the number stored as typ, so reordering it changes the meaning of
		// saved configs.
		form.addArrayParametr("typ", new String[] { "bit", "byte", "short", "int","float BE","float LE" });
		form.addIntParametr("b", 0, 124, 0);
		form.addParametrInfo("b", "Indeks bajtu stanu");
		form.addParametr("m", "01");
		form.addParametrLabel("m", "Maska [hex]");
		form.addParametr("xor", "00");
		form.addParametrLabel("xor", "XOR [hex]");
		return form.getForm();
	}

	
}
