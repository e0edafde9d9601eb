package pl.garnetra;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.ByteValue;
import pl.garnetra.object.FloatValue;
import pl.garnetra.object.IntValue;
import pl.garnetra.object.LongValue;
import pl.garnetra.object.NumberValue;
import pl.garnetra.object.Result;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.object.ShortFloatValue;
import pl.garnetra.object.StringObj;

/**
 * Wraps one SZOBObj; every getter and setter acts on objVal, which is the wrapped object until
 * setParams points it at another SZOBValue.
 */
public class SZOBObjUtil {

	private SZOBObj szobObj;
	
	private SZOBValue objVal;
	
	
	public SZOBObjUtil()
	{
		setSZOBObj(new SZOBObj());
	}
	
	public SZOBObjUtil(SZOBObj obj)
	{
		setSZOBObj(obj);
	}

	public SZOBObj getSZOBObj() {
		return szobObj;
	}

	/**
	 * Resets objVal as well, so a target chosen earlier with setParams no longer applies.
	 */
	public final SZOBObjUtil setSZOBObj(SZOBObj obj) {
		this.szobObj = obj;
		this.objVal = obj;
		return this;
	}
	
	public SZOBObjUtil setParams(SZOBValue p)
	{
		this.objVal = p;
		return this;
	}

	public SZOBValue getSZOBValue() {
		return objVal;
	}
	
	/**
	 * Ustawia wartość ta samą wartość klucza (null)
	 * @param obj
	 */
	public void set(BaseObject obj)
	{
		this.set(null, obj);
	}
	
	/**
	 * Ustawia wartość w pierwszym klucja jako int
	 * @param i
	 */
	public void setInt(int i)
	{
		// Writes straight through setValue(int) and skips the byte narrowing done by setInt(key,
		// i).
		objVal.setValue(i);
	}
	
	/**
	 * Ustawia wartość typu long w pierwszym kluczu
	 * @param i
	 */
	public void setLong(long i)
	{
		setLong(null, i);
	}
	
	/**
	 * Ustawia wartość float w pierwszym kluczu
	 * @param f
	 */
	public void setFloat(float f)
	{
		objVal.setValue(f);
	}
	
	/**
	 * Ustawia wartość float tozsamą z int0x80 w pierwszy kluczu
	 * @param f
	 */
	public void setShortFloat(float f)
	{
		setShortFloat(null, f);
	}
	
	/**
	 * Ustawia wartość w pierwszym kluczu jako String
	 * @param s
	 */
	public void setString(String s)
	{
		setString(null, s);
	}
	
	/**
	 * Ustawia wartość boolean w pierwszym kluczu jako int 0 lub 1
	 * @param b
	 */
	public void setBool(boolean b)
	{
		setBool(null, b);
	}
	
	public void set(String key, BaseObject obj)
	{
		this.objVal.setValue(key, obj);
	}
	
	/**
	 * Ustawia wartość int w podanym kluczu
	 * @param key
	 * @param i
	 */
	public void setInt(String key, int i)
	{
		// Keeps numbers in the smallest holder: a value in -128..127 is stored as ByteValue,
		// anything else as IntValue. An existing holder of a fitting kind is changed in place.
		// Example: 200 casts to byte -56, which differs from 200, so an IntValue is stored.
		if (get(key) instanceof ByteValue)
		{
			byte b = (byte)i;
			if (b == i)
			{
				ByteValue bnum = (ByteValue) get(key);
				bnum.v = b;
			}
			else set(key, new IntValue(i));	
		}
		else
		{
			if (get(key) instanceof IntValue)
			{
				IntValue num = (IntValue) get(key);
				num.v = i;
				set(key, num);
			}
			else
			{
				byte b = (byte)i;
				if (b == i) set(key, new ByteValue(b));
				else set(key, new IntValue(i));
			}
		}
	}
	
	/**
	 * Ustawia wartość typu long w podanym kluczu
	 * @param i
	 */
	public void setLong(String key, long i) {
		this.set(key, new LongValue(i));
	}
	
