package mobi.ixvavio.rnd.domain.api.response;

/**
 * The session/login answer read through callServer: the same license and payload as
 * SessionLoginResponse.
 */
public class LoginResponse extends SessionLoginResponse {
}
