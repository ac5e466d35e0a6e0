package nl.calteria.Declaree.model.data.bill;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stop of a mileage trip. Order 1 is the start and the highest order the destination. The
 * parcel carries every field, including the custom flag, which JSON and the database leave out.
 */
public class Location implements Parcelable {

    private int mId;
    private String mCity;
    private String mAddress;
    /**
     * 0/0 means the location still has to be geocoded.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    private String mLabel;
    private String mQuery;
    private int mOrder;
    private long mDate;
    private boolean mIsCustomLocation;

    public Location() {
    }

    private Location(Parcel in) {
        mId = in.readInt();
        mCity = in.readString();
        mAddress = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mLabel = in.readString();
        mQuery = in.readString();
        mOrder = in.readInt();
        mDate = in.readLong();
        mIsCustomLocation = in.readInt() != 0;
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mCity);
        dest.writeString(mAddress);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeString(mLabel);
        dest.writeString(mQuery);
        dest.writeInt(mOrder);
        dest.writeLong(mDate);
        dest.writeInt(mIsCustomLocation ? 1 : 0);
    }

    /**
     * The address, which is also what the search screen stores as the query.
     */
    @Override
    public String toString() {
        return mAddress;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        mDate = date;
    }

    public boolean isCustomLocation() {
        return mIsCustomLocation;
    }

    public void setCustomLocation(boolean isCustomLocation) {
        mIsCustomLocation = isCustomLocation;
    }

    /**
     * The label when there is one, else the address, else the query. Null and "" both count as
     * missing, since the JSON reader gives "" for absent keys.
     */
    public String getAddressToDisplay() {
        if (mLabel != null && !mLabel.isEmpty()) {
            return mLabel;
        }
        if (mAddress != null && !mAddress.isEmpty()) {
            return mAddress;
        }
        return mQuery;
    }
}
