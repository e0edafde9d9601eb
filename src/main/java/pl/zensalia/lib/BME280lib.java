/*
 * Converts raw sensor readings into temperature, pressure and humidity using integer arithmetic.
 * The get_dig_* methods fill the calibration fields from ByteBuffers, get_adc fills the raw adc_*
 * fields, and getT, getP and getH scale the compensated results. Temperature compensation stores
 * t_fine, which the pressure and humidity formulas read, so getT must run before getP or getH for
 * each sample.
 */
package pl.zensalia.lib;

import java.nio.ByteBuffer;

/**
 * Calibration data and methods for BME280 sensor.
 * 
 */
public class BME280lib {

  public static final byte I2C_ADDR = (byte) 0xEE;

  public boolean gt = true;
  public boolean gh = false;
  public boolean gp = false;

  /**
   * Read as an unsigned little-endian 16-bit value, so it is held in an int to keep the range
   * 0..65535 positive.
   */
  public int dig_T1;
  public short dig_T2;
  public short dig_T3;

  public int dig_P1;
  public short dig_P2;
  public short dig_P3;
  public short dig_P4;
  public short dig_P5;
  public short dig_P6;
  public short dig_P7;
  public short dig_P8;
  public short dig_P9;

  /**
   * dig_H1 and dig_H3 hold unsigned bytes 0..255 in a char; dig_H4 and dig_H5 are 12-bit values
   * assembled in get_dig_H2.
   */
  public char dig_H1;
  public short dig_H2;
  public char dig_H3;
  public short dig_H4;
  public short dig_H5;
  public byte dig_H6;

  public boolean dig = false;

  /**
   * Written only by BME280_compensate_T_int32 and read by the pressure and humidity formulas; it
   * stays 0 until the first temperature compensation.
   */
  private int t_fine;

  /**
   * Raw readings filled by get_adc: adc_P and adc_T hold 20-bit values and adc_H holds 16 bits; a
   * value that is not read keeps its previous content.
   */
  public int adc_T;
  public int adc_P;
  public int adc_H;

  /**
   * Consumes six bytes: dig_T1 byte by byte as little-endian unsigned, then two signed shorts in
   * the buffer's own byte order.
   */
  public void get_dig_T(ByteBuffer bb) {
    dig_T1 = getUShort(bb);
    dig_T2 = bb.getShort();
    dig_T3 = bb.getShort();

  }

  /**
   * Consumes 18 bytes in the same pattern as get_dig_T: one unsigned value followed by eight
   * signed shorts.
   */
  public void get_dig_P(ByteBuffer bb) {
    dig_P1 = getUShort(bb);
    dig_P2 = bb.getShort();
    dig_P3 = bb.getShort();
    dig_P4 = bb.getShort();
    dig_P5 = bb.getShort();
    dig_P6 = bb.getShort();
    dig_P7 = bb.getShort();
    dig_P8 = bb.getShort();
    dig_P9 = bb.getShort();
  }

  public void get_dig_H1(ByteBuffer bb) {
    dig_H1 = (char) (bb.get() & 0xff);
  }

  public void get_dig_H2(ByteBuffer bb) {
    dig_H2 = bb.getShort();
    dig_H3 = (char) (bb.get() & 0xff);

    // The signed next byte becomes dig_H4's high 8 bits, and the following byte is split between
    // them. Its low nibble goes to dig_H4 and its high nibble to dig_H5. For example, bytes 0x14,
    // 0x35, 0x03 give dig_H4 = 0x145 = 325 and dig_H5 = 0x033 = 51.
    dig_H4 = (short) bb.get();
    int hByte = bb.get() & 0xff;
    dig_H4 <<= 4;
    dig_H4 |= hByte & 0x0F;

    dig_H5 = (short) (bb.get() & 0xff);
    dig_H5 <<= 4;
    dig_H5 |= hByte >>> 4;

    dig_H6 = bb.get();
  }

  /**
   * Assembles the low byte first whatever the buffer's order setting, so bytes 0x34, 0x12 give
   * 0x1234 = 4660.
   */
  private char getUShort(ByteBuffer bb) {
    char lsb = (char) (bb.get() & 0xff);
    char msb = (char) (bb.get() & 0xff);
    return (char) ((msb << 8) | lsb);
  }

