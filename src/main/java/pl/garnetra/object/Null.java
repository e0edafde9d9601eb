/*
 * Placeholder object with tag 0, serialized as that single byte.
 */
package pl.garnetra.object;

import java.io.DataOutput;

public class Null extends  BaseObject {

	public Null() {
		id = 0;
	}//Null()

	public void writeTo(DataOutput os) throws Exception {
		os.write(id);
	}//writeTo()
	
}//class Null
