/*
 * Defines what a settings list item supplies: getViewType returns one of the layout constants and
 * getData returns the content for it. Data carries an id and name; TwoTitlesData adds a secondary
 * name and DataWithExplanation adds an explanation. Category pairs the explanation layout with
 * DataWithExplanation, while PaymentMethod and CompensationType use the single-title layout with
 * plain Data.
 */
package nl.calteria.Declaree.model.data.bill;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public interface SettingsItem {

    /**
     * View type values returned by getViewType; Category uses 1, PaymentMethod and
     * CompensationType use 0.
     */
    int ITEM_SINGLE_TITLE = 0;
    int ITEM_SINGLE_TITLE_WITH_EXPLANATION = 1;
    int ITEM_TWO_TITLES = 2;

    int getViewType();

    Data getData();

    /**
     * Shared formatter with exactly two decimals, using the default-locale symbols captured when
     * the interface is initialized; 3.5 formats as "3.50", or "3,50" where the default locale uses
     * a decimal comma.
     */
    DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));

    /**
     * Base payload with id and name; the subclasses add one string field each.
     */
    class Data {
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
    }

    class TwoTitlesData extends Data {
        private String mSecondaryName;

        public String getSecondaryName() {
            return mSecondaryName;
        }

        public void setSecondaryName(String secondaryName) {
            mSecondaryName = secondaryName;
        }
    }

    class DataWithExplanation extends Data {
        private String mExplanation;

        public String getExplanation() {
            return mExplanation;
        }

        public void setExplanation(String explanation) {
            mExplanation = explanation;
        }
    }
}
