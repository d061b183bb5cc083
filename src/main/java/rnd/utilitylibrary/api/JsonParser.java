/*
 * Turns JSON text into objects of a given class with Gson, and objects back into JSON. Parsing
 * first rejects blank text and HTML pages. It then builds a new Gson on each call with an optional
 * field naming policy, and wraps every failure in ApiParseException.
 */
package rnd.utilitylibrary.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import rnd.utilitylibrary.StringUtility;

public class JsonParser {

    public static <T> T getJsonObject(String jsonString, Class<T> type) throws ApiParseException {
        return getJsonObject(jsonString, type, null);
    }

    public static <T> T getJsonObject(String jsonString, Class<T> type, NamingPolicy namingPolicy) throws ApiParseException {
        if (StringUtility.isEmptyOrWhitespace(jsonString)) throw new ApiParseException("E_BLANK_JSON");
        // Any body containing <!DOCTYPE, such as an HTML error page, is reported as E_SERVER_DOWN
        // without trying Gson.
        if (jsonString.contains("<!DOCTYPE")) throw new ApiParseException("E_SERVER_DOWN");
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            if (namingPolicy != null) gsonBuilder.setFieldNamingPolicy(namingPolicy.getGsonNamingPolicy());
            return gsonBuilder.create().fromJson(jsonString, type);
        } catch (JsonSyntaxException jse) {
            throw new ApiParseException("SyntaxException", jse);
        } catch (JsonParseException jpe) {
            throw new ApiParseException("JsonParseException", jpe);
        } catch (Exception e) {
            throw new ApiParseException("Exception", e);
        }

    }
	
	/**
	 * Uses a default Gson, so no NamingPolicy applies when writing JSON.
	 */
	public static String toJsonString(Object object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

    /**
     * Exposes a fixed subset of Gson's field naming policies; the getter is private, so only
     * JsonParser reads the mapped Gson value.
     */
    public enum NamingPolicy {
        LOWER_CASE_WITH_UNDERSCORES(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES),
        LOWER_CASE_WITH_DASHES(FieldNamingPolicy.LOWER_CASE_WITH_DASHES),
        UPPER_CAMEL_CASE(FieldNamingPolicy.UPPER_CAMEL_CASE),
        UPPER_CAMEL_CASE_WITH_SPACES(FieldNamingPolicy.UPPER_CAMEL_CASE_WITH_SPACES);

        private final FieldNamingPolicy gsonNamingPolicy;

        NamingPolicy(FieldNamingPolicy namingPolicy) {
            gsonNamingPolicy = namingPolicy;
        }

        private FieldNamingPolicy getGsonNamingPolicy() {
            return this.gsonNamingPolicy;
        }
    }
}
