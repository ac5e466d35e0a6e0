/*
 * Holds an approver's id, username, email and full name. A null approver and one whose id is
 * UNKNOWN_ID both count as empty. Static helpers compare two approvers by email and build an
 * approver whose only field set is the manager id taken from a tag.
 */
package nl.calteria.Declaree.model.data;

import android.support.annotation.Nullable;
import android.util.Patterns;

import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.utils.log.L;

public class Approver {

    /**
     * A new Approver keeps id 0 until setId is called, so it counts as empty until an id is
     * assigned.
     */
    public static final int UNKNOWN_ID = 0;

    private long mId;
    private String mUsername;
    private String mEmail;
    private String mFullName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getDisplayName() {
        // A username that matches Android's email pattern is shown alone, while any other username
        // is shown after the full name, e.g. "Full Name (user1)".
        return (Patterns.EMAIL_ADDRESS.matcher(mUsername).matches()) ? mUsername : mFullName + " (" + mUsername + ")";
    }

    public static boolean isEmpty(Approver approver) {
        return approver == null || approver.getId() == UNKNOWN_ID;
    }

    public static boolean hasSameEmails(@Nullable Approver one, @Nullable Approver two) {
        String fstEmail = (one != null) ? one.getEmail() : null;
        String secEmail = (two != null) ? two.getEmail() : null;
        if(fstEmail!= null) {
            L.e("fstEmail" + fstEmail);
            L.e("secEmail" + secEmail);
        }
        // Returns true only when the first email is non-null and equal to the second, so two
        // approvers that both lack an email give false.
        return fstEmail != null && fstEmail.equals(secEmail);
    }

    public static Approver createApprover(@Nullable Tag tag) {
        Approver approver = new Approver();
        // With an empty tag the id stays UNKNOWN_ID, so Approver.isEmpty returns true for the
        // result.
        if(!Tag.isEmpty(tag)) approver.setId(tag.getManagerId());
        return approver;
    }
}
