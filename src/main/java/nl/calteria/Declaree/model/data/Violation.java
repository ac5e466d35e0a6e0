package nl.calteria.Declaree.model.data;

/**
 * A policy warning the server attached to a bill or report.
 */
public class Violation {

    private int mId;
    private String mDescription;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
