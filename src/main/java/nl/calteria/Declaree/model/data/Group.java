package nl.calteria.Declaree.model.data;

/**
 * A user group. Groups are equal when their ids are, so List.contains finds a group by id.
 */
public class Group {

    private long mId;
    private String mName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public static void clone(Group src, Group dst) {
        dst.mId = src.mId;
        dst.mName = src.mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return mId == ((Group) o).mId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(mId).hashCode();
    }
}
