/*
 * Wraps one org.json.JSONObject. Every key goes through toString, so an enum constant and its name
 * reach the same entry. Each JSONException is rethrown as LiJSONException.
 */
package renbedor.LiJson;

import org.json.JSONException;
import org.json.JSONObject;

/** Android's org.json.JSONObject under keys given as any object (an enum constant or a String), by their toString(). */
public class LiJSONObject {
    private final JSONObject json;

    public LiJSONObject() {
        json = new JSONObject();
    }

    public LiJSONObject(String text) throws LiJSONException {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new LiJSONException(e);
        }
    }

    public boolean has(Object key) {
        // A null key throws NullPointerException from toString.
        return json.has(key.toString());
    }

    public int getInt(Object key) throws LiJSONException {
        try {
            return json.getInt(key.toString());
        } catch (JSONException e) {
            throw new LiJSONException(e);
        }
    }

    public LiJSONObject put(Object key, Object value) throws LiJSONException {
        try {
            // A wrapped LiJSONObject is stored as its inner JSONObject, so it nests as an object
            // in toString. Returning this lets calls be chained.
            json.put(key.toString(), value instanceof LiJSONObject ? ((LiJSONObject) value).json : value);
            return this;
        } catch (JSONException e) {
            throw new LiJSONException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
