package mobi.ixvavio.rnd.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The state UpdateNicknameTask shares with its dialog listeners.
 */
public class UpdateNicknameTaskData {
	public Context context;
	public String nickname;
	public String newNickname;
	public ProgressDialog progressDialog;
}
