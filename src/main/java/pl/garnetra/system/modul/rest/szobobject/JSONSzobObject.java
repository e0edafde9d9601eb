/*
 * Converts a BaseObject into a JSON object holding its simple class name, plus name and file path
 * for a FileObj or its toString text otherwise; null input gives null.
 */
package pl.garnetra.system.modul.rest.szobobject;

import org.json.simple.JSONObject;

import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;

public class JSONSzobObject {
	@SuppressWarnings("unchecked")
	public static JSONObject getJSONObject(BaseObject szobObj) {
		if (szobObj == null) return null;
		JSONObject jObj = new JSONObject();
		jObj.put("type", szobObj.getClass().getSimpleName());
		if (szobObj instanceof FileObj) {
			FileObj file = (FileObj)szobObj;
			jObj.put("name", file.name);
			jObj.put("fileName", file.file.toString());
		} else jObj.put("toString",szobObj.toString());
		return jObj;
	}
}
