/*
 * Collects bytes in memory while also accepting DataOutput writes. Each writeX call goes through a
 * DataOutputStream wrapped around this same object, so typed values and plain write calls land in
 * one shared buffer in call order. The getters expose that buffer as an input stream, a ByteBuffer
 * or a byte array.
 */
package pl.zensalia.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@link java.io.ByteArrayOutputStream} extended with
 * {@link java.io.DataOutputStream}.
 * 
 */
public class ByteOS extends ByteArrayOutputStream implements DataOutput {

  private final DataOutputStream dos;

  public ByteOS() {
    super();
    dos = new DataOutputStream(this);
  }

  public ByteOS(int i) {
    super(i);
    dos = new DataOutputStream(this);
  }

  public final void writeBoolean(boolean bln) throws IOException {
    dos.writeBoolean(bln);
  }

  public final void writeByte(int i) throws IOException {
    dos.writeByte(i);
  }

  public final void writeShort(int i) throws IOException {
    dos.writeShort(i);
  }

  public final void writeChar(int i) throws IOException {
    dos.writeChar(i);
  }

  public final void writeInt(int i) throws IOException {
    dos.writeInt(i);
  }

  public final void writeLong(long l) throws IOException {
    dos.writeLong(l);
  }

  public final void writeFloat(float f) throws IOException {
    dos.writeFloat(f);
  }

  public final void writeDouble(double d) throws IOException {
    dos.writeDouble(d);
  }

  public final void writeBytes(String string) throws IOException {
    dos.writeBytes(string);
  }

  public final void writeChars(String string) throws IOException {
    dos.writeChars(string);
  }

  public final void writeUTF(String string) throws IOException {
    dos.writeUTF(string);
  }

  public DataInputStream getIS() {
    // Wraps the first count bytes of buf without copying. A later write that grows the stream
    // switches to a new array, so this view will not see it.
    return new DataInputStream(new ByteArrayInputStream(buf, 0, count));
  }

  public byte[] getBuf() {
    return buf;
  }

  public ByteBuffer getByteBuffer() {
    return ByteBuffer.wrap(buf, 0, count);
  }

  public byte[] getByteArray() {
    // Returns the internal array itself when it is exactly full and a copy of count bytes
    // otherwise, so callers may or may not share storage with the stream.
    if (buf.length == count)
      return buf;
    byte[] bufWy = new byte[count];
    System.arraycopy(buf, 0, bufWy, 0, count);
    return bufWy;
  }

  /**
   * Writes l copies of the low 8 bits of v; when l is 0 or negative nothing is written.
   */
  public void skipBytes(int l, int v) {
    for (int i = 0; i < l; i++) {
      write(v);
    }
  }

  public void skipBytes(int l) {
    skipBytes(l, 0);
  }
}
