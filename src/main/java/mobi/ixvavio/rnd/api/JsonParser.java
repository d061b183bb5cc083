/*
 * Turns a JSON reply into an instance of a given class with Gson, mapping each failure to an
 * ApplicationRuntimeException whose message is an error code, and writes objects back out as JSON.
 */
package mobi.ixvavio.rnd.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.LogUtil;

public class JsonParser {
	
	public static <T> T getJsonObject(String jsonString, Class<T> responseClass) {
		T jsonObject = null;
		if(jsonString==null || "".equals(jsonString))
			throw new ApplicationRuntimeException("E_BLANK_JSON");
		// A reply holding "<!DOCTYPE" is an HTML page rather than JSON, and is reported as
		// E_SERVER_DOWN.
		if(jsonString.contains("<!DOCTYPE") || jsonString.equals("")){
			LogUtil.info("jsonparser exceptions", "E_SERVER_DOWN");
			throw new ApplicationRuntimeException("E_SERVER_DOWN");
		}
		try {
			// JSON keys are matched in lower case with underscores, so a key such as user_name
			// fills a field named userName.
			Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			jsonObject = gson.fromJson(jsonString, responseClass);
		}catch(JsonSyntaxException jse){
			LogUtil.info("exceptions", "JsonSyntaxException");
			throw new ApplicationRuntimeException("E_JSON_PARSE_EXCEPTION");
		}catch(JsonParseException e){
			LogUtil.info("exceptions", "JsonParseException");
			throw new ApplicationRuntimeException("E_JSON_PARSE_EXCEPTION");
		}catch(Exception te){
			LogUtil.info("exceptions", te.getMessage());
			throw new ApplicationRuntimeException("E_NO_INTERNET");
		}
		
		return jsonObject;	
	}
	
	/**
	 * Uses a plain Gson, so field names are written as declared, not in the underscore form read
	 * above.
	 */
	public static String toJsonString(Object obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}
}
