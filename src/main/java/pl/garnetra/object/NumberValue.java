/*
 * Numeric objects format and parse through one shared default-locale NumberFormat; valueOf maps a
 * Number, or text parsed as one, to the narrowest of ByteValue, IntValue or FloatValue, while
 * equals and hashCode defer to numberValue().
 */
package pl.garnetra.object;

import java.text.NumberFormat;
import java.text.ParseException;

public abstract class NumberValue extends BaseObject {
    final static NumberFormat nf = NumberFormat.getNumberInstance();
    public abstract Number numberValue();
    public abstract float floatValue();
    public abstract int intValue();
    public abstract byte byteValue();
    
    @Override
    public String toString() {
        return nf.format(numberValue());
    }

    @Override
    public boolean equals(Object obj) {
        // Number.equals also compares wrapper classes, so equal values held in different boxed
        // types do not match.
        if(obj instanceof Number)
            return obj.equals(numberValue());
        if(obj instanceof NumberValue)
            return ((NumberValue)obj).numberValue().equals(numberValue());
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return numberValue().hashCode();
    }
    

    public static NumberValue valueOf(Object obj) throws ParseException {
        if (obj instanceof Number)
            return valueOf((Number) obj);
        return valueOf(nf.parse(String.valueOf(obj)));
    }    

    public static NumberValue valueOf(Number obj) {
        Number num = (Number) obj;
        float fNum = num.floatValue();
        int iNum = num.intValue();
        byte bNum = num.byteValue();
        // The narrowest fit wins: 100 passes both checks and becomes ByteValue; 300 gives byte 44,
        // so IntValue; 2.5 gives int 2, so FloatValue.
        if (fNum == iNum) {
            if (iNum == bNum) {
                return new ByteValue(bNum);
            } else
                return new IntValue(iNum);
        } else
            return new FloatValue(fNum);
    }
}
