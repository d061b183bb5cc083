/*
 * Holds the Android Application singleton, which owns the ApiCallService and wraps one private
 * SharedPreferences file that nearly every getter and setter here reads or writes under fixed
 * keys. onCreate first publishes the instance for the static context(). It then builds the service
 * on that same preferences file and finally clears selected keys when the installed version code
 * is newer than the stored one. Most other methods are save/read/clear groups for session,
 * subscription, credentials, profile, tips, filters, campaign and pending-send data, each write
 * committed synchronously. Further helpers track activity visibility in a static flag, map error
 * codes to string resources, and parse referrer queries and send-task strings.
 */
package mobi.ixvavio.rnd.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.LocalitySet;
import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.domain.ProfileDetails;
import mobi.ixvavio.rnd.domain.SendTaskData;
import mobi.ixvavio.rnd.domain.api.response.ProfileField;
import mobi.ixvavio.rnd.domain.api.response.ProfileFieldsResponse;
import mobi.ixvavio.rnd.domain.api.response.SessionResponse;
import mobi.ixvavio.rnd.subscription.BaseSubscriptionModule;
import mobi.ixvavio.rnd.subscription.Subscription;
import mobi.ixvavio.rnd.subscription.SubscriptionModuleFactory;
import mobi.ixvavio.rnd.utils.ShowQuickTips;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class GlobalApp extends Application {
    private static final String PREFS_NAME = "InternalAppSettings";
    /**
     * Null until onCreate runs; context() dereferences it, so calling context() earlier throws
     * NullPointerException.
     */
    private static GlobalApp globalApp = null;
    /**
     * Process-wide and not persisted, so it reads false again after the process restarts until
     * activityResumed is called.
     */
    private static boolean activityVisible = false;
	private ApiCallService apiCallService;
	
	@Override
    public void onCreate() {
		// Assigned before the rest of onCreate so that context() already resolves to this instance
		// while the service is built.
		globalApp = this;
		
		super.onCreate();
		
		// The service receives the same preferences file this class uses, so keys written here are
		// visible to it and the other way round.
		this.apiCallService = new ApiCallService(this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE), this.getApplicationContext());
		
		// Runs after the service exists; on an upgrade it blanks registrationId and downloadStore
		// before any later reader sees them.
		this.clearOnUpgrade();
    }
	
	public ApiCallService getApiCallService() {
        return this.apiCallService;
    }
	
	/**
	 * Any caller that runs before onCreate has assigned globalApp gets a NullPointerException
	 * here.
	 */
	public static Context context(){
	    return globalApp.getApplicationContext();
	}
	
	
	/**
	 * Clears Settings on Upgrade to newer version
	 */
	private void clearOnUpgrade(){
		// The stored version defaults to -1 on a fresh install, so any real version code counts as
		// newer and the clear runs on first launch.
		int storedVersion = getStoredVersion();
		int manifestVersion = getVersion();
		
		//if stored version less than manifest version then clear stored values
		if(manifestVersion > storedVersion){
			clearSettingsOnUpgrade();
			// Stored after clearing, so the next launch with the same code skips the clear.
			storeVersion(manifestVersion);
		}
	}
	
	/**
	 * Clears Settings on Upgrade to newer version
	 */
	private void clearSettingsOnUpgrade(){
		// These keys are overwritten with empty strings rather than removed, so getRegistrationId
		// then returns "" instead of null and getDownloadStore treats the value as unset.
		String[] setttings = { "registrationId", "downloadStore" };
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		for(String setting : setttings){
			// Each commit writes whatever the editor has accumulated so far, so the last iteration
			// persists both keys.
			editor.putString(setting, "").commit();
		}
	}
	
	/**
	 * stores app version in internal settings
	 */
	private void storeVersion(int version){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putInt("storedVersion", version).commit();
	}
	
	/**
	 * Retrieves the version stored in internal app settings
	 */
	private int getStoredVersion(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getInt("storedVersion", -1);
	}
	
	/**
     * Get version code
     */
    private int getVersion(){
    	// Stays 0 when the package lookup fails; clearOnUpgrade then compares 0 against the stored
    	// version.
    	int version = 0;
    	
    	try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
    	
    	return version;
		
	}
    
    /**
     * Set a flag for whether app has been opened before
     * @param firstTime
     */
    public void setFirstTime(boolean firstTime) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        settings.edit().putBoolean("firstTime", firstTime).commit();
    }
    
    /**
     * Get a flag for whether this is the first time the app has been opened
     */
    public boolean isFirstTime() {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        // Reads true until setFirstTime(false) has been stored.
        return settings.getBoolean("firstTime", true);
    }

    /**
     * Save sessionId within internal app settings
     * @param session
     */
	public void setSessionStart(SessionResponse session) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Both session values go into one commit, so they are saved together.
		editor.putString("sessionId", session.getSessionId()).
		putString("onlineUsers", session.getOnlineUserCount()).commit();
	}
	
	/**
	 * Save the current subscription's details
	 * @param subscription
	 */
	public void setSubscription(Subscription subscription) {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// These five keys are the ones getSubscription reads back and clearSubscriptionInfo
		// resets; subscription.getModule() must be non-null here.
		editor.putLong("subscribedUntil", subscription.getSubscribedUntil());
		editor.putInt("subscriptionStatus", subscription.getStatus());
		editor.putString("subscriptionProduct", subscription.getModule().getProduct());
		editor.putString("moduleOffer", subscription.getModule().getOffer());
		editor.putLong("moduleSmsPendingExpiry", subscription.getModule().getSmsPendingExpiry());
		editor.commit();
	}
	
	/**
	 * Get the current subscription information from the internal app settings
	 */
	public Subscription getSubscription() {
		Subscription subscription = new Subscription();
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// Empty when nothing was saved or after clearSubscriptionInfo; the factory decides what an
		// empty product yields.
		String product = settings.getString("subscriptionProduct", "");
		
		try {
			// A null module or an IllegalArgumentException from the factory both make this method
			// return null, so callers must handle a null subscription.
			BaseSubscriptionModule module = SubscriptionModuleFactory.getSubscriptionModule(product);
			if(module != null) {
				subscription.setStatus(settings.getInt("subscriptionStatus", 0));
				subscription.setSubscribedUntil(settings.getLong("subscribedUntil", 0));
				subscription.setModule(module);
				// Offer and SMS expiry are applied after setModule so they land on the module
				// instance the factory just created.
				subscription.getModule().setOffer(settings.getString("moduleOffer", ""));
				subscription.getModule().setSmsPendingExpiry(settings.getLong("moduleSmsPendingExpiry", 0));
			}
			else {
				subscription = null;
			}
		} catch (IllegalArgumentException e) {
			subscription = null;
			
			e.printStackTrace();
		}
		
		return subscription;
	}
	
	/**
	 * Get session information from the internal app settings
	 */
	public SessionResponse getSessionStart() {
		SessionResponse sessionResponse = new SessionResponse();
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// After clearSessionStart the key is gone (putString with null removes it), so the session
		// id reads back as "-".
		sessionResponse.setSessionId(settings.getString("sessionId", "-"));
		sessionResponse.setOnlineUserCount(settings.getString("onlineUsers", ""));
		
		return sessionResponse;
	}
	
	/**
	 * Clear session information from the internal app settings
	 */
	public void clearSessionStart() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Null values remove the keys; removing downloadStore makes the next getDownloadStore call
		// check the installer again.
		settings.edit().putString("sessionId", null)
		.putString("onlineUsers", null)
		.putString("downloadStore", null)
		.commit();
	}
	
	/**
	 * Save the purchase data
	 */
	public void setPurchaseData(String purchaseToken, String payload, String orderId){
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// The "payload" key is also written by saveCredentials and removed by clearCredentials, so
		// whichever call writes last determines the stored value.
		settings.edit().putString("purchaseToken", purchaseToken)
		    .putString("payload", payload)
		    .putString("orderId", orderId)
		    .commit();
		
	}
	
	/**
	 * Return purchase data field such as token, payload or orderId
	 */
	public String getPurchaseDataField(String key){
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// The key is any preference name, normally "purchaseToken", "payload" or "orderId";
		// returns null when that key is absent.
		String value = settings.getString(key, null);
		
		return value;
	}
	
	/**
	 * Get show status setting to determine whether a tip should be shown or not
	 */
	public boolean showTip(String tipType){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Each tip has its own boolean keyed by its type name and defaults to showing until set to
		// false.
		return settings.getBoolean(tipType, true);
	}
	
	/**
	 * Set the tip status whether to show or not
	 * @param tipType
	 * @param status
	 */
	public void setShowTipStatus(String tipType, boolean status){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(tipType, status).commit();
	}
	
	/**
	 * Set the global ShowTips status whether to show or not
	 * @param status
	 */
	public void setGlobalShowTips(boolean status){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putBoolean("globalShowTips", status).commit();
	}
	
	/*
	 * Check global tips setting to see whether any tips should be shown at all
	 */
	public boolean getGlobalShowTips(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// The list of tips to check comes from ShowQuickTips, while each tip's flag is read from
		// these preferences.
		List<String> tips = ShowQuickTips.getTipsToShow();
		boolean show = false;
		
		for(String tip : tips){
			// The first tip still marked for showing returns the global flag. For example, if tip
			// A is stored false and tip B is unset, B defaults to true and the method returns
			// globalShowTips.
			if(settings.getBoolean(tip, true)){
				show = settings.getBoolean("globalShowTips", true);
				return show;
			}
		}
		
		//set to false if no tip is still to be shown
		this.setGlobalShowTips(false);
		
		return show;
	}
	
	/**
	 * Get Registration ID
	 */
	public String getRegistrationId(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Null if never set; "" after an upgrade clear; removed again by clearCredentials.
		return settings.getString("registrationId", null);
		
	}
	
	
	/**
	 * set a flag to indicate the user has successfully logged in
	 * @param loggedIn
	 */
	public void setLoggedIn(boolean loggedIn){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putBoolean("loggedIn", loggedIn).commit();
	}
	
	/**
	 * returns flag to indicate user has successfully logged in
	 */
	public boolean isLoggedIn(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Defaults to false until setLoggedIn(true) is stored.
		return settings.getBoolean("loggedIn", false);
	}
	
	/**
	 * Set Registration ID
	 * @param registrationId
	 */
	public void setRegistrationId(String registrationId){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putString("registrationId", registrationId).commit();
		
	}
	
	
	/**
	 * Store login credentials locally in internal app settings
	 * @param username
	 * @param password
	 * @param countryCode
	 */
	public void saveCredentials(String username, String password, String countryCode, String payload, String license){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// All five values go in one commit under the keys getCredentials reads; "payload" shares
		// its key with setPurchaseData.
		settings.edit().putString("username", username)
		    .putString("password", password)
		    .putString("countryCode", countryCode)
		    .putString("payload", payload)
		    .putString("license", license)
		    .commit();
	}
	
	public LoginCredentials getCredentials(){
		LoginCredentials loginCredentials = new LoginCredentials();
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// Each field is null when it was never saved or after clearCredentials has removed it.
		loginCredentials.setUsername(settings.getString("username", null));
		loginCredentials.setPassword(settings.getString("password", null));
		loginCredentials.setCountrycode(settings.getString("countryCode", null));
		loginCredentials.setPayload(settings.getString("payload", null));
		loginCredentials.setLicense(settings.getString("license", null));
		
		
		return loginCredentials;
	}
	
	public void clearCredentials(){
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// Besides the five credential keys, registrationId is removed too, so getRegistrationId
		// returns null afterwards.
		settings.edit().putString("username", null)
		.putString("password", null)
		.putString("countryCode", null)
		.putString("payload", null)
		.putString("license", null)
		.putString("registrationId", null)
		.commit();
	}
	
	public void saveProfileDetails(ProfileDetails profileDetails){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// No commit is made here; whether the values reach storage depends on what
		// ProfileDetails.setEditorValues does with the editor.
		profileDetails.setEditorValues(editor);
	}
	
	public void clearAllProfileDetails(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // Builds the profile from the current preferences and then clears its keys through the
        // fresh editor.
        ProfileDetails profileDetails = ProfileDetails.getInstance(settings);
        profileDetails.clearEditorValues(editor);
        
        // Passing null removes both filter keys, so their getters fall back to the string "null".
        this.setCountryFilterSetttings(null);
        this.setSafeChatSettings(null);
	}
	
	public ProfileDetails getSavedProfileDetails(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return ProfileDetails.getInstance(settings);
	}
	
	public void setProfileDetailField(String fieldName, String fieldValue){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // fieldName is used directly as the preference key, so it must match a key ProfileDetails
        // reads for the value to be picked up.
        editor.putString(fieldName, fieldValue).commit();
	}
	
	public void saveLocationCountryProfileDetail(LocalitySet localitySet, ProfileDetails profileDetails){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // The country is lowercased before it is stored; localitySet.getCountry() must be
        // non-null.
        profileDetails.setCountry(editor, localitySet.getCountry().toLowerCase());
        profileDetails.setLocation(editor, localitySet.getLocation());
	}
	
	/**
	 * Save profile field details from a ProfileFieldsResponse object
	 * 
	 * @param profileFields
	 */
	public void setProfileFields(ProfileFieldsResponse profileFields){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        
        // An empty location list leaves any previously stored field string unchanged.
        if (!profileFields.getLocationFields().isEmpty()){
        	editor.putString("locationProfileFields", ProfileDetails.generateFieldString(profileFields.getLocationFields())).commit();
        }
	}
	
	/**
	 * Get all the location ProfileFields from the internal app settings
	 */
	public List<ProfileField> getLocationFields(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Passes null to generateFieldList when nothing has been stored under this key.
		return ProfileDetails.generateFieldList(settings.getString("locationProfileFields", null));
	}
	
	/**
	 * Get all the race ProfileFields from the internal app settings
	 */
	public List<ProfileField> getRaceFields(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return ProfileDetails.generateFieldList(settings.getString("raceProfileFields", null));
	}
	
	/**
	 * Store  subscription details
	 * @param subscribedUntil
	 */
	public void setSubscribedUntil(String subscribedUntil){
		try {
			// Parses text of the form "yyyy-MM-dd HH:mm:ss" in the device's default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			java.util.Date date = formatter.parse(subscribedUntil);
			// Stored as epoch milliseconds under the same key setSubscription uses, so the later
			// writer wins.
			long longDate = date.getTime();
			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			// Unparseable or null input is swallowed by the catches below, leaving the previously
			// stored value in place.
			settings.edit().putLong("subscribedUntil", longDate).commit();
		} catch (ParseException e) {
			
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Get the unix timestamp in milliseconds for the subscription date
	 */
	public long getSubscribedUntil(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// 0 means nothing stored or cleared, matching the reset value in clearSubscriptionInfo.
		return settings.getLong("subscribedUntil", 0);
	}
	
	/**
	 * Clear subscription info upon expiry
	 */ 
	public void clearSubscriptionInfo(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Resets to the same defaults getSubscription falls back to, so a later read sends an
		// empty product to the factory.
		editor.putLong("subscribedUntil", 0);
		editor.putInt("subscriptionStatus", 0);
		editor.putString("subscriptionProduct", "");
		editor.putString("moduleOffer", "");
		editor.putLong("moduleSmsPendingExpiry", 0);
		editor.commit();
	}
	
	/**
	 * Store profile pic size dependent on device density
	 */
	public void setProfilePicSize(Context context){
		// Density comes from this application's resources, while the context argument is used only
		// for the dip conversion.
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Only HIGH, LOW and XXHIGH densities write a value, and all three store getDips(80);
		// other densities leave any earlier profilePicSize unchanged.
		switch(density){
			case DisplayMetrics.DENSITY_HIGH:
				//save dips for HDPI
				editor.putInt("profilePicSize", GraphicUtility.getDips(80, context)).commit();
				break;
				
			case DisplayMetrics.DENSITY_LOW:
				//save dips for LDPI
				editor.putInt("profilePicSize", GraphicUtility.getDips(80, context)).commit();
				break;
				
			case DisplayMetrics.DENSITY_XXHIGH:
				//save dips for XXHDPI
				AppProperties.getInstance(context).loadProperties("profilePicSize", GraphicUtility.getDips(80, context));
				editor.putInt("profilePicSize", GraphicUtility.getDips(80, context)).commit();
				break;
			
		}
	}
	
	/**
	 * Retrieve a user-friendly message based on an error code
	 * @param message - error code
	 */
	public String getErrorMessage(String message){
		String formattedErrorMessage;
		
		//if message contains a space, extract the string after the space
		if(message != null && message.contains(" ")){
			// Keeps only the text after the first space. Example: "ERROR E-NO-USER" becomes
			// "E-NO-USER".
			message = message.substring(message.indexOf(" ") + 1);
		}
		
		if(message != null && message.contains("-")){
			// Hyphens become underscores so the result can match a resource name; continuing the
			// example, "E-NO-USER" becomes "E_NO_USER".
			message = message.replace('-', '_');
		}
		
		
		try{
			
			//find if there is a string with the given name
	        int errorMessageId = getResources().getIdentifier(message, "string", getPackageName()); 
	        //get the string using the id thats returned
	        formattedErrorMessage = getResources().getString(errorMessageId);
	        
		}catch(Exception e){
			e.printStackTrace();
			// Any failure above, including a null message or an unmatched name, falls back to the
			// E_GENERAL_ERROR string; this lookup is not itself guarded.
			int errorMessageId = getResources().getIdentifier("E_GENERAL_ERROR", "string", getPackageName());
			formattedErrorMessage = getResources().getString(errorMessageId);
			
		}
		
		return formattedErrorMessage;
	}
	
	
	//Method to check whether the main app activity is in view or not
	public static boolean isActivityVisible() {
		// Reflects only the latest activityResumed or activityPaused call, so activities must call
		// them from their lifecycle callbacks.
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
	
	/*
	 * returns device density
	 */
	public static int deviceDensity(Context context){
		// Returns the same densityDpi value that setProfilePicSize switches on.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		
		return density;
	}
	
	
	/*
	 * Save and retrieve safe chat and country filter settings
	 * 
	 */
	public void setSafeChatSettings(String safeChat){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// A null argument removes the key, as clearAllProfileDetails does.
		settings.edit().putString("safeChat", safeChat).commit();
	}
	
	/*
	 * Save and retrieve safe chat and country filter settings
	 * 
	 */
	public String getSafeChatSettings(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// The default is the literal text "null", not a null reference, so callers must compare
		// against that string.
		return settings.getString("safeChat", "null");
	}
	
	/*
	 * Save and retrieve safe chat and country filter settings
	 * 
	 */
	public void setCountryFilterSetttings(String countryFilter){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// A null argument removes the key, so getCountryFilterSettings then returns the text
		// "null".
		settings.edit().putString("countryFilter", countryFilter).commit();
	}
	
	/*
	 * Save and retrieve safe chat and country filter settings
	 * 
	 */
	public String getCountryFilterSettings(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		return settings.getString("countryFilter", "null");
	}
	
	/*
	 * Save and retrieve notification settings
	 */
	
	public void setNotificationSettings(boolean state){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().putBoolean("notifications", state).commit();
	}
	
	public boolean getNotificationSetting(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// Notifications count as on until false has been stored.
		return settings.getBoolean("notifications", true);
	}
	
	
	
	/*
	 * Get the version name from the manifest
	 */
	public String getVersionName(){
		// Returned unchanged if the package lookup throws.
		String versionName = "default";
		
		try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        	
        }
		
		return versionName;
	}
	
	/*
	 * Get/Set app download store
	 */
	public String getDownloadStore(){
	
		String downloadStore;
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Null when the key is absent, or "" right after clearSettingsOnUpgrade.
		downloadStore = settings.getString("downloadStore", null);
		
		if(StringUtility.isEmptyOrWhitespace(downloadStore)){
			String installerPackageName = getPackageManager().getInstallerPackageName(this.getPackageName());
			// Only a missing installer caches and returns "er"; when an installer is reported
			// nothing is stored, the empty or null value is returned, and the check repeats on
			// every call.
			if(installerPackageName == null){
				editor.putString("downloadStore", "er").commit();
				downloadStore = "er";
			}
		}
		
		return downloadStore;
	}
	
    /*
     * Store send task data
     */
	public void saveSendTaskData(String messageType, String text, String id, String attachmentId){
		
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		// 300000 ms is five minutes, so the stored expiry is the current time plus five minutes,
		// formatted in the device time zone.
		Date dateAddedFive = new Date(System.currentTimeMillis() + 300000);
		String expiry = formatter.format(dateAddedFive);
		// The fields are joined with "_|_" in the order expiry, type, text, id, attachment id;
		// text containing that separator would split into extra fields when parsed. Null arguments
		// become the text "null".
		String taskString = expiry + "_|_" + messageType + "_|_" + text + "_|_" + id + "_|_" + attachmentId;
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		settings.edit().putString("sendTaskData", taskString).commit();
	}
	
	/*
     * Get send task data
     */
	public SendTaskData getSendTaskData(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		// An empty default splits into a single element, so the parser returns null when no task
		// is saved.
		String dataString = settings.getString("sendTaskData", "");
		return parseSendTaskString(dataString);
	}
	
	/*
     * Clear send task data
     */
	public void clearSendTaskData(){
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		settings.edit().remove("sendTaskData").commit();
	}
	
	/*
     * Parse send task data string
     */
	private SendTaskData parseSendTaskString(String dataString){
		SendTaskData dataObject = null;
		// Example: "T_|_img_|_hi_|_42_|_" splits into five parts with an empty attachment id.
		String[] splitString = dataString.split("_\\|_", -1); // -1 keeps an empty id and attachment id
		
		if(splitString.length > 1){
			// Parts are passed in stored order; when only four parts exist, the attachment id is
			// null.
			dataObject = new SendTaskData(splitString[0], splitString[1], splitString[2], splitString[3], splitString.length > 4 ? splitString[4] : null);
		}
		
		return dataObject;
	}
	
	/**
	 * Synchronized on the application instance; each call creates and configures a new Tracker
	 * instead of reusing one.
	 */
	synchronized public Tracker getTracker() {
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	    
	    Tracker tracker = analytics.newTracker("UA-00000000-0");
	    
	    tracker.enableExceptionReporting(true);
	    tracker.enableAdvertisingIdCollection(true);
	    tracker.enableAutoActivityTracking(true);
	    
	    return tracker;
	}
	
	
	public void saveCampaignData(String referrerString){
		// Parameters missing from the referrer come back as null from the map.
		Map<String, String> referralParams = getHashMapFromQuery(referrerString);
		
		String campaignName = referralParams.get("utm_campaign");
		String campaignMedium = referralParams.get("utm_medium");
		String campaignSource = referralParams.get("utm_source");
		
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		// Null values remove their keys. Example: "utm_source=a&utm_medium=b" stores ga_source "a"
		// and ga_medium "b" and removes ga_campaign.
		preferencesEditor.putString("ga_campaign", campaignName).
		    putString("ga_medium", campaignMedium).
		    putString("ga_source", campaignSource);
		
		preferencesEditor.commit();
		
	}
	
	
	public Map<String, String> getCampaignAsParams(){
		Map<String, String> campaignParams = new HashMap<String, String>();
		
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		
		// The returned map always has all three keys, with null values for any that were not
		// saved.
		campaignParams.put("ga_campaign", settings.getString("ga_campaign", null));
		campaignParams.put("ga_medium", settings.getString("ga_medium", null));
		campaignParams.put("ga_source", settings.getString("ga_source", null));
		
		return campaignParams;
	}
	
	private Map<String, String> getHashMapFromQuery(String query){
		Map<String, String> referralParams = new HashMap<String, String>();
		
		try {
			// The whole string is decoded before splitting, so an encoded "&" or "=" inside a
			// value acts as a separator afterwards, and "+" becomes a space.
			query = URLDecoder.decode(query, "UTF-8");
			
			String[] params = query.split("&");
			
			for(String param : params){
				// For "a=b=c" only the first two pieces are used, giving a value of "b"; a
				// repeated name keeps its last value.
				String[] pair = param.split("=");
				//skip parameters without a value
				if(pair.length < 2){
					// A bare name such as "flag" or an empty segment produces a pair shorter than
					// two and is skipped.
					continue;
				}
				String name = pair[0];
			    String value = pair[1];
			    referralParams.put(name, value);
			}
			
			
		} catch (UnsupportedEncodingException e) {
			return referralParams;
		} catch (IllegalArgumentException e) { // a malformed escape
			// Decoding happens before any put, so a malformed escape returns an empty map.
			return referralParams;
		}
		
		return referralParams;
		
	}

}
