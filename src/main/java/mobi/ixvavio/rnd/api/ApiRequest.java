package mobi.ixvavio.rnd.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.exceptions.SessionExpired;

public abstract class ApiRequest {
	
	public String urlString;

	protected String sessionId;
	
	protected boolean forceSessionSet = true;

	/** Set when this request is sent again after a re-login, which is done once per request. */
	public boolean reLoggedIn;
	
	/**
	 * Joins the parameters as key=value pairs with "&" and no leading separator, so {a=1, b=2}
	 * gives "a=1&b=2" in the map's iteration order. Keys and values are form-encoded (UTF-8), and a
	 * null value goes as the text "null". A null or empty map gives "".
	 */
	public String getPostBody() throws UnsupportedEncodingException{
		StringBuilder sb = new StringBuilder();
		String seperator = "";
		if(getParameters()!=null){
			for (Map.Entry<String, String> entry : getParameters().entrySet()) {
				sb.append(seperator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				seperator = "&";
			}
		}
		return sb.toString();
	}
	
	/**
	 * The result is the base URL, then the session id, then the method path, so "base/" + "abc" +
	 * "x" gives "base/abcx". The base is re-read on every call, and a missing session throws
	 * before anything is built.
	 */
	public String getUrlString() throws SessionExpired{
		setUrlString();
		StringBuilder s = new StringBuilder(urlString);
		s.append(getSessionId());
		s.append(getApiMethodCallPath());
		return s.toString();
	}
	
	public abstract String getApiMethodCallPath();
	
	public String getSessionId() throws SessionExpired{
		// "-" counts as no session, the same as null.
		if("-".equals(sessionId) || sessionId==null)
			throw new SessionExpired();
		return sessionId;
	}

	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}
	
	public void setUrlString() {
		urlString = AppProperties.getInstance(GlobalApp.context()).getProperty("baseUrl", "https://chatapp.example/api/");
	}
	
	public Map<String, String> getHeaders(){
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Api-Version", "android");
		return headers;
	}
	
	public String getUsername(){
		return null;
	}
	
	public String getPassword(){
		return null;
	}
	
	public abstract Map<String, String> getParameters();
}