	/**
	 * Ustawia wartość typu float w podanym kluczu
	 * @param f
	 */
	public void setFloat(String key, float f)
	{			
		// A whole float goes through setInt, so 3.0f is stored as ByteValue 3 and 2.5f as
		// FloatValue.
		int i = (int)f;
		if (i == f) setInt(key, (int)f);
		else this.set(key, new FloatValue(f));
	}
	
	/**
	 * Ustawia wartość float tozsamą z int0x80 w podanym kluczu
	 * @param f
	 */
	public void setShortFloat(String key, float f)
	{	
		// Only whole floats in byte range become integers: 100.0f gives ByteValue, while 300.0f
		// (byte 44) and 100.5f give ShortFloatValue.
		byte b = (byte)(int)f;
		if (b == f) this.setInt(key, (int)f);
		else this.set(key, new ShortFloatValue(f));
	}
	
	/**
	 * Ustawia wartość w podanym kluczu jako String
	 * @param s
	 */
	public void setString(String key, String s)
	{
		// A null string removes the key instead of storing anything.
		if (s == null) this.remove(key);
		else
		{
			if (get(key) instanceof StringObj)
			{
				StringObj strO = (StringObj) get(key);
				strO.str = s;
				this.set(key, strO);
			}
			else
			{			
				this.set(key, new StringObj(s));
			}
		}
	}
	
	/**
	 * Ustawia wartość boolean w podanym kluczu true- 1 lub false- 0
	 * @param b
	 */
	public void setBool(String key, boolean b)
	{
		ByteValue bV;
		
		// An existing ByteValue is reused. A boolean is kept as byte 1 or 0, which getBool reads
		// back through getFloat > 0.
		if (get(key) instanceof ByteValue)
		{
			bV = (ByteValue) get(key);
		}
		else
		{
			bV = new ByteValue((byte)0);
		}
		
		if (b) bV.v=1;
		else bV.v = 0;
		this.set(key, bV);
	}
	
	/**
	 * Zwraca wartość z powiązaną kluczem (null)
	 * @return
	 */
	public BaseObject get()
	{
		return get(null);
	}
	
	/**
	 * Zwraca wartość int z powiązaną kluczem (null)	 
	 * @return
	 */
	public int getInt()
	{
		return getInt((String)null);
	}
	
	/**
	 * Zwraca wartość int lub def z powiązaną kluczem (null)
	 * @param def
	 * @return
	 */
	public int getInt(int def)
	{
		return getInt(null, def);
	}
	
	/**
	 * Zwraca wartość typu long
	 * @return
	 */
	public long getLong()
	{
		return getLong((String)null);
	}
	
	/**
	 * Zwraca warotść typu float powiązaną kluczem (null)
	 * @return
	 */
	public float getFloat()
	{
		return getFloat((String)null);
	}
	
	/**
	 * Zwraca wartosc String powiązaną kluczem (null)
	 * @return
	 */
	public String getString()
	{
		return getString((String)null);
	}
	
	/**
	 * Zwraca wartosc boolean powiązaną kluczem (null) false- 0 true- 1
	 * @return
	 */
	public boolean getBool()
	{
		return getBool((String)null);
	}
	
	/**
	 * Zwraca wartość z ustawionym kluczem
	 * @param key
	 * @return
	 */
	public BaseObject get(String key)
	{
		// With a null key, getValue() may return a plain Integer, Float or other object, so it is
		// wrapped in a newly built BaseObject.
		if (key == null)
		{
			Object o = objVal.getValue();
			if (o == null) return null;
			if (o instanceof BaseObject) return (BaseObject) o;
			else if (o instanceof Integer) return new IntValue((int) o);
			else if (o instanceof Float) return new  FloatValue((float) o);
			else return new StringObj(o);
		}
		return objVal.getValue(key);
	}
	
	/**
	 * Zwraca wartość int z ustawionym kluczem
	 * @param key
	 * @return
	 */
	public int getInt(String key)
	{
		// A non-numeric value is parsed from its text. If getValue returns null, toString throws,
		// so use getInt(key, def) when the key may be absent.
		BaseObject obj = this.objVal.getValue(key);
		if (obj instanceof NumberValue) {
            NumberValue nV = (NumberValue) obj;
            return nV.intValue();
        }
		else {
            return Integer.parseInt(obj.toString());
        }
	}
	
