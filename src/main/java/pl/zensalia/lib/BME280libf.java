/*
 * Performs the same conversion as BME280lib but in double arithmetic, clamping each result to a
 * fixed range. Calibration and raw readings are parsed with the same byte layouts. t_fine is again
 * set by temperature compensation and read by the pressure and humidity methods, so getT must run
 * first for each sample. getT, getP and getH return °C, Pa and %rH directly, with no further
 * scaling.
 */
package pl.zensalia.lib;

import java.nio.ByteBuffer;

/**
 * Calibration data and methods for BME280 sensor.
 * <p>
 * Version using floating point calculations.
 * 
 */
public class BME280libf {

  public static final byte I2C_ADDR = (byte) 0xEE;

  public boolean gt = true;
  public boolean gh = false;
  public boolean gp = false;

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

  public char dig_H1;
  public short dig_H2;
  public char dig_H3;
  public short dig_H4;
  public short dig_H5;
  public byte dig_H6;

  public boolean dig = false;

  /**
   * Truncated to int from the unclamped temperature sum; it is 0 until the first temperature
   * compensation.
   */
  private int t_fine;

  public int adc_T;
  public int adc_P;
  public int adc_H;

  /**
   * Same layout as BME280lib.get_dig_T: an unsigned little-endian dig_T1, then two signed shorts.
   */
  public void get_dig_T(ByteBuffer bb) {
    dig_T1 = getUShort(bb);
    dig_T2 = bb.getShort();
    dig_T3 = bb.getShort();

  }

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

    // Same 12-bit packing as in BME280lib: the byte after dig_H3 forms dig_H4's high bits, and the
    // next byte is split between dig_H4 (low nibble) and dig_H5 (high nibble).
    dig_H4 = (short) bb.get();
    int hByte = bb.get() & 0xff;
    dig_H4 <<= 4;
    dig_H4 |= hByte & 0x0F;

    dig_H5 = (short) (bb.get() & 0xff);
    dig_H5 <<= 4;
    dig_H5 |= hByte >>> 4;

    dig_H6 = bb.get();
  }

  private char getUShort(ByteBuffer bb) {
    char lsb = (char) (bb.get() & 0xff);
    char msb = (char) (bb.get() & 0xff);
    return (char) ((msb << 8) | lsb);
  }

  /**
   * Same layout as BME280lib.get_adc, so the absolute position(3) skip also assumes the reading
   * starts at index 0.
   */
  public void get_adc(ByteBuffer bb) {
    if (gp) {
      adc_P = bb.getChar();
      adc_P <<= 4;
      adc_P |= (bb.get() & 0xf0) >>> 4;
    } else {
      bb.position(3);
    }

    adc_T = bb.getChar();
    adc_T <<= 4;
    adc_T |= (bb.get() & 0xf0) >>> 4;

    if (gh)
      adc_H = bb.getChar();
  }

  public double BME280_compensate_T_int32(int adc_T) {
    double temperature_min = -40;
    double temperature_max = 85;

    double var1, var2, temperature;
    double temperature_min_calc;
    double temperature_max_calc;

    var1 = (adc_T) / 16384.0 - (dig_T1) / 1024.0;
    var1 = var1 * dig_T2;
    var2 = (adc_T) / 131072.0 - (dig_T1) / 8192.0;
    var2 = (var2 * var2) * dig_T3;
    // t_fine is taken before clamping, so pressure and humidity still see the real temperature.
    // For example, var1 + var2 = 128000 gives t_fine 128000 and 25.0 °C.
    t_fine = (int) (var1 + var2);
    temperature = (var1 + var2) / 5120.0;
    temperature_min_calc = temperature_min;
    temperature_max_calc = temperature_max;

    // Values outside -40..85 are pinned to the nearest bound, so 90.3 returns 85.0.
    if (temperature < temperature_min_calc)
      temperature = temperature_min_calc;
    else if (temperature > temperature_max_calc)
      temperature = temperature_max_calc;
    return temperature;
  }

//Returns pressure in Pa, clamped to 30000..110000 Pa.
  public double BME280_compensate_P_int64(int adc_P) {
    double pressure_min = 30000.0;
    double pressure_max = 110000.0;
    // Halving t_fine puts it on this formula's scale; t_fine 128000 gives var1 = 0, which drops
    // every temperature-dependent term.
    double var1 = t_fine / 2.0 - 64000.0;
    double var2 = var1 * var1 * dig_P6 / 32768.0;
    var2 = var2 + var1 * dig_P5 * 2.0;
    var2 = (var2 / 4.0) + (dig_P4 * 65536.0);
    double var3 = dig_P3 * var1 * var1 / 524288.0;
    var1 = (var3 + dig_P2 * var1) / 524288.0;
    var1 = (1.0 + var1 / 32768.0) * dig_P1;
    double pressure;
    double pressure_min_calc;
    double pressure_max_calc;
    // A non-positive denominator returns the 30000 Pa floor instead of dividing by zero or
    // flipping the sign.
    if (var1 > 0.0) {
      pressure = 1048576.0 - adc_P;
      pressure = (pressure - (var2 / 4096.0)) * 6250.0 / var1;
      var1 = dig_P9 * pressure * pressure / 2147483648.0;
      var2 = pressure * dig_P8 / 32768.0;
      pressure = pressure + (var1 + var2 + dig_P7) / 16.0;

      pressure_min_calc = pressure_min;
      pressure_max_calc = pressure_max;

      // Clamps to 30000..110000 Pa, so a computed 120000 returns 110000.
      if (pressure < pressure_min_calc)
        pressure = pressure_min_calc;
      else if (pressure > pressure_max_calc)
        pressure = pressure_max_calc;
    } else {
      pressure = pressure_min; // Invalid case
    }

    return pressure;
  }

//Returns humidity in %rH, clamped to 0..100.
  public double BME280_compensate_H_int32(int adc_H) {
    double humidity_min = 0.0;
    double humidity_max = 100.0;
    double var1;
    double var2;
    double var3;
    double var4;
    double var5;
    double var6;
    double humidity;
    double humidity_max_calc;
    double humidity_min_calc;

    // At t_fine 76800, var1 is 0, so var5 and var6 start at 1.0 and only the offset and scale
    // terms apply.
    var1 = t_fine - 76800.0;
    var2 = (dig_H4 * 64.0 + (dig_H5 / 16384.0) * var1);
    var3 = adc_H - var2;
    var4 = dig_H2 / 65536.0;
    var5 = 1.0 + (dig_H3 / 67108864.0) * var1;
    var6 = 1.0 + (dig_H6 / 67108864.0) * var1 * var5;
    var6 = var3 * var4 * (var5 * var6);
    humidity = var6 * (1.0 - dig_H1 * var6 / 524288.0);

    humidity_max_calc = humidity_max;
    humidity_min_calc = humidity_min;
    // A computed 103.2 returns 100.0, and -1.5 returns 0.0.
    if (humidity > humidity_max_calc)
      humidity = humidity_max_calc;
    else if (humidity < humidity_min_calc)
      humidity = humidity_min_calc;

    return humidity;
  }

  public float getT() {
    return (float) BME280_compensate_T_int32(adc_T);
  }

  public float getP() {
    return (float) BME280_compensate_P_int64(adc_P);
  }

  public float getH() {
    // Unlike BME280lib.getH there is no rounding here, so all float digits are kept.
    float h = (float) BME280_compensate_H_int32(adc_H);
    return h;
  }

}
