package nl.calteria.Declaree.model.data;

/**
 * A header row in the currency list, e.g. "Favorites" or a country's first letter.
 */
public class CurrencyIndex implements CurrencyBase {

    private String mIndex;

    @Override
    public int getType() {
        return TYPE_CURRENCY_INDEX;
    }

    public String getIndex() {
        return mIndex;
    }

    public void setIndex(String index) {
        mIndex = index;
    }
}
