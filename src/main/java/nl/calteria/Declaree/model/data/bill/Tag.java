/*
 * Tag is a settings item carrying an id, a parent id, a manager id, an index, a name, flags, a
 * list of type codes and a list of groups. Its type list is what TypeItemGenerator filters on.
 * getData exposes only the id and name, which SettingsItemComparator sorts by. createNoneTag
 * builds a placeholder that isEmpty reports as empty, because its id is UNKNOWN_ID. clone builds a
 * separate tag with its own lists. toString renders the tag through JsonConverter.
 */
package nl.calteria.Declaree.model.data.bill;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.Group;
import nl.calteria.Declaree.model.data.json.JsonConverter;

public class Tag implements SettingsItem, TypeItemGenerator.Interface {

  /**
   * Zero is used as the default id, parent id and manager id; isEmpty treats a tag with this id as
   * empty.
   */
  public static final int UNKNOWN_ID = 0;

  private long mId = UNKNOWN_ID;
  private long mParentId = UNKNOWN_ID;
  private long mManagerId = UNKNOWN_ID;
  private int mIndex;
  private String mName;
  private boolean mIsEnabled;
  private boolean mHasChildren;
  private List<Integer> mTypes = new ArrayList<>();
  private List<Group> mGroups = new ArrayList<>();

  public Tag() {
  }

  public long getParentId() {
    return mParentId;
  }

  public void setParentId(long parentId) {
    mParentId = parentId;
  }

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

  public boolean isEnabled() {
    return mIsEnabled;
  }

  public void setIsEnabled(boolean isEnabled) {
    mIsEnabled = isEnabled;
  }

  public boolean isHasChildren() {
    return mHasChildren;
  }

  public void setHasChildren(boolean hasChildren) {
    mHasChildren = hasChildren;
  }

  public long getManagerId() {
    return mManagerId;
  }

  public void setManagerId(long managerId) {
    this.mManagerId = managerId;
  }

  /**
   * Only positive ids count, so the default 0 or any negative value gives false.
   */
  public boolean hasManager() {
    return mManagerId > 0;
  }

  @NonNull
  @Override
  public List<Integer> getTypes() {
    // Returns the tag's own list, so callers that change it change the tag.
    return mTypes;
  }

  public List<Group> getGroups() {
    return mGroups;
  }

  /**
   * The name comes from the R.string.None resource. Since the id is UNKNOWN_ID, isEmpty returns
   * true for this tag even though it is enabled.
   */
  public static Tag createNoneTag(Context context) {
    Tag tag = new Tag();
    tag.setId(UNKNOWN_ID);
    tag.setParentId(UNKNOWN_ID);
    tag.setManagerId(UNKNOWN_ID);
    tag.setName(context.getString(R.string.None));
    tag.setIsEnabled(true);
    tag.setIndex(0);
    return tag;
  }

  @Override
  public int getViewType() {
    return ITEM_SINGLE_TITLE;
  }

  @Override
  public Data getData() {
    // A new Data is built on each call, holding only the id and name.
    Data data = new Data();
    data.setId(mId);
    data.setName(mName);
    return data;
  }

  @Override
  public String toString() {
    return JsonConverter.newTag(this).toString();
  }

  /**
   * Returns null for null input. Types are copied into the new tag's own list. Each group is
   * copied into a new Group by Group.clone, so adding or removing list entries on one tag does not
   * affect the other.
   */
  public static Tag clone(Tag copyFrom) {
    Tag copyTo = null;

    if (copyFrom != null) {
      copyTo = new Tag();
      copyTo.mId = copyFrom.mId;
      copyTo.mParentId = copyFrom.mParentId;
      copyTo.mManagerId = copyFrom.mManagerId;
      copyTo.mIndex = copyFrom.mIndex;
      copyTo.mName = copyFrom.mName;
      copyTo.mIsEnabled = copyFrom.mIsEnabled;
      copyTo.mHasChildren = copyFrom.mHasChildren;
      copyTo.mTypes.clear();
      for (Integer item : copyFrom.mTypes) {
        copyTo.mTypes.add(item);
      }
      copyTo.mGroups.clear();
      for (Group item : copyFrom.mGroups) {
        Group newGroup = new Group();
        Group.clone(item, newGroup);
        copyTo.mGroups.add(newGroup);
      }
    }

    return copyTo;
  }

  /**
   * True for null, and for any tag whose id is 0, such as the none tag.
   */
  public static boolean isEmpty(Tag tag) {
    return tag == null || tag.getId() == UNKNOWN_ID;
  }
}
