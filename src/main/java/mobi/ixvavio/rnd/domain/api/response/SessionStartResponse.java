package mobi.ixvavio.rnd.domain.api.response;

/**
 * The session/start answer read on the picture upload path: the same fields as
 * SessionStartBaseResponse.
 */
public class SessionStartResponse extends SessionStartBaseResponse {
}
