package mobi.ixvavio.rnd.picmanager;

import android.os.Parcel;
import android.os.Parcelable;

import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.utils.asymmetricgridview.model.AsymmetricItem;

/**
 * One picture of the picture manager grid: a MediaPicItem plus the columns and rows it covers.
 * emptyProfile marks the placeholder shown when no profile picture is set.
 */
public class AsymmMediaPicItem extends MediaPicItem implements AsymmetricItem {

    private boolean emptyProfile;
    private int columnSpan;
    private int rowSpan;

    /**
     * position, the item's place in the grid list, is not kept: nothing reads it.
     */
    public AsymmMediaPicItem(int columnSpan, int rowSpan, int position) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }

    private AsymmMediaPicItem(Parcel in) {
        super(in);
        emptyProfile = in.readByte() != 0;
        columnSpan = in.readInt();
        rowSpan = in.readInt();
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
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (emptyProfile ? 1 : 0));
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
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
