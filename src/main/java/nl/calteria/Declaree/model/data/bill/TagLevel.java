package nl.calteria.Declaree.model.data.bill;

/**
 * The name of a tag level; index 0 is the first tag, 1 the second.
 */
public class TagLevel {

    private long mId;
    private int mIndex;
    private String mName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
