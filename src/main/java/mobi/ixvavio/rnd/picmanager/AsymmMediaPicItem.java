package mobi.ixvavio.rnd.picmanager;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.ixvavio.rnd.utils.asymmetricgridview.model.AsymmetricItem;

/**
 * One picture of the picture manager grid: the fields of a MediaPicItem that the grid shows, plus
 * the columns and rows it covers. emptyProfile marks the placeholder shown when no profile picture
 * is set.
 */
public class AsymmMediaPicItem implements AsymmetricItem {

    private String code;
    private String fullSizeUrl;
    private String approvalType;
    private boolean profilePic;
    private boolean emptyProfile;
    private int columnSpan;
    private int rowSpan;
    private int position;

    public AsymmMediaPicItem(int columnSpan, int rowSpan, int position) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.position = position;
    }

    private AsymmMediaPicItem(Parcel in) {
        code = in.readString();
        fullSizeUrl = in.readString();
        approvalType = in.readString();
        profilePic = in.readByte() != 0;
        emptyProfile = in.readByte() != 0;
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        position = in.readInt();
    }

    public void setCode(String code) {
        this.code = code;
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

    public boolean isEmptyProfile() {
        return emptyProfile;
    }

    public void setEmptyProfile(boolean emptyProfile) {
        this.emptyProfile = emptyProfile;
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(fullSizeUrl);
        dest.writeString(approvalType);
        dest.writeByte((byte) (profilePic ? 1 : 0));
        dest.writeByte((byte) (emptyProfile ? 1 : 0));
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<AsymmMediaPicItem> CREATOR = new Parcelable.Creator<AsymmMediaPicItem>() {
        @Override
        public AsymmMediaPicItem createFromParcel(Parcel in) {
            return new AsymmMediaPicItem(in);
        }

        @Override
        public AsymmMediaPicItem[] newArray(int size) {
            return new AsymmMediaPicItem[size];
        }
    };
}
