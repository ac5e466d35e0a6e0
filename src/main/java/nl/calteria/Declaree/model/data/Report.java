/*
 * Models an expense report: totals, bill count, status, approver, sync state and violations. It
 * also keeps two pending lists of expense ids, one to add to the report and one to remove from it,
 * and addExpense and removeExpense keep any given id out of the opposite list. Static helpers turn
 * status codes into localized text and colours, sort reports newest first and make negative local
 * ids, which updateLocalIdToRemoteId later swaps for remote ids in the pending lists. The approver
 * rules read manager ids from tags: canAddExpenseWithTags checks whether an expense fits, and
 * setApproverBasedOnTagsAndBillsCount fills or clears the approver.
 */
package nl.calteria.Declaree.model.data;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.log.L;

public class Report {

    ///// <editor-fold desc="constants">

    public static final int UNKNOWN_ID = -10;

    ///// </editor-fold desc="constants">

    ///// <editor-fold desc="inner interfaces">
    public interface ReportStatus {
        /**
         * Values for mStatus; getStatus and getStatusColor map each code to a string and a colour
         * and treat any other value as OPEN.
         */
        int OPEN = 0;
        int SUBMITTED = 1;
        int REJECTED = 2;
        int PROCESSED = 3;
        int CLOSED = 4;
        int FINAL_APPROVED = 5;
    }
    /**
     * Values for mSyncStatus; setSyncStatusToUpdatedIfSynced moves only SYNCED to UPDATED.
     */
    public interface SyncStatus {
        int LOCAL = 0;
        int CREATED = 1;
        int SYNCED = 2;
        int UPDATED = 3;
    }
    ///// </editor-fold desc="inner interfaces">

    ///// <editor-fold desc="Instance Vars">

    private List<Violation> mViolations;

    private long    mId;
    private double  mValue;
    private double  mVat;
    private int     mBillCount;
    /**
     * A new report starts OPEN.
     */
    private int     mStatus = ReportStatus.OPEN;
    private String  mName;
    private long mCreationDate;
    private long mModifiedDate;
    private Approver mApprover;
    /**
     * Both pending lists stay null until the first id is added or a list is set, so readers must
     * handle null.
     */
    private List<Long> mExpensesToAddIds;
    private List<Long> mExpensesToDeleteIds;
    private List<Long> mBillIds;

    private String mHash;
    /**
     * A new report starts as LOCAL.
     */
    private int mSyncStatus = SyncStatus.LOCAL;

    ///// </editor-fold desc="Instance Vars">

    public Report() {
        // Created here so that getViolations returns a list on a fresh report.
        mViolations = new ArrayList<Violation>();
    }

    ///// <editor-fold desc="Getter & Setter">

    public @NonNull List<Violation> getViolations() {
        return mViolations;
    }

