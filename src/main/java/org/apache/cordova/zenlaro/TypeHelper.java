/*
 * Converts between JSONObject and Hashtable in both directions. Nested objects become nested
 * tables and back again, and other values are stored as strings. On output, Vectors become objects
 * keyed by index and byte arrays go through StringUtils2.encode. toZenlaroObject applies the same
 * inbound conversion to a single value.
 */
package org.apache.cordova.zenlaro;

import app.util3.StringUtils2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeHelper {

	public static Hashtable getHashtableFromJSON(JSONObject aJSON) {
		Hashtable<String, Object> tMap = new Hashtable<String, Object>();
		// Leaf values become their string form, so the number 5 becomes "5" and an array becomes
		// its JSON text.
		Iterator<String> tKeys = aJSON.keys();
		while (tKeys.hasNext()) {
			String tKey = tKeys.next();
            Object tValue = null;
			try {
				tValue = aJSON.get(tKey);
			} catch (JSONException e) {
				//Don't care: value will be null
			}
            // A JSON null is skipped, so that key is absent from the resulting table.
            if (tValue != null && tValue == JSONObject.NULL) {
            	continue;
            }
			if (tValue != null && tValue instanceof JSONObject) {
				Hashtable<String, Object> tSubMap = getHashtableFromJSON((JSONObject) tValue);
				tMap.put(tKey, tSubMap);
			} else if(tValue!=null){
				tMap.put(tKey, tValue.toString());
			}
		}
		return tMap;
	}

	public static JSONObject getJSONObject(Hashtable aMap) {
		JSONObject tJSON = new JSONObject();
		Enumeration tEnumeration = aMap.keys();
		while (tEnumeration.hasMoreElements()) {
			// Every key is cast to String, so any other key type fails here.
			String tKey = (String) tEnumeration.nextElement();
			Object tValue = aMap.get(tKey);
			toJSONObject(tJSON, tKey, tValue);
		}
		return tJSON;
	}

	private static void toJSONObject(JSONObject aJSON, String aKey, Object aValue) {
    	// A JSONException from put drops only that key, and the rest of the object is still built.
    	try {
		if (aValue != null && aValue instanceof Hashtable) {
			Hashtable<String, Object> tSubMap = (Hashtable<String, Object>) aValue;
			JSONObject tSubJSON = getJSONObject(tSubMap);
			aJSON.put(aKey, tSubJSON);
		} else if (aValue != null && aValue instanceof Vector) {
			Vector<Object> tVector = (Vector<Object>) aValue;
			JSONObject tSubJSON = getJSONObject(tVector);
			aJSON.put(aKey, tSubJSON);
		}else if(aValue instanceof byte[]){
			aJSON.put(aKey, StringUtils2.encode((byte[])aValue));
		} else if (aValue != null) {
			aJSON.put(aKey, aValue.toString());
		}	
    	}catch (JSONException x) {
    		//Don't care: value will not written to JSON object
    	}
	}
	
	private static JSONObject getJSONObject(Vector aVector) {
		JSONObject tJSON = new JSONObject();
		for(int i=0;i<aVector.size();i++){
			toJSONObject(tJSON, String.valueOf(i), aVector.get(i));
		}
		return tJSON;
	}
	
	/**
	 * JSON objects become Hashtables and JSON null becomes Java null. Everything else, such as
	 * arrays and numbers, is returned unchanged.
	 */
	public static Object toZenlaroObject(Object aValue) {
		Object tValue = null;
		if(aValue==null){
			tValue = aValue;
		}else if(aValue==JSONObject.NULL){
            tValue = null;
        }else if(aValue instanceof JSONObject) {
			tValue = getHashtableFromJSON((JSONObject)aValue);
		}else{
			tValue = aValue;
		}
		
		return tValue;
	}
}
