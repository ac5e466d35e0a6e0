/*
 * Orders settings items by the names in their data, using StringComparator. If either item or
 * either item's data is null, the pair compares as equal (zero).
 */
package nl.calteria.Declaree.model.data.bill;

import java.util.Comparator;

import nl.calteria.Declaree.utils.StringComparator;

public class SettingsItemComparator implements Comparator<SettingsItem> {
  private StringComparator mStringComparator = new StringComparator();

  @Override
  public int compare(SettingsItem lhs, SettingsItem rhs) {
    int result = 0;

    if (lhs != null && rhs != null) {
      SettingsItem.Data lhsData = lhs.getData();
      SettingsItem.Data rhsData = rhs.getData();

      if (lhsData != null && rhsData != null) {
        result = mStringComparator.compare(lhsData.getName(), rhsData.getName());
      }
    }
    return result;
  }
}