    public void setViolations(List<Violation> violations) {
        this.mViolations = violations;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public double getVat() {
        return mVat;
    }

    public void setVat(double vat) {
        mVat = vat;
    }

    public int getBillCount() {
        return mBillCount;
    }

    public void setBillCount(int billCount) {
        mBillCount = billCount;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int state) {
        mStatus = state;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(long creationDate) {
        mCreationDate = creationDate;
    }

    public long getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    public @Nullable List<Long> getExpensesToAddIds() {
        return mExpensesToAddIds;
    }

    public void setExpensesToAddIds(List<Long> billIds) {
        this.mExpensesToAddIds = billIds;
    }
    public List<Long> getExpensesToDeleteIds() {
        return mExpensesToDeleteIds;
    }

     public void addExpenseIDtoAdd(long id){
        // Creates the list on first use. Unlike addExpense, it does not drop the id from the
        // delete list and does not check for duplicates.
        if (mExpensesToAddIds == null) {
            mExpensesToAddIds = new ArrayList<>();
        }
        mExpensesToAddIds.add(id);
    }
    public void addExpenseIDToDelete(long id){
        // Creates the list on first use. Unlike removeExpense, it leaves the add list as it is.
        if (mExpensesToDeleteIds == null) {
            mExpensesToDeleteIds = new ArrayList<>();
        }
        mExpensesToDeleteIds.add(id);
    }

    public void setExpensesToDeleteIds(List<Long> billIds) {
        this.mExpensesToDeleteIds = billIds;
    }

    public List<Long> getBillIds() {
        return mBillIds;
    }

    public void setBillIds(List<Long> billIds) {
        this.mBillIds = billIds;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        this.mHash = hash;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.mSyncStatus = syncStatus;
    }

    public void setSyncStatusToUpdatedIfSynced(){
        // LOCAL, CREATED and UPDATED are left as they are.
        if (mSyncStatus == SyncStatus.SYNCED){
            mSyncStatus = SyncStatus.UPDATED;
        }
    }

    public Approver getApprover() {
        return mApprover;
    }

    public void setApprover(Approver approver) {
        this.mApprover = approver;
    }

    ///// </editor-fold desc="Getter & Setter">

    ///// <editor-fold desc="Logic">

    public static String getStatus(Context context, int status) {
        String statusString;
        // Any code not listed falls to the default and is shown as open.
        switch (status) {
            case ReportStatus.OPEN:
                statusString = context.getString(R.string.open);
                break;
            case ReportStatus.SUBMITTED:
                statusString = context.getString(R.string.submitted);
                break;
            case ReportStatus.REJECTED:
                statusString = context.getString(R.string.rejected);
                break;
            case ReportStatus.PROCESSED:
                statusString = context.getString(R.string.Processed);
                break;
            case ReportStatus.CLOSED:
                statusString = context.getString(R.string.closed);
                break;
            case ReportStatus.FINAL_APPROVED:
                statusString = context.getString(R.string.final_approved);
                break;
            default:
                statusString = context.getString(R.string.open);
        }

        return statusString;
    }

    public static int getStatusColor(Context context, int status) {
        int statusColor;
        // Unknown codes get the open colour, matching getStatus.
        switch (status) {
            case ReportStatus.OPEN:
                statusColor = context.getResources().getColor(R.color.report_open);
                break;
            case ReportStatus.SUBMITTED:
                statusColor = context.getResources().getColor(R.color.report_submitted);
                break;
            case ReportStatus.REJECTED:
                statusColor = context.getResources().getColor(R.color.report_rejected);
                break;
            case ReportStatus.PROCESSED:
                statusColor = context.getResources().getColor(R.color.report_processed);
                break;
            case ReportStatus.CLOSED:
                statusColor = context.getResources().getColor(R.color.report_closed);
                break;
            case ReportStatus.FINAL_APPROVED:
                statusColor = context.getResources().getColor(R.color.report_approved);
                break;
            default:
                statusColor = context.getResources().getColor(R.color.report_open);
        }

        return statusColor;
    }

    @Override
    public String toString() {
        // Gives the JSON form built by JsonConverter.newReport.
        return JsonConverter.newReport(this).toString();
    }

    public boolean canAddExpenseWithTags(@Nullable Tag one, @Nullable Tag another, @Nullable Approver approver) {
        // True when the tags point to the report's approver, or when the report has no bills yet
        // and either has no approver or shares the given approver's email. Example: a report with
        // approver id 7 and bill count 3 accepts tags whose managers are 7 and none, but refuses 7
        // and 9.
        return isSameApproverBasedOnTags(one, another) || (mBillCount == 0 && (Approver.isEmpty(mApprover) || Approver.hasSameEmails(mApprover, approver)));
    }

    private boolean isSameApproverBasedOnTags(Tag one, Tag another) {
        // Empty approvers and empty tags all map to UNKNOWN_ID (0), so they can be compared as
        // plain numbers.
        long reportApproverID = Approver.isEmpty(mApprover) ? Approver.UNKNOWN_ID : mApprover.getId();
        long fstID = Tag.isEmpty(one) ? Approver.UNKNOWN_ID : one.getManagerId();
        long sndID = Tag.isEmpty(another) ? Approver.UNKNOWN_ID : another.getManagerId();
        // The second tag's manager wins, and the first counts only when the second has none.
        // Example: report 7, first 7, second 0 gives true, and first 7, second 9 gives false. With
        // no report approver and no second manager, both sides are 0 and the result is true.
        return reportApproverID == sndID ? true : sndID == Approver.UNKNOWN_ID && reportApproverID == fstID;
    }

    public void setApproverBasedOnTagsAndBillsCount(Tag one, Tag another) {
        // Only fills an empty approver, preferring the second tag's manager over the first. If
        // neither tag has a manager, the approver stays empty.
        if (Approver.isEmpty(mApprover)) {
            Approver oneApprover = Approver.createApprover(one);
            Approver anotherApprover = Approver.createApprover(another);
            if (!Approver.isEmpty(anotherApprover)) mApprover = anotherApprover;
            else if (!Approver.isEmpty(oneApprover)) mApprover = oneApprover;
        }
        else if (mBillCount == 0) {
            // An approver already set on a report with no bills is cleared. With bills present, it
            // is kept.
            mApprover = null;
        }
    }

    public static Report getNoneReport(
            Activity activity) {
        Report reportNone = new Report();
        // Marks a placeholder entry with UNKNOWN_ID and a localized "None" name.
        reportNone.setId(Report.UNKNOWN_ID);
        reportNone.setName(activity.getString(R.string.None));
        return reportNone;
    }

    public void addExpense(Bill expense) {
        L.v("adding expense " + expense.getId() + " "+ expense.getDescription() + " to report "+mName);
        if (mExpensesToAddIds == null){
            mExpensesToAddIds = new ArrayList<>();
        }
        // The id is appended even if already present, so repeated adds leave duplicates.
        mExpensesToAddIds.add(expense.getId());

        if (mExpensesToDeleteIds != null){
            // The cast to Long selects List.remove(Object); without it, remove(int) would treat
            // the id as a list index. Only one matching entry is dropped.
            mExpensesToDeleteIds.remove((Long)expense.getId());
        }
    }

    public void removeExpense(Bill expense) {
        L.v("removing expense " + expense.getId() + " "+ expense.getDescription() + " to report "+mName);
        if (mExpensesToDeleteIds == null){
            mExpensesToDeleteIds = new ArrayList<>();
        }
        // Mirrors addExpense: the id is queued for removal and any pending add for it is
        // cancelled.
        mExpensesToDeleteIds.add(expense.getId());

        if (mExpensesToAddIds != null){
            mExpensesToAddIds.remove((Long)expense.getId());
        }
    }


    /**
     * remove drops only the first match. remoteID takes localId's place in each list that held it.
     */
    public void updateLocalIdToRemoteId(Long localId, Long remoteID) {
        L.v("updating local id " +localId+ " to remoteID "+remoteID);
        if (mExpensesToAddIds != null && mExpensesToAddIds.remove(localId)){
            // The remote id is appended at the end, so the list order changes. Because the
            // parameter is a Long, remove(Object) is used rather than remove by index.
            mExpensesToAddIds.add(remoteID);
        }
        if (mExpensesToDeleteIds != null && mExpensesToDeleteIds.remove(localId)){
            mExpensesToDeleteIds.add(remoteID);
        }
    }

    public void removeExpenseIdFromLists(Long id) {
        if (mExpensesToAddIds != null){
            // Drops at most one occurrence from each list, because the Long parameter selects
            // remove(Object).
            mExpensesToAddIds.remove(id);
        }
        if (mExpensesToDeleteIds != null){
            mExpensesToDeleteIds.remove(id);
        }
    }



    public void clearExpenseIdsLists() {
        // Empties the lists but keeps them, and lists that are still null stay null.
        if (mExpensesToAddIds != null){
            mExpensesToAddIds.clear();
        }
        if (mExpensesToDeleteIds != null){
            mExpensesToDeleteIds.clear();
        }
    }

    public static long createLocalId(){
        // Negates the current time, e.g. 1,700,000,000,000 ms gives -1,700,000,000,000, so local
        // ids are negative.
        return System.currentTimeMillis() * -1;
    }

    ///// </editor-fold desc="Logic">


    public static void sortReportsByCreationDate(List<Report> reportsList) {
        // Null or empty lists are left untouched. Otherwise the list is sorted in place.
        if (reportsList != null && !reportsList.isEmpty()) {
            //  descending
            Collections.sort(reportsList, new Comparator<Report>() {
                @Override
                public int compare(Report lhs, Report rhs) {
                    // Comparing rhs to lhs puts newer dates first, e.g. creation dates 100 and 200
                    // sort as 200, 100.
                    return Long.valueOf(rhs.getCreationDate()).compareTo(lhs.getCreationDate());
                }
            });
        }
    }
}
