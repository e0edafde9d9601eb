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
	public final ByteBuffer fer;
	
	public SZOBBuf(ByteBuffer buf) {
		id = 29;
		fer = buf;
	}
	
	public SZOBBuf(int l) {
		id = 29;
		fer = ByteBuffer.allocateDirect(l);
	}
	
	public SZOBBuf(byte[] tab) {
		this(tab, 0, tab.length);
	}
	public SZOBBuf(byte[] tab, int off, int len) {
		id = 29;
		fer = ByteBuffer.wrap(tab, off, len).slice();
	}
	
	@Override
	public void writeTo(DataOutput out) throws Exception {
		out.writeByte(id);
		fer.rewind();
		int r = fer.remaining();
		out.writeInt(r);
		if(fer.hasArray()) {
			out.write(fer.array(), fer.arrayOffset(), r);
		} else {
			WritableByteChannel ch = Channels.newChannel((OutputStream) out);
			while(fer.hasRemaining()) {
				ch.write(fer);
			}
		}
	}
	
	public static BaseObject readFrom(DataInput is) throws Exception {
		int len = is.readInt();
		if(len<0) {
			throw new DataFormatException("SZOBBuf: Ujemna dlugosc bufora");
		}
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
		fer.rewind();
		IntBuffer ibuf = fer.asIntBuffer();
		if(tab==null) tab = new int[ibuf.remaining()];
		ibuf.get(tab);
		return tab;
	}

	public int search(byte b) {
		fer.rewind();
		while(fer.remaining()>0) {
			if(fer.get()==b)
				return fer.position()-1;
		}
		return -1;
	}
	public int search(int i) {
		fer.rewind();
		IntBuffer ibuf = fer.asIntBuffer();
		while(ibuf.remaining()>0) {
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
		if(fer.hasArray() && fer.arrayOffset()==0 && fer.array().length==fer.limit()) {
			buf = fer.array();
		} else {
			buf = new byte[fer.limit()];
			fer.rewind();
			fer.get(buf);
			fer.rewind();
		}
		return buf;
	}
			

}
