/*
 * Employee record that tags itself EEmployee and fills its base fields from JSON.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

class Employee extends UFOData {

    Employee(JSONObject object) throws JSONException {
        super(UFODataType.EEmployee);
        init(object);
    }

}
