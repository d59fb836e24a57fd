/*
 * Adds getters to JSONObject that take a default and return it when the key is missing or the
 * value can't be converted, instead of throwing JSONException. JSONObject's one-argument getters
 * are untouched and still throw.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RLJSONObject extends JSONObject {

    public RLJSONObject(String json) throws JSONException {
        super(json);
    }

    public boolean getBoolean(String name, boolean defval) {
        boolean retval = defval;
        
        try {
            retval = super.getBoolean(name);
        } catch (JSONException e) {
        }
        
        return retval;
    }


    public double getDouble(String name, double defval) {
        double retval = defval;
        
        try {
            retval = super.getDouble(name);
        } catch (JSONException e) {
        }
        
        return retval;
    }


    /**
     * Unlike the other getters, a failed lookup here also prints the stack trace before returning
     * defval.
     */
    public int getInt(String name, int defval) {
        int retval = defval;
        
        try {
            retval = super.getInt(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retval;
    }


    /**
     * Like getRLJSONObject below, the nested value is turned back into text and parsed into a new
     * RL type, so its own safe getters work too. Any failure, including a missing key, returns
     * null rather than a default.
     */
    public RLJSONArray getRLJSONArray(String name) {
        RLJSONArray retval = null;
        
        try {
            JSONArray tmpJson = super.getJSONArray(name);
            retval = new RLJSONArray(tmpJson.toString());
        } catch (Exception e) {
        }
        
        return retval;
    }


    public RLJSONObject getRLJSONObject(String name) {
        RLJSONObject retval = null;
        
        try {
            JSONObject tmpJson = super.getJSONObject(name);
            retval = new RLJSONObject(tmpJson.toString());
        } catch (Exception e) {
        }
        
        return retval;
    }


    public long getLong(String name, long defval) {
        long retval = defval;
        
        try {
            retval = super.getLong(name);
        } catch (JSONException e) {
        }

        return retval;
    }


    public String getString(String name, String defval) {
        String retval = defval;
        
        try {
            retval = super.getString(name);
        } catch (JSONException e) {
        }

        return retval;
    }

}
