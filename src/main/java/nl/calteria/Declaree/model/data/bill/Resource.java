package nl.calteria.Declaree.model.data.bill;

import nl.calteria.Declaree.model.data.json.JsonConverter;

/**
 * A receipt image stored on the server. Id -1 means no image.
 */
public class Resource {

    private int mId = -1;
    private String mName;

    @Override
    public String toString() {
        return JsonConverter.newResource(this).toString();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