  /**
   * Each 20-bit value is two bytes read with getChar, shifted left 4, plus the high nibble of a
   * third byte. For example, 0x65, 0x5A, 0xC0 gives 0x655AC.
   */
  public void get_adc(ByteBuffer bb) {
    if (gp) {
      adc_P = bb.getChar();
      adc_P <<= 4;
      adc_P |= (bb.get() & 0xf0) >>> 4;
    } else {
      // Absolute position 3 skips the pressure bytes, which only works if the reading starts at
      // index 0 of the buffer.
      bb.position(3);
    }

    adc_T = bb.getChar();
    adc_T <<= 4;
    adc_T |= (bb.get() & 0xf0) >>> 4;

    if (gh)
      adc_H = bb.getChar();
  }

//Returns temperature in DegC, resolution is 0.01 DegC. Output value of “5123” equals 51.23 DegC.
//t_fine carries fine temperature as global value
  public int BME280_compensate_T_int32(int adc_T) {
    int x1 = ((((adc_T >> 3) - (dig_T1 << 1))) * (dig_T2)) >> 11;
    int x2 = (((((adc_T >> 4) - (dig_T1)) * ((adc_T >> 4) - (dig_T1))) >> 12) * (dig_T3)) >> 14;
    // Stored before scaling so the other formulas can reuse it. For example, t_fine 128000 gives
    // (640000 + 128) >> 8 = 2500, which is 25.00.
    t_fine = x1 + x2;
    int T = (t_fine * 5 + 128) >> 8;
    return T;
  }

//Returns pressure in Pa in Q24.8 format (24 integer bits and 8 fractional bits).
//Output value of “24674867” represents 24674867/256 = 96386.2 Pa = 963.862 hPa
  public long BME280_compensate_P_int64(int adc_P) {
    long var1 = (t_fine) - 128000L;
    long var2 = var1 * var1 * (dig_P6);
    var2 = var2 + ((var1 * (dig_P5)) << 17);
    var2 = var2 + (((long) dig_P4) << 35);
    var1 = ((var1 * var1 * (dig_P3)) >> 8) + ((var1 * (dig_P2)) << 12);
    var1 = (((((long) 1) << 47) + var1)) * (dig_P1) >> 33;
    if (var1 == 0) {
      return 0; // avoid exception caused by division by zero
    }
    // 1048576 is 2^20, one past the largest 20-bit raw value, so a larger adc_P gives a smaller p.
    long p = 1048576 - adc_P;
    p = (((p << 31) - var2) * 3125) / var1;
    var1 = ((dig_P9) * (p >> 13) * (p >> 13)) >> 25;
    var2 = ((dig_P8) * p) >> 19;
    p = ((p + var1 + var2) >> 8) + ((long) (dig_P7) << 4);
    return p & ~0L;
  }
  //Returns humidity in %rH as unsigned 32 bit integer in Q22.10 format (22 integer bits and
  //10 fractional bits). Output value of “47445” represents 47445/1024 = 46.333 %rH

  public long BME280_compensate_H_int32(int adc_H) {
    int v_x1_u32r = t_fine - 76800;
    v_x1_u32r = (((((adc_H << 14) - ((dig_H4) << 20) - ((dig_H5) * v_x1_u32r)) + 16384) >> 15) * (((((((v_x1_u32r * (dig_H6)) >> 10) * (((v_x1_u32r * (dig_H3)) >> 11) + 32768)) >> 10) + 2097152) * (dig_H2) + 8192) >> 14));
    v_x1_u32r -= (((((v_x1_u32r >> 15) * (v_x1_u32r >> 15)) >> 7) * (dig_H1)) >> 4);
    // Clamping to 0..419430400 before the 12-bit shift keeps the result in 0..102400, which is at
    // most 100.0 %rH after getH divides by 1024.
    v_x1_u32r = (v_x1_u32r < 0) ? 0 : v_x1_u32r;
    v_x1_u32r = (v_x1_u32r > 419430400) ? 419430400 : v_x1_u32r;
    return v_x1_u32r >>> 12;
  }

  public float getT() {
    return BME280_compensate_T_int32(adc_T) / 100f;
  }

  public float getP() {
    return BME280_compensate_P_int64(adc_P) / 256f;
  }

  public float getH() {
    float h = BME280_compensate_H_int32(adc_H) / 1024f;
    // Rounds to two decimals: 46.333 becomes 4633.3, rounds to 4633 and returns 46.33.
    h = Math.round(h * 100) / 100f;
    return h;
  }

}