	/**
	 * Zwraca wartość long z ustawionym kluczem
	 * @param key
	 * @return
	 */
	public long getLong(String key)
	{
		BaseObject obj = this.objVal.getValue(key);
		// Only a LongValue is accepted; any other type throws ClassCastException, which
		// getLong(key, def) turns into def.
		LongValue lV = (LongValue) obj;
		return lV.v;
	}
	
	/**
	 * Zwraca wartosc int lub def z ustawionym kluczem
	 * @param key
	 * @param def
	 * @return
	 */
	public int getInt(String key, int def)
	{
		try
		{
			return getInt(key);
		}
		catch(Exception E)
		{
			return def;
		}
	}
	
	/**
	 * Zwraca wartość typu Long z ustawionym kluczem
	 * @param key
	 * 
	 * @return
	 */
	public long getLong(String key, long def)
	{
		try
		{
			return getLong(key);
		}
		catch (Exception E)
		{
			return def;
		}
	}
	
	/**
	 * Zwraca wartość Float z ustawionym kluczem
	 * @param key
	 * @return
	 */
	public float getFloat(String key)
	{
		BaseObject obj = objVal.getValue(key);
		if (obj instanceof NumberValue) return ((NumberValue)obj).floatValue();
		else {
            // String.valueOf(null) gives "null", so an absent value ends in NumberFormatException.
            float f = Float.parseFloat(String.valueOf(obj));
            return f;
        }
	}
	
	/**
	 * Zwraca wartosc float lub def z ustawionym kluczem
	 * @param key
	 * @param def
	 * @return
	 */
	public float getFloat(String key, float def)
	{
		try
		{
			return getFloat(key);
		}
		catch(Exception E)
		{
			return def;
		}
	}
	
	/**
	 * Zwraca wartosc typu float
	 * @param def
	 * @return
	 */
	public float getFloat(float def)
	{
		return getFloat(null, def);
	}
	
	/**
	 * Zwraca wartosc String z ustawionym wcześniej key
	 * @param key
	 * @return
	 */
	public String getString(String key)
	{
		BaseObject obj = this.objVal.getValue(key);
		if (obj == null) return null;
		return obj.toString();
	}
	
	/**
	 * Zwraca wartosc boolean z ustawionym wcześniej key
	 * @param key
	 * @return
	 */
	public boolean getBool(String key)
	{
		return getBool(key, false);
	}
	
	/**
	 * Zwraca wartość boolean z ustawionym wcześniej key, true gdy wartosc wieksza od 0
	 * @param key
	 * @param def
	 * @return
	 */
	public boolean getBool(String key, boolean def)
	{
		try
		{
			// Any value above zero is true, including 0.5; zero and negatives are false, and
			// unreadable values give def.
			float f = getFloat(key);
			if (f > 0) return true;
			else return false;
		}
		catch(Exception E)
		{
			return def;
		}
	}
	
	/**
	 * Zwraca true jezeli jest Result bez errora lub jest jakakolwiek inna wartosc
	 * @return
	 */
	public boolean isOk()
	{
		// An absent value is not ok. A Result is ok only with type 0, and any other value counts
		// as ok.
		BaseObject obj = this.get();
		if (obj == null) return false;
		if (obj instanceof Result)
		{
			Result res = (Result) obj;
			if (res.type != 0) return false;
			else return true;
		}		
		else return true;
	}
	
	public void setOk()
	{
		this.set(new Result());
	}

	public void setOk(String key)
	{
		this.set(key, new Result());
	}
	
	public void setError(String error)
	{
		this.set(new Result(error));
	}
	
	public void setError(String key, Object error)
	{
		// error must not be null, because its text becomes the message.
		this.set(key, new Result(error.toString()));
	}
	
	public String getError()
	{
		BaseObject obj = this.get();
		if (obj instanceof Result)
		{
			Result res = (Result) obj;
			// Returns a message only for a Result with a nonzero type.
			if (res.type == 0) return null;
			else return res.message;
		}
		else
		{
			return null;
		}
	}
	
	public BaseObject remove(String key) {
		return objVal.remove(key);
	}
	
}
