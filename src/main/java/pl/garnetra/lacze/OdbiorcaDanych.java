/*
 * Callback that receives a range of a byte array.
 */
package pl.garnetra.lacze;

public interface OdbiorcaDanych
{
	public void noweDane( byte[] dane, int offset, int dlugosc);
}
