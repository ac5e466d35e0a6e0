/*
 * Filters a list of items by an integer type code, where each item supplies its own list of type
 * codes through the nested Interface.
 */
package nl.calteria.Declaree.model.data.bill;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TypeItemGenerator<ReturnType extends TypeItemGenerator.Interface> {

  private List<ReturnType> mData;

  public TypeItemGenerator(List<ReturnType> data) {
    this.mData = data;
  }

  public List<ReturnType> prepareTypeData(int currentType, int allType) {

    List<ReturnType> result = new ArrayList<>();
    if (currentType == allType) {
      // For the "all" type, this returns the backing list itself, not a copy.
      result = mData;
    } else {
      for (ReturnType typeItem : mData) {
        List<Integer> types = typeItem.getTypes();
        // An item with no types matches every type. For example, types [] or [2, 5] both pass when
        // currentType is 5.
        if (types.size() == 0 || types.contains(currentType)) {
          result.add(typeItem);
        }
      }
    }
    return result;
  }

  public interface Interface {

    @NonNull
    List<Integer> getTypes();
  }
}
