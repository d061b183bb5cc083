/*
 * Wraps the app's server endpoints, one method each. Each method builds a path with a URL-encoded
 * query, attaches the current session id and returns a parsed response. The sessionId field is
 * state shared by every call: the constructor seeds it from preferences, session start and restart
 * replace it, and every later request carries it. Most methods go through callServer, which starts
 * a new session and repeats the request on E_SESSION_EXPIRED, or logs in again with the stored
 * credentials on E_NOT_LOGGED_IN. Typed requests such as uploads go through makeApiCall, which
 * recovers the same way through sessionRestart and sessionReLogin.
 */
package mobi.ixvavio.rnd.apicalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.ixvavio.rnd.api.ApiGateway;
import mobi.ixvavio.rnd.api.ApiRequest;
import mobi.ixvavio.rnd.api.ApiResponse;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.api.requests.BaseApiRequest;
import mobi.ixvavio.rnd.domain.api.requests.MediaUploadApiRequest;
import mobi.ixvavio.rnd.domain.api.requests.SessionLoginApiRequest;
import mobi.ixvavio.rnd.domain.api.requests.SessionStartApiRequest;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.domain.api.response.BuddyListGetListResponse;
import mobi.ixvavio.rnd.domain.api.response.CarouselFeedItemsApiResponse;
import mobi.ixvavio.rnd.domain.api.response.ConversationAdapterGetListResponse;
import mobi.ixvavio.rnd.domain.api.response.ConversationGetListResponse;
import mobi.ixvavio.rnd.domain.api.response.LoginResponse;
import mobi.ixvavio.rnd.domain.api.response.MediaGetProfilePicResponse;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.domain.api.response.MediaShowResponse;
import mobi.ixvavio.rnd.domain.api.response.MediaUploadResponse;
import mobi.ixvavio.rnd.domain.api.response.PimpPreviewResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileFieldsResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileGetDetectedCountryResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileGetProfileInfoResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateLocationResponse;
import mobi.ixvavio.rnd.domain.api.response.ProfileUpdateResponse;
import mobi.ixvavio.rnd.domain.api.response.RegisterResponse;
import mobi.ixvavio.rnd.domain.api.response.RegistrationUpdateUpdateNicknameResponse;
import mobi.ixvavio.rnd.domain.api.response.RegistrationUpdateUpdatePasswordResponse;
import mobi.ixvavio.rnd.domain.api.response.RegistrationsGetRegistrationInfoResponse;
import mobi.ixvavio.rnd.domain.api.response.SessionLoginResponse;
import mobi.ixvavio.rnd.domain.api.response.SessionResponse;
import mobi.ixvavio.rnd.domain.api.response.SessionStartResponse;
import mobi.ixvavio.rnd.domain.api.response.SettingsGetSettingsResponse;
import mobi.ixvavio.rnd.domain.api.response.SubscriptionIsSubscribedResponse;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.AbstractCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.CarouselItemsComparable;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.ConversationCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.exceptions.AuthenticationExpired;
import mobi.ixvavio.rnd.exceptions.SessionExpired;
import mobi.ixvavio.rnd.utils.Installation;
import mobi.ixvavio.rnd.utils.LogUtil;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.api.ApiManager;
import rnd.utilitylibrary.api.ApiParseException;
import rnd.utilitylibrary.api.JsonParser;

public class ApiCallService {
    /**
     * Used only by makeApiCall; callServer sends its requests through ApiManager instead.
     */
    private ApiGateway apiGateway = new ApiGateway();
    /**
     * Current session id, sent with every request. "-" is the placeholder sent when no session is
     * held, as in session start and restart.
     */
    private String sessionId;
    /**
     * Read from AppProperties in the constructor. It is used only to build the logged URL and to
     * initialise ApiManager.
     */
    private String baseUrl;

    /**
     * These fields hold the device values sent as query parameters on every session start.
     * getSessionParameters reads them, and sessionRestart passes them on.
     */
    private String userAgent;
    private String installationId;
    private String inlineImageWidth;
    private String inlineImageHeight;
    private String version;
    private String versionName;
    private String downloadStore;
    /**
     * Set once the downloadStore preference has been read, so the read is not repeated.
     */
    private boolean gotDownloadStore;

    /**
     * Order matters here: the session id and the stored credentials are loaded before anything can
     * call the server. The base URL is set on ApiManager last, before any request is made.
     */
    public ApiCallService(SharedPreferences settings, Context context){
        this.setUpSessionId(settings);

        // Credentials come from preferences only when a username was saved. password, countryCode
        // and registrationId may still be null here, and buildLoginRequest will then refuse to
        // build a login.
        if(username==null && settings.getString("username", null) !=null){
            this.setLogin(settings.getString("username", null), settings.getString("password", null), settings.getString("countryCode", null), settings.getString("registrationId", null));
        }

        if(versionName==null){ // session parameters not set up yet
            userAgent = System.getProperty("http.agent");
            installationId = Installation.id(context);
            // Width and height are both the value GraphicUtility.getDips returns for 80 with this
            // context, turned into a string for the query.
            inlineImageWidth = String.valueOf(GraphicUtility.getDips(80, context));
            inlineImageHeight =  String.valueOf(GraphicUtility.getDips(80, context));
            version = "android";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The app's own versionName from the package manager is sent as version_name.
                // "default" is used if the package cannot be found.
                versionName = pInfo.versionName;

            }catch (PackageManager.NameNotFoundException ex){
                versionName = "default";
            }
        }

