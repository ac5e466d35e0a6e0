package nl.calteria.Declaree.model.data;

/**
 * A local receipt image of a bill, waiting for upload. Rows of the "path" table.
 */
public class Path {

    private long mId;
    private long mBillId;
    private String mPath;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getBillId() {
        return mBillId;
    }

    public void setBillId(long billId) {
        mBillId = billId;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }
}
