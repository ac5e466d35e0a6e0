/*
 * Distance units with an integer index, localized long and short names, and conversion between
 * kilometres and miles. The names are read through the application context when the nested Names
 * and ShortNames interfaces initialise, which happens while the constants are built.
 */
package nl.calteria.Declaree.model.data.bill;

import nl.calteria.Declaree.DeclareeApplication;
import nl.calteria.Declaree.R;

public enum Units {

  KILOMETRES(Index.kilometres, Names.kilometres, ShortNames.kilometres),
  MILES(Index.miles, Names.miles, ShortNames.miles);

  /**
   * Approximate factors. Converting 10 km to miles gives 6.21371, and converting back gives about
   * 10.0.
   */
  private final static double KM_TO_MI = 0.621371;
  private final static double MI_TO_KM = 1.60934;

  private int unitIndex;
  private String unitName;
  private String unitShortName;

  Units(int index, String name, String shortName) {
    this.unitIndex = index;
    this.unitName = name;
    this.unitShortName = shortName;
  }

  /**
   * Any index other than 1 maps to KILOMETRES; for example, 0, 5 and -1 all do.
   */
  public static Units valueOf(int index) {
    Units unit = KILOMETRES;
    if (index == Index.miles) {
      unit = MILES;
    }
    return unit;
  }

  public String getUnitName() {
    return unitName;
  }

  /**
   * Setters change state on the shared enum constant, so every user of it sees the change.
   */
  public void setUnitName(String unitName) {
    this.unitName = unitName;
  }

  public int getIndex() {
    return unitIndex;
  }

  public void setIndex(int index) {
    unitIndex = index;
  }

  public String getUnitShortName() {
    return unitShortName;
  }

  public void setUnitShortName(String unitShortName) {
    this.unitShortName = unitShortName;
  }

  /**
   * Converting to the same unit, or passing a null target, returns the value unchanged.
   */
  public double convertTo(double value, Units convertTo) {
    if (this == KILOMETRES) {
      if (convertTo == MILES) {
        value *= KM_TO_MI;
      }
    } else {
      if (convertTo == KILOMETRES) {
        value *= MI_TO_KM;
      }
    }

    return value;
  }

  public double convertTo(double value, int convertToIndex) {
    return convertTo(value, valueOf(convertToIndex));
  }

  public interface Index {
    int kilometres = 0;
    int miles = 1;
  }

  private interface Names {
    /**
     * These strings are read once, so they stay in whatever locale was active at that first
     * access.
     */
    String kilometres = DeclareeApplication.getContext().getString(R.string.kilometres);
    String miles = DeclareeApplication.getContext().getString(R.string.miles);
  }

  private interface ShortNames {
    String kilometres = DeclareeApplication.getContext().getString(R.string.km);
    String miles = DeclareeApplication.getContext().getString(R.string.mi);
  }
}
