package mobi.ixvavio.rnd.domain.api.response;

public class RegistrationsGetRegistrationInfoResponse extends BaseApiResponse {

	private String nickname;

	public String getNickname() {
		return nickname;
	}
}
