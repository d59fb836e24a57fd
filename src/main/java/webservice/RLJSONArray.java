/*
 * JSONArray whose elements can be fetched as RLJSONObject without checked exceptions.
 */
package webservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RLJSONArray extends JSONArray {

    public RLJSONArray(String json) throws JSONException {
        super(json);
    }

    /**
     * Parses the element's text into a new RLJSONObject. A bad index, a non-object element or any
     * failure gives null.
     */
    public RLJSONObject getRLJSONObject(int index) {
        RLJSONObject retval = null;
        
        try {
            JSONObject tmpJson = super.getJSONObject(index);
            retval = new RLJSONObject(tmpJson.toString());
        } catch(Exception e) {
        }

        return retval;
    }

}