        if(!gotDownloadStore){
            // May stay null, and then getSessionParameters leaves the appstore parameter out.
            downloadStore = settings.getString("downloadStore", null);
            gotDownloadStore = true;
        }

        // A baseUrl entry in AppProperties overrides the built-in default. The same value is
        // handed to ApiManager so that the URL callServer logs matches the one it calls.
        baseUrl = AppProperties.getInstance(context).getProperty("baseUrl", "https://chatapp.example/api/");
        ApiManager.getInstance().initialiseBaseUrl(baseUrl);
    }

    private void setUpSessionId(SharedPreferences settings){
        // "-" is the default when no id has been stored, the same placeholder used for a request
        // without a session.
        String sharedPrefsSessionId = settings.getString("sessionId", "-");
        // The stored id is taken only when the field is blank, so an id already held by this
        // object wins over preferences.
        if(StringUtility.isEmptyOrWhitespace(sessionId)){
            sessionId = settings.getString("sessionId", "-");
        }

        // Nothing is written when the field holds the stored id or the "-" placeholder.
        if(!sessionId.equals(sharedPrefsSessionId) && !"-".equals(sessionId)){
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("sessionId", sessionId);
        }
    }

    /**
     * Overwrites every session parameter, downloadStore included. Passing null for downloadStore
     * therefore drops appstore from later session starts.
     */
    private void setSession(String userAgent, String installationId, String inlineImageWidth, String inlineImageHeight, String version, String versionName, String downloadStore){
        this.userAgent = userAgent;
        this.installationId = installationId;
        this.inlineImageWidth = inlineImageWidth;
        this.inlineImageHeight = inlineImageHeight;
        this.version = version;
        this.versionName = versionName;
        this.downloadStore = downloadStore;
    }

    /**
     * Credentials kept for automatic re-login. They are set by sessionLogin or loaded from
     * preferences in the constructor.
     */
    private String username, password, countryCode,registrationId;
    private void setLogin(String username, String password, String countryCode, String registrationId){
        this.username = username;
        this.password = password;
        this.countryCode = countryCode;
        this.registrationId = registrationId;
    }

    private Map<String, String> getSessionParameters(){
        // A new map on each call, so callers may add to it without touching the fields.
        Map<String, String> parameters = new HashMap<String, String>();
        // Null values can be put here safely: generateMethodCall skips entries whose value is
        // null.
        parameters.put("user_agent", this.userAgent);
        parameters.put("installation_id", this.installationId);
        parameters.put("inline_image_width", this.inlineImageWidth);
        parameters.put("inline_image_height", this.inlineImageHeight);
        parameters.put("version", this.version);
        parameters.put("version_name", this.versionName);
        // appstore is the only key left out of the map when its value is null.
        if(downloadStore!=null){
            parameters.put("appstore", this.downloadStore);
        }
        return parameters;
    }

    /** SESSION RELATED**/
    public SessionResponse sessionStart(String userAgent, String installationId,String inlineImageWidth, String inlineImageHeight,String version, String versionName, String downloadStore) {
        // Stores the given values first, so later automatic session restarts reuse them.
        this.setSession(userAgent, installationId, inlineImageWidth, inlineImageHeight, version, versionName, downloadStore);
        return this.makeSessionStartCall();
    }

    public <T extends ApiResponse> T sessionRestart(Class<T> responseClass, ApiRequest originalRequest) {

        // Unlike makeSessionStartCall, this typed start request is built without downloadStore,
        // and it always sends "-" as its session id.
        SessionStartApiRequest sessionStartApiRequest = new SessionStartApiRequest("-", this.userAgent, this.installationId, this.inlineImageWidth, this.inlineImageHeight, this.version, this.versionName);
        // The start request goes through makeApiCall as well, so its own expiry or login errors
        // pass through the same recovery.
        SessionStartResponse sessionResponse = makeApiCall(SessionStartResponse.class, sessionStartApiRequest);
        this.sessionId = sessionResponse.getSessionId();
        // The original request must carry the new id before it is resent, or the server would see
        // the old, expired one.
        originalRequest.setSessionId(this.sessionId);
        // The original request is sent once more through makeApiCall, which recovers again if the
        // error comes back.
        return makeApiCall(responseClass, originalRequest);
    }

    private SessionResponse makeSessionStartCall(){
        // The session id is reset to "-" before the request is built, so the start call is sent
        // without the old session. The id the server returns then replaces it.
        String apiMethodCall = "/api/session/start";
        Map<String, String> parameters = this.getSessionParameters();
        this.sessionId = "-";

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        // Goes through callServer, so a session start that itself fails with E_SESSION_EXPIRED or
        // E_NOT_LOGGED_IN is recovered there.
        SessionResponse response = this.callServer(SessionResponse.class, request);
        this.sessionId = response.getSessionId();
        return response;
    }

    public LoginResponse sessionLogin(String username, String password, String countryCode, String registrationId) {
        // The credentials are stored before the request is built, so later automatic re-logins
        // reuse them even if this login fails.
        this.setLogin(username, password, countryCode, registrationId);
        BaseApiRequest loginRequest = this.buildLoginRequest();
        return this.callServer(LoginResponse.class, loginRequest);
    }

    public LoginResponse sessionLogin(String username, String password, String countryCode, String registrationId, Map<String, String> campaignParams) {
        // The campaignParams map must not be null: HashMap.putAll throws a NullPointerException
        // when buildLoginRequest merges it.
        this.setLogin(username, password, countryCode, registrationId);
        BaseApiRequest loginRequest = this.buildLoginRequest(campaignParams);
        return this.callServer(LoginResponse.class, loginRequest);
    }

    public BaseApiResponse sessionExpire(String registrationId) {
        // Without a registration id the map stays empty and the path is sent with no query at all.
        String apiMethodCall = "/api/session/expire";
        Map<String, String> parameters = new HashMap<>();
        if (registrationId!=null) {
            parameters.put("registration_id", registrationId);
        }
        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    private BaseApiRequest buildLoginRequest(){
        // Only username, password and country are required. A null registrationId is simply left
        // out of the query by generateMethodCall.
        String methodCall = "/api/session/login";
        if (StringUtility.isEmptyOrWhitespace(this.username) ||  StringUtility.isEmptyOrWhitespace(this.password) ||  StringUtility.isEmptyOrWhitespace(this.countryCode)){
            throw new ApplicationRuntimeException("E_NOT_LOGGED_IN");
        }

        Map<String, String> parameters = this.loginParameters();

        // The current session id is attached to the login request, so the server ties the login to
        // the session already held.
        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(methodCall, parameters), this.sessionId);
        return request;
    }

    private BaseApiRequest buildLoginRequest(Map<String, String> campaignParams){
        String methodCall = "/api/session/login";
        if (StringUtility.isEmptyOrWhitespace(this.username) ||  StringUtility.isEmptyOrWhitespace(this.password) ||  StringUtility.isEmptyOrWhitespace(this.countryCode)){
            throw new ApplicationRuntimeException("E_NOT_LOGGED_IN");
        }

        Map<String, String> parameters = this.loginParameters();
        // Campaign entries are merged last, so a key they share with the login parameters replaces
        // that value; a "country" entry, for example, would override countryCode.
        parameters.putAll(campaignParams);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(methodCall, parameters), this.sessionId);
        return request;
    }

    private Map<String, String> loginParameters(){
        // Maps the stored credentials to the server's names: the username field is sent as
        // phone_number.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("phone_number", this.username);
        parameters.put("password", this.password);
        parameters.put("country", this.countryCode);
        parameters.put("registration_id", this.registrationId);
        return parameters;
    }

    /**
     * Runs when makeApiCall gets E_NOT_LOGGED_IN. It logs in with the stored credentials and
     * retries the original request at most once.
     */
    public <T extends ApiResponse> T sessionReLogin(Class<T> responseClass, ApiRequest originalRequest) {
        if (originalRequest.reLoggedIn){ // still not logged in after a re-login: another would follow without end
            throw new ApplicationRuntimeException("E_NOT_LOGGED_IN");
        }
        if (StringUtility.isEmptyOrWhitespace(this.username) ||  StringUtility.isEmptyOrWhitespace(this.password) ||  StringUtility.isEmptyOrWhitespace(this.countryCode)){
            throw new ApplicationRuntimeException("E_NOT_LOGGED_IN");
        }

        // Uses the current session id, which makeApiCall has already updated if the server
        // reported E_SESSION_EXISTS.
        SessionLoginApiRequest sessionLoginApiRequest = new SessionLoginApiRequest(this.sessionId, this.username, this.password, this.countryCode, this.registrationId);
        SessionLoginResponse sessionResponse = makeApiCall(SessionLoginResponse.class, sessionLoginApiRequest);

        // A plain E_NOT_LOGGED_IN answer to a login means the stored credentials are refused,
        // reported as AuthenticationExpired so callers can tell it from other errors.
        if ("E_NOT_LOGGED_IN".equals(sessionResponse.getError())){
            throw new AuthenticationExpired();
        }
        if (sessionResponse.getError() != null){ // a refused login would be tried again without end
            throw new ApplicationRuntimeException("E_NOT_LOGGED_IN");
        }

        // The flag is set before the retry. If the retried request gets E_NOT_LOGGED_IN again,
        // makeApiCall calls this method again, and the check at the top stops it with an
        // exception.
        originalRequest.reLoggedIn = true;
        return makeApiCall(responseClass, originalRequest);
    }

    public BaseApiResponse sessionVerifyPayloadResponse(String username, String payload){
        String apiMethodCall = "/api/session/verify-payload";
        Map<String, String> parameters = new HashMap<>();
        // Both values go into the query only when non-null, since null entries are skipped when
        // the path is built.
        parameters.put("payload", payload);
        parameters.put("username", username);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        BaseApiResponse response = this.callServer(BaseApiResponse.class, request);
        return response;
    }

    /*
     * Sends the android registration id to the server.
     * */
    public BaseApiResponse sessionUpdateReg(String registrationId){
        // A null registrationId leaves the query empty, because generateMethodCall drops null
        // values.
        String apiMethodCall = "/api/session/update-android-registration";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("registration_id",registrationId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }
    /** END SESSION RELATED**/


    /** CAROUSEL RELATED**/
    public List<AbstractCarouselItem> carouselFeedItems(String count){
        // count is passed through as given; the server decides how many items come back.
        String apiMethodCall = "/api/carousel/feed-items";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("count", count);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        CarouselFeedItemsApiResponse carouselFeedItemsApiResponse = this.callServer(CarouselFeedItemsApiResponse.class, request);
        // The seven item groups of the response are joined into one list before sorting.
        List<AbstractCarouselItem> list = new ArrayList<>();
        list.addAll(carouselFeedItemsApiResponse.getShoutoutItems());
        list.addAll(carouselFeedItemsApiResponse.getConversationItems());
        list.addAll(carouselFeedItemsApiResponse.getInterruptItems());
        list.addAll(carouselFeedItemsApiResponse.getShoutoutReplyItems());
        list.addAll(carouselFeedItemsApiResponse.getAdvertItems());
        list.addAll(carouselFeedItemsApiResponse.getOnlineNoticeItems());
        list.addAll(carouselFeedItemsApiResponse.getDeliveryReportItems());
        // Collections.sort is stable, so items the comparator ranks as equal keep the order they
        // were added in: shoutouts first, delivery reports last.
        Collections.sort(list, new CarouselItemsComparable());
        return list;
    }
    /** END CAROUSEL RELATED**/


    /** SEND RELATED**/
    public BaseApiResponse sendShoutout(String text, String attachmentid){
        // attachment_id is sent only when an attachment is given. For example, text "hi there"
        // with attachment "7" becomes a query such as text=hi+there&attachment_id=7, in whatever
        // order the HashMap yields.
        String apiMethodCall = "/api/send/shoutout";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);
        if(attachmentid!=null){
            parameters.put("attachment_id", attachmentid);
        }

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse sendShoutoutReply(String text, String shoutoutId){
        // Both parameters are always put in the map, but a null one is still left out of the query
        // when generateMethodCall builds it.
        String apiMethodCall = "/api/send/shoutout-reply";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);
        parameters.put("shoutout_id", shoutoutId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse sendConversationMessage(String text, String conversationId, String attachmentid){
        // The conversation is chosen by conversation_id. The attachment is optional, as in
        // sendShoutout.
        String apiMethodCall = "/api/send/conversation-message";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);
        parameters.put("conversation_id", conversationId);
        if(attachmentid!=null){
            parameters.put("attachment_id", attachmentid);
        }

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse sendOfflineMessage(String text, String buddyId){
        // Addresses the message by buddy_id rather than by conversation.
        String apiMethodCall = "/api/send/send-offline-message";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);
        parameters.put("buddy_id", buddyId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse sendStartBuddyConversation(String text, String buddyId, String attachmentId){
        // Same buddy-addressed form as sendOfflineMessage, with an optional attachment as in
        // sendShoutout.
        String apiMethodCall = "/api/send/start-buddy-conversation";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);
        parameters.put("buddy_id", buddyId);
        if(attachmentId!=null){
            parameters.put("attachment_id", attachmentId);
        }

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    // pimp messages
    public PimpPreviewResponse sendGetPimpPreviews(String text){
        // The text is sent as given and the server's previews come back as a PimpPreviewResponse.
        String apiMethodCall = "/api/send/get-pimp-previews";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("text", text);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(PimpPreviewResponse.class, request);
    }
    /** END SEND RELATED**/


    /** CONVERSATION RELATED**/
    public BaseApiResponse conversationClose(String conversationId){
        // Closes one conversation by id. On session errors the call is repeated by callServer.
        String apiMethodCall = "/api/conversation/close";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("conversation_id", conversationId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }
    /** END CONVERSATION RELATED */

    public BaseApiResponse closeMultipleConversations(String conversationIds) {
        // conversationIds is sent as one query value exactly as given; any joining of several ids
        // is left to the caller.
        String apiMethodCall = "/api/conversation/multiple-close";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("conversation_ids", conversationIds);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    /*BUDDY RELATED*/
    public List<BuddyCarouselItem> buddyListGetList(String page) {
        // The page number is sent as a string, unchanged.
        String apiMethodCall = "/api/buddy-list/get-list";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("page", page);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        BuddyListGetListResponse buddyListGetListResponse = this.callServer(BuddyListGetListResponse.class, request);
        // The items are copied into a new ArrayList, so the caller's changes to it do not touch
        // the response object's list.
        List<BuddyCarouselItem> list = new ArrayList<>();
        list.addAll(buddyListGetListResponse.getBuddyCarouselItems());
        return list;
    }
    /*END BUDDY RELATED*/

    /** MEDIA RELATED **/
    public List<MediaPicItem> mediaShow(String display, String resizeWidth, String resizeHeight) {
        // display and both resize values are sent as given; a null one is left out of the query.
        String apiMethodCall = "/api/media/show";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("display", display);
        parameters.put("resize_width", resizeWidth);
        parameters.put("resize_height", resizeHeight);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        MediaShowResponse mediaShowResponse = this.callServer(MediaShowResponse.class, request);
        // Copied into a new list, as in buddyListGetList.
        List<MediaPicItem> list = new ArrayList<>();
        list.addAll(mediaShowResponse.getMediaPicItems());
        return list;
    }

    /**
     * Uses the typed upload request, which goes through makeApiCall and ApiGateway rather than
     * callServer.
     */
    public MediaUploadResponse mediaUploadList(String picture){

        MediaUploadApiRequest mediaUploadApiRequest = new MediaUploadApiRequest(this.sessionId, picture);
        return this.makeApiCall(MediaUploadResponse.class, mediaUploadApiRequest);
    }

    /**
     * The same upload as mediaUploadList, but the body is parsed only as the base ApiResponse
     * type.
     */
    public ApiResponse mediaUpload(String picture) {
        MediaUploadApiRequest mediaUploadApiRequest = new MediaUploadApiRequest(this.sessionId, picture);
        return this.makeApiCall(ApiResponse.class, mediaUploadApiRequest);
    }

    public List<MediaPicItem> mediaShowList(String resizeWidth, String resizeHeight) {
        // Unlike mediaShow, this endpoint takes no display parameter.
        String apiMethodCall = "/api/media/show-media";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("resize_width", resizeWidth);
        parameters.put("resize_height", resizeHeight);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        MediaShowResponse mediaShowResponse = this.callServer(MediaShowResponse.class, request);
        List<MediaPicItem> list = new ArrayList<>();
        list.addAll(mediaShowResponse.getMediaPicItems());
        return list;
    }

    public BaseApiResponse mediaChooseProfilePic(String code) {
        // code selects the media item to use as the profile picture.
        String apiMethodCall = "/api/media/choose-profile-pic";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("code", code);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse mediaRemoveProfilePic() {
        String apiMethodCall = "/api/media/remove-profile-pic";

        // With a null map, generateMethodCall returns the path unchanged.
        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, null), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public MediaGetProfilePicResponse mediaGetProfilePic(String resizeWidth, String resizeHeight) {
        // The resize values are passed through as strings, unchanged.
        String apiMethodCall = "/api/media/get-profile-pic";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("resize_width", resizeWidth);
        parameters.put("resize_height", resizeHeight);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(MediaGetProfilePicResponse.class, request);
    }

    public BaseApiResponse mediaDelete(String code) {
        // code selects the media item to delete.
        String apiMethodCall = "/api/media/delete";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("code", code);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    /** END MEDIA RELATED! **/

    public List<ConversationCarouselItem> conversationGetList(String page) {
        // Shares its endpoint with adpaterConversationList; the two differ only in the response
        // class the body is parsed into.
        String apiMethodCall = "/api/conversation/get-list";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("page", page);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        ConversationGetListResponse conversationGetListResponse = this.callServer(ConversationGetListResponse.class, request);
        List<ConversationCarouselItem> list = new ArrayList<>();
        list.addAll(conversationGetListResponse.getConversations());
        return list;
    }

    public List<ConversationAdapterItem> adpaterConversationList(String page) {
        // The same request as conversationGetList, but the items are parsed as
        // ConversationAdapterItem.
        String apiMethodCall = "/api/conversation/get-list";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("page", page);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        ConversationAdapterGetListResponse conversationGetListResponse = this.callServer(ConversationAdapterGetListResponse.class, request);
        List<ConversationAdapterItem> list = new ArrayList<>();
        list.addAll(conversationGetListResponse.getConversations());
        return list;
    }

    public BaseApiResponse buddyListAddBuddy(String conversationId) {
        // The buddy is added from an existing conversation, given by its id.
        String apiMethodCall = "/api/buddy-list/add-buddy";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("conversation_id", conversationId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse buddyListAcceptBuddy(String contactsRequestId, String accept, String conversationId) {
        // accept is passed as a string and its meaning is left to the server.
        String apiMethodCall = "/api/buddy-list/accept-buddy";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("contacts_request_id", contactsRequestId);
        parameters.put("accept", accept);
        parameters.put("conversation_id", conversationId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse buddyListRemoveBuddy(String buddyId) {
        // Removes a buddy by buddy_id.
        String apiMethodCall = "/api/buddy-list/remove-buddy";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("buddy_id", buddyId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    /** HELP RELATED**/
    public BaseApiResponse helpNewFeature(String message) {
        // The message text is URL-encoded into the query like every other parameter value.
        String apiMethodCall = "/api/help/new-feature";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("message", message);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse helpReportError(String message, String activity) {
        // activity is sent next to the error message as a separate parameter.
        String apiMethodCall = "/api/help/error-feedback";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("message", message);
        parameters.put("activity", activity);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse helpReportAbuse(String message,String badWords) {
        // badWords is sent as its own bad_words parameter, next to the message.
        String apiMethodCall = "/api/help/abuse";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("message", message);
        parameters.put("bad_words",badWords);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse helpReportOther(String message) {
        // The same single-message form as helpNewFeature, sent to the other-feedback endpoint.
        String apiMethodCall = "/api/help/other-feedback";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("message", message);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }

    public BaseApiResponse helpEmailPassword(String email) {
        // Only the email goes into the query; no session parameters are added.
        String apiMethodCall = "/api/help/email-password";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(BaseApiResponse.class, request);
    }
    /** END HELP RELATED**/


    public ProfileGetProfileInfoResponse profileGetProfileInfo() {
        // Takes no parameters, so the bare path is used without passing through
        // generateMethodCall.
        String apiMethodCall = "/api/profile/get-profile-info";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(ProfileGetProfileInfoResponse.class, request);
    }

    public ProfileFieldsResponse profileFields(String countryCode) {
        String apiMethodCall = "/api/profile/fields";
        Map<String, String> parameters = new HashMap<>();
        // country_code is optional; without it the path has no query.
        if(countryCode!=null){
            parameters.put("country_code", countryCode);
        }
        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters) , this.sessionId );
        return this.callServer(ProfileFieldsResponse.class, request);
    }

    public ProfileUpdateResponse profileUpdate(String gender, String seekingGender, String dateOfBirth, String race) {
        String apiMethodCall = "/api/profile/update";

        // Each field is sent only when non-null, so one call can update any subset. For example,
        // only gender "f" gives the query gender=f.
        HashMap<String, String> parameters = new HashMap<>();
        if(gender!=null){
            parameters.put("gender", gender);
        }

        if(seekingGender!=null){
            parameters.put("seeking_gender", seekingGender);
        }

        if(dateOfBirth!=null){
            parameters.put("date_of_birth", dateOfBirth);
        }

        if(race!=null){
            parameters.put("race", race);
        }

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        return this.callServer(ProfileUpdateResponse.class, request);
    }

    public ProfileUpdateLocationResponse profileUpdateLocation(String country, String location) {
        String apiMethodCall = "/api/profile/update-location";

        HashMap<String, String> parameters = new HashMap<>();
        // country is always put in the map; location is added only when given.
        parameters.put("country", country);
        if(location!=null){
            parameters.put("location", location);
        }

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        return this.callServer(ProfileUpdateLocationResponse.class, request);
    }

    public ProfileGetDetectedCountryResponse profileGetDetectedCountry() {
        // The bare path again, as no parameters are needed.
        String apiMethodCall = "/api/profile/get-detected-country";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall , this.sessionId );
        return this.callServer(ProfileGetDetectedCountryResponse.class, request);
    }

    public ProfileGetDetectedCountryResponse profileUpdateCoordinates(double latitude, double longitude) {
        String apiMethodCall = "/api/profile/update-coordinates";

        HashMap<String, String> parameters = new HashMap<>();
        // String.valueOf gives Java's double text, so 51.5 is sent as "51.5". The reply is read as
        // a ProfileGetDetectedCountryResponse.
        parameters.put("latitude", String.valueOf(latitude));
        parameters.put("longitude", String.valueOf(longitude));

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        return this.callServer(ProfileGetDetectedCountryResponse.class, request);
    }

    public RegisterResponse register(String username, String nickname, String password, String email) {
        String apiMethodCall = "/api/registration/register";

        HashMap<String, String> parameters = new HashMap<>();
        // All four values go into the query. The password is logged only as the bare path, because
        // callServer strips the query before logging.
        parameters.put("username",username);
        parameters.put("nickname",nickname);
        parameters.put("password",password);
        parameters.put("email",email);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        return this.callServer(RegisterResponse.class, request);
    }

    public RegistrationsGetRegistrationInfoResponse registrationGetRegistrationInfo() {
        // The bare path is used, with no query.
        String apiMethodCall = "/api/registration-update/get-registration-info";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(RegistrationsGetRegistrationInfoResponse.class, request);
    }

    public RegistrationUpdateUpdateNicknameResponse registrationUpdateUpdateNickname(String nickname) {

        String apiMethodCall = "/api/registration-update/update-nickname";
        Map<String, String> parameters = new HashMap<>();
        // The new nickname is URL-encoded into the query.
        parameters.put("nickname", nickname);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(RegistrationUpdateUpdateNicknameResponse.class, request);
    }

    public RegistrationUpdateUpdatePasswordResponse registrationUpdateUpdatePassword(String oldPassword, String newPassword) {
        String apiMethodCall = "/api/registration-update/update-password";
        Map<String, String> parameters = new HashMap<>();
        // Both passwords travel in the query; callServer leaves the query out of its log line.
        parameters.put("old_password",oldPassword);
        parameters.put("new_password",newPassword);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId);
        return this.callServer(RegistrationUpdateUpdatePasswordResponse.class, request);
    }

    public SubscriptionIsSubscribedResponse subscriptionIsSubscribed() {
        // The bare path is used; the answer is parsed as a SubscriptionIsSubscribedResponse.
        String apiMethodCall = "/api/subscription/is-subscribed";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        SubscriptionIsSubscribedResponse response = this.callServer(SubscriptionIsSubscribedResponse.class, request);
        return response;
    }

    public SubscriptionIsSubscribedResponse subscriptionSync() {
        // Answers with the same response type as subscriptionIsSubscribed.
        String apiMethodCall = "/api/subscription/sync-subscription";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        SubscriptionIsSubscribedResponse response = this.callServer(SubscriptionIsSubscribedResponse.class, request);
        return response;
    }

    public SubscriptionIsSubscribedResponse subscriptionUnsubscribe(String reasonId) {
        String apiMethodCall = "/api/subscription/unsubscribe";

        HashMap<String, String> parameters = new HashMap<>();
        // reason_id is sent as given.
        parameters.put("reason_id",reasonId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        SubscriptionIsSubscribedResponse response = this.callServer(SubscriptionIsSubscribedResponse.class, request);
        return response;
    }

    public SubscriptionIsSubscribedResponse subscriptionGooglePlaySubscribe(String purchaseToken, String payload, String orderId) {
        String apiMethodCall = "/api/subscription/google-play-subscribe";

        HashMap<String, String> parameters = new HashMap<>();
        // All three purchase values are sent in the query; a null one is dropped.
        parameters.put("payload",payload);
        parameters.put("purchase_token", purchaseToken);
        parameters.put("order_id", orderId);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        SubscriptionIsSubscribedResponse response = this.callServer(SubscriptionIsSubscribedResponse.class, request);
        return response;
    }

    public SettingsGetSettingsResponse settingsGetSettings() {
        // The four settings methods all parse the reply into the same SettingsGetSettingsResponse
        // type.
        String apiMethodCall = "/api/settings/get-settings";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(SettingsGetSettingsResponse.class, request);
    }

    public SettingsGetSettingsResponse settingsToggleChatFilter() {
        // A toggle: the call carries no value and the reply holds the resulting settings.
        String apiMethodCall = "/api/settings/toggle-safe-chat";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(SettingsGetSettingsResponse.class, request);
    }

    public SettingsGetSettingsResponse settingsRestartShoutouts() {
        // Sends the bare path; the reply holds the settings.
        String apiMethodCall = "/api/settings/restart-shoutouts";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(SettingsGetSettingsResponse.class, request);
    }

    public SettingsGetSettingsResponse settingsToggleCountryFilter() {
        // A toggle like settingsToggleChatFilter, sent to the country-filter endpoint.
        String apiMethodCall = "/api/settings/toggle-country-filter";

        BaseApiRequest request = new BaseApiRequest(apiMethodCall, this.sessionId );
        return this.callServer(SettingsGetSettingsResponse.class, request);
    }

    /*API to log subscription data.
    * log_data is the log */
    public BaseApiResponse subscriptionLogSubData(String appVersion, String productId, String logType, String logData){
        // os_type is fixed to "android"; the other four values are sent as given.
        String apiMethodCall = "/api/subscription/log-sub-data";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("os_type","android");
        parameters.put("app_version", appVersion);
        parameters.put("product_id", productId);
        parameters.put("log_type", logType);
        parameters.put("log_data", logData);

        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(apiMethodCall, parameters), this.sessionId );
        BaseApiResponse response = this.callServer(BaseApiResponse.class, request);
        return response;
    }

    /**
     * Common path for every BaseApiRequest. It returns the parsed response, or the response to a
     * repeated request after the session is renewed or the user logs in again.
     */
    private <T extends BaseApiResponse> T callServer(Class<T> responseClass, BaseApiRequest apiRequest) {
            // Set on each call so that response keys such as session_id map onto camelCase fields,
            // whatever policy another caller of ApiManager has left set.
            ApiManager.getInstance().initialiseGsonNamingPolicy(JsonParser.NamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

        LogUtil.info("get url", this.baseUrl + withoutQuery(apiRequest.getApiMethodCall()));
        try {
            T apiResponse = ApiManager.getInstance().makeApiCall(responseClass, apiRequest);
            LogUtil.info("callServer resp", apiResponse.getRawResponseBody());

            // The error code decides the outcome. E_SESSION_EXISTS only adopts the server's id and
            // returns the response as it is; the two codes below lead to a retry.
            if ("E_SESSION_EXISTS".equals(apiResponse.getError())) {
                this.sessionId = apiResponse.getSessionId();
            }

            if ("E_SESSION_EXPIRED".equals(apiResponse.getError())) {
                LogUtil.info("callServer expired", apiResponse.getRawResponseBody());
                // refreshSession starts a new session and calls back into this method with the
                // updated request.
                return refreshSession(apiRequest, responseClass);

            } else if ("E_NOT_LOGGED_IN".equals(apiResponse.getError())) {
                LogUtil.info("callServer not logged in", apiResponse.getRawResponseBody());
                this.sessionId = apiResponse.getSessionId(); // the re-login call needs the returned session id
                return authenticateUser(responseClass, apiRequest);
            }
            return apiResponse;
        } catch (URISyntaxException e) {
            LogUtil.info("exceptions", "E_NO_INTERNET URISyntaxException " + e.getMessage());
            throw new ApplicationRuntimeException("E_NO_INTERNET");
        } catch (SocketTimeoutException e) {
            throw new ApplicationRuntimeException("E_SOCKET_TIMEOUT");
        } catch (IOException e) {
            LogUtil.info("exceptions", "E_NO_INTERNET IOException " + e.getMessage());
            throw new ApplicationRuntimeException("E_NO_INTERNET");
        } catch (ApiParseException e){
            throw new ApplicationRuntimeException("E_SERVER_DOWN");
        }
    }

    // query strings can carry passwords, so they are left out of the log
    private String withoutQuery(String methodCall) {
        // Example: "/api/session/login?password=x" becomes "/api/session/login"; a path with no
        // '?' is returned unchanged, and null stays null.
        if (methodCall == null) {
            return null;
        }
        int queryStart = methodCall.indexOf('?');
        return queryStart < 0 ? methodCall : methodCall.substring(0, queryStart);
    }

    /**
     * Called when a request got E_NOT_LOGGED_IN. It logs in with the stored credentials, renews
     * the session if needed, then sends the original request again.
     */
    private <T extends BaseApiResponse> T authenticateUser(Class<T> responseClass, BaseApiRequest apiRequest) throws SocketTimeoutException, URISyntaxException, IOException, ApiParseException {
        // Throws ApplicationRuntimeException("E_NOT_LOGGED_IN") when no usable credentials are
        // stored, so callServer's caller gets that exception.
        BaseApiRequest loginRequest = this.buildLoginRequest();
        LogUtil.info("re login", withoutQuery(loginRequest.getApiMethodCall()));
        // Sent through ApiManager directly rather than callServer, so a login reply is not itself
        // handled as a session error.
        LoginResponse loginResponse = ApiManager.getInstance().makeApiCall(LoginResponse.class, loginRequest);
        if ("E_NOT_LOGGED_IN".equals(loginResponse.getError())) {
            throw new AuthenticationExpired();
        }
        if ("E_SESSION_EXPIRED".equals(loginResponse.getError())) {
            LogUtil.info("authenticateUser expired", loginResponse.getRawResponseBody());
            // If the session expired during login, the request is repeated through refreshSession,
            // which ends in callServer.
            return refreshSession(apiRequest, responseClass);
        } else {
            return ApiManager.getInstance().makeApiCall(responseClass, apiRequest); // as is: callServer would log in again without end
        }
    }

    /**
     * Starts a new session with the stored device parameters, moves the request onto the new id,
     * and sends it again through callServer.
     */
    private <T extends BaseApiResponse> T refreshSession(BaseApiRequest apiRequest, Class<T> clazz) throws SocketTimeoutException, URISyntaxException, IOException, ApiParseException {
        // Reset before the start request is built, so the start call carries the "-" placeholder
        // and not the expired id.
        this.sessionId = "-";
        String methodCall = "/api/session/start";
        Map<String, String> parameters = this.getSessionParameters();
        BaseApiRequest request = new BaseApiRequest(this.generateMethodCall(methodCall, parameters), this.sessionId);
        LogUtil.info("refreshSession ", request.getApiMethodCall());
        // Sent through ApiManager directly, so the start reply is not checked for session errors
        // before its id is taken.
        SessionResponse response = ApiManager.getInstance().makeApiCall(SessionResponse.class, request);
        LogUtil.info("callServer post body refreshSession ", response.getRawResponseBody());
        this.sessionId = response.getSessionId();
        apiRequest.setSessionId(this.sessionId); // refresh the session
        apiRequest.setApiMethodCall(apiRequest.getApiMethodCall(), this.sessionId);// refresh the sessionId
        return callServer(clazz, apiRequest);
    }

    /**
     * Builds the path plus query. For example, "/api/media/delete" with code "a b" becomes
     * "/api/media/delete?code=a+b". A null or empty map returns the path unchanged.
     */
    private String generateMethodCall(String apiMethodCall, Map<String, String> parameters) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(apiMethodCall);
        // Empty before the first pair and "&" after it, so pairs are joined with no leading or
        // trailing "&".
        String seperator = "";

        if (parameters!=null && !parameters.isEmpty()) {
            stringBuilder.append("?");
            // HashMap iteration order is unspecified, so the order of query pairs can differ from
            // the order the keys were put in.
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // Entries with a null value are skipped entirely, which makes a null parameter the
                // same as one never given.
                if (parameter!=null && parameter.getValue()!=null) {
                    try {
                        // Only values are URL-encoded as UTF-8; keys are appended as written.
                        stringBuilder.append(seperator).append(parameter.getKey()).append("=").append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {}catch (NullPointerException ex){
                        throw new ApplicationRuntimeException("E_VERSION_ERROR");
                    }
                    seperator = "&";
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Common path for typed ApiRequest objects sent through ApiGateway. It copies the HTTP code
     * and raw body onto the parsed object, then applies the same session recovery as callServer.
     */
    private <T extends ApiResponse> T makeApiCall(Class<T> responseClass, ApiRequest apiRequest) {
        T object = null;
        try {
            ApiResponse results = this.apiGateway.makeRequest(apiRequest);
            // The raw body is parsed into the requested class, and the HTTP status and raw body
            // are copied onto the object so callers can inspect both.
            object = mobi.ixvavio.rnd.api.JsonParser.getJsonObject(results.getRawResponseBody(), responseClass);
            object.setHttpResponseCode(results.getHttpResponseCode());
            object.setRawResponseBody(results.getRawResponseBody());

            // Adopts the id the server reports, so later requests, including a re-login, use it.
            if ("E_SESSION_EXISTS".equals(object.getError())) {
                this.sessionId = object.getSessionId();
            }

            if ("E_SESSION_EXPIRED".equals(object.getError())) {
                // sessionRestart obtains a new session and resends the request through this
                // method.
                return this.sessionRestart(responseClass, apiRequest);
            } else if ("E_NOT_LOGGED_IN".equals(object.getError())) {
                // sessionReLogin limits this to one re-login for each request through the
                // request's reLoggedIn flag.
                return this.sessionReLogin(responseClass, apiRequest);
            }
        } catch (URISyntaxException e) {
            LogUtil.info("exceptions", "E_NO_INTERNET URISyntaxException " + e.getMessage());
            // Unlike callServer, the exceptions here keep the original message and cause next to
            // the error code.
            throw new ApplicationRuntimeException(e.getMessage(), "E_NO_INTERNET", e);
        } catch (SocketTimeoutException e) {
            throw new ApplicationRuntimeException(e.getMessage(), "E_SOCKET_TIMEOUT", e);
        } catch (IOException e) {
            LogUtil.info("exceptions", "E_NO_INTERNET IOException " + e.getMessage());
            throw new ApplicationRuntimeException(e.getMessage(), "E_NO_INTERNET", e);
        } catch(SessionExpired sessionExpired){
            return this.sessionRestart(responseClass, apiRequest);
        }
        return object;
    }

    /**
     * Lets callers read the current id, which may have changed after any call that restarted the
     * session.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Replaces the id used by every later request; "-" makes them go out without a session.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
