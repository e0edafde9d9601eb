/*
 * Wraps a ByteBuffer as a serializable object: writeTo emits the tag byte, an int length and the
 * bytes from index 0 to the limit, and readFrom reads them into a growing direct buffer. Other
 * methods view the bytes as ints, search them or copy them, and most of them rewind the buffer
 * first.
 */
package pl.garnetra.object;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.DataFormatException;

public class SZOBBuf extends BaseObject {
	public final ByteBuffer bufor;
	
	public SZOBBuf(ByteBuffer buf) {
		id = 29;
		bufor = buf;
	}
	
	public SZOBBuf(int l) {
		id = 29;
		bufor = ByteBuffer.allocateDirect(l);
	}
	
	public SZOBBuf(byte[] tab) {
		this(tab, 0, tab.length);
	}
	public SZOBBuf(byte[] tab, int off, int len) {
		id = 29;
		bufor = ByteBuffer.wrap(tab, off, len).slice();
	}
	
	@Override
	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		bufor.rewind();
		int r = bufor.remaining();
		out.writeInt(r);
		if(bufor.hasArray()) {
			out.write(bufor.array(), bufor.arrayOffset(), r);
		} else {
			// Direct buffers have no array, so this path needs out to be an OutputStream; any
			// other DataOutput fails the cast.
			WritableByteChannel ch = Channels.newChannel((OutputStream) out);
			while(bufor.hasRemaining()) {
				ch.write(bufor);
			}
		}
	}
	
	public static BaseObject readFrom(DataInput is) throws Exception {
		int len = is.readInt();
		if(len<0) {
			throw new DataFormatException("SZOBBuf: Ujemna dlugosc bufora");
		}
		// Capacity starts at no more than 8192 and doubles as the buffer fills, capped at len: for
		// len 20000 it goes 8192, 16384, 20000. The cap keeps reads from taking bytes past this
		// object.
		ByteBuffer buf = ByteBuffer.allocateDirect(Math.min(len, 8192));
			ReadableByteChannel ch = Channels.newChannel((InputStream) is);
			while(buf.position()<len) {
				if(!buf.hasRemaining()) {
					ByteBuffer wiekszy = ByteBuffer.allocateDirect((int) Math.min((long) len, 2L * buf.capacity()));
					buf.flip();
					wiekszy.put(buf);
					buf = wiekszy;
				}
				if(ch.read(buf)<0) {
					throw new EOFException();
				}
			}
		buf.rewind();
		return new SZOBBuf(buf);
	}
	
	
	public static SZOBBuf fromIntArray(int[] tab) {
		ByteBuffer bbuf = ByteBuffer.allocateDirect(tab.length*4);
		IntBuffer ibuf = bbuf.asIntBuffer();
		ibuf.put(tab);
		bbuf.rewind();
		return new SZOBBuf(bbuf);
	}
	
	public int[] toIntArray() {
		return toIntArray(null);
	}

	public int[] toIntArray(int[] tab) {
		bufor.rewind();
		IntBuffer ibuf = bufor.asIntBuffer();
		if(tab==null) tab = new int[ibuf.remaining()];
		// A supplied array is filled to its full length, so it must not be longer than the number
		// of ints available.
		ibuf.get(tab);
		return tab;
	}

	public int search(byte b) {
		bufor.rewind();
		while(bufor.remaining()>0) {
			if(bufor.get()==b)
				return bufor.position()-1;
		}
		return -1;
	}
	public int search(int i) {
		bufor.rewind();
		IntBuffer ibuf = bufor.asIntBuffer();
		while(ibuf.remaining()>0) {
			// Returns an int index, not a byte offset: for the ints 7 and 9, searching 9 gives 1.
			if(ibuf.get()==i)
				return ibuf.position()-1;
		}
		return -1;
	}
	
	/**
	 * Konwersja do InputStream - może powodować narzut pamięciowe!!
	 */
	public InputStream bufToInputStream() {
		return new ByteArrayInputStream(bufToByteArray());
	}
	
	/**
	 * Konwersja do tablicy! - może powodować narzut pamięciowe!!
	 */
	public byte[] bufToByteArray() {
		byte[] buf;
		// An array that exactly covers the buffer is returned itself, so writes to it change the
		// buffer; otherwise the bytes up to the limit are copied.
		if(bufor.hasArray() && bufor.arrayOffset()==0 && bufor.array().length==bufor.limit()) {
			buf = bufor.array();
		} else {
			buf = new byte[bufor.limit()];
			bufor.rewind();
			bufor.get(buf);
			bufor.rewind();
		}
		return buf;
	}
			

}
