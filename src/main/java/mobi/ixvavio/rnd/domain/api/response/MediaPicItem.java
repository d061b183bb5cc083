package mobi.ixvavio.rnd.domain.api.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the user's gallery. fullSizeUrl already carries a query string, so callers
 * append "&..." to it. approvalType is "approved" or "pending" from the server, or "uploading"
 * on the client; selected is client-side only. A parcel carries every field, so the list can go
 * to the picture slider in an Intent.
 */
public class MediaPicItem implements Parcelable {

	private String code;
	private String url;
	private String fullSizeUrl;
	private String approvalType;
	private boolean profilePic;
	private boolean selected;

	public MediaPicItem() { }

	protected MediaPicItem(Parcel in) {
		code = in.readString();
		url = in.readString();
		fullSizeUrl = in.readString();
		approvalType = in.readString();
		profilePic = in.readInt() != 0;
		selected = in.readInt() != 0;
	}

	public static final Parcelable.Creator<MediaPicItem> CREATOR = new Parcelable.Creator<MediaPicItem>() {
		@Override
		public MediaPicItem createFromParcel(Parcel in) {
			return new MediaPicItem(in);
		}

		@Override
		public MediaPicItem[] newArray(int size) {
			return new MediaPicItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(url);
		dest.writeString(fullSizeUrl);
		dest.writeString(approvalType);
		dest.writeInt(profilePic ? 1 : 0);
		dest.writeInt(selected ? 1 : 0);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUrl() {
		return url;
	}

	public String getFullSizeUrl() {
		return fullSizeUrl;
	}

	public void setFullSizeUrl(String fullSizeUrl) {
		this.fullSizeUrl = fullSizeUrl;
	}

	public String getApprovalType() {
		return approvalType;
	}

	public void setApprovalType(String approvalType) {
		this.approvalType = approvalType;
	}

	public boolean isProfilePic() {
		return profilePic;
	}

	public void setProfilePic(boolean profilePic) {
		this.profilePic = profilePic;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
