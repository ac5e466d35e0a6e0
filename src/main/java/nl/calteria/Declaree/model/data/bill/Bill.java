/*
 * Data holder for one expense: its report link, amounts, sync state and the lists for its type.
 * Static helpers copy one bill into another, make negative local ids and sort bill lists by
 * expense date. canEdit works out from the status whether the bill may change, and
 * setSyncStatusToUpdatedIfSynced marks a bill as changed for the next sync. The JSON text form is
 * produced through JsonConverter.
 */
package nl.calteria.Declaree.model.data.bill;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Violation;
import nl.calteria.Declaree.model.data.json.JsonConverter;

/**
 * An expense. Type 0 is a normal expense, 1 mileage and 2 compensation; the mileage fields and the
 * resource, VAT and payment fields are only meaningful for their own types. Local bills use
 * negative ids from createLocalId.
 */
public class Bill {

    /**
     * Bills with these statuses are filed, approved or processed and can't be removed.
     */
    public static final Integer[] NOT_DELETED_STATUSES = {Status.FILLED, Status.APPROVED, Status.PROCESSED};

    /**
     * Negative while the bill exists only on this device; see createLocalId.
     */
    private long mId;
    /**
     * New bills belong to no report.
     */
    private long mReportId = Report.UNKNOWN_ID;
    /**
     * Kept alongside mReportId. Callers set both when they put a bill into a report and reset both
     * when they take it out.
     */
    private Report mReport;
    private String mDescription;
    private double mAmount;
    private Category mCategory;
    private Tag mTag1;
    private Tag mTag2;
    /**
     * Compared with NOT_DELETED_STATUSES by canEdit.
     */
    private int mStatus;
    private String mCurrency;
    private String mComment;
    private int mType;
    /**
     * 0 new/local, 1 synced, 2 updated. Starts at 1, the same default the JSON reader uses.
     */
    private int mSyncStatus = 1;
    private String mHash;
    private boolean mIsBillable;
    private List<Violation> mViolations = new ArrayList<>();
    private long mExpenseDate;
    private long mCreationDate;
    private long mModifiedDate;

    private boolean mIsRoundtrip;
    private int mUnit;
    private double mDistance;
    private MileageRate mMileageRate;
    private List<Location> mLocationList = new ArrayList<>();

    /**
     * The resource and VAT lists have no setters, so callers fill them through the lists their
     * getters return.
     */
    private List<Resource> mResourceList = new ArrayList<>();
    private List<Vat> mVatList = new ArrayList<>();
    private PaymentMethod mPaymentMethod;

    private double mNumber;
    private double mCharge;
    private CompensationType mCompensationType;

    /**
     * The form without "report", which JsonConverter.newBill(String) reads back.
     */
    @Override
    public String toString() {
        // Builds fresh JSON on every call, so even logging a bill runs a full conversion.
        return JsonConverter.newBill(this).toString();
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getReportId() {
        return mReportId;
    }

    public void setReportId(long reportId) {
        mReportId = reportId;
    }

    public Report getReport() {
        return mReport;
    }

    public void setReport(Report report) {
        mReport = report;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public Tag getTag1() {
        return mTag1;
    }

    public void setTag1(Tag tag1) {
        mTag1 = tag1;
    }

    public Tag getTag2() {
        return mTag2;
    }

    public void setTag2(Tag tag2) {
        mTag2 = tag2;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        mSyncStatus = syncStatus;
    }

    /**
     * Only synced (1) becomes updated (2); a bill never sent stays new.
     */
    public void setSyncStatusToUpdatedIfSynced() {
        // Status 1 becomes 2. Status 0 stays 0, so the bill is still sent as new, and 2 stays 2.
        if (mSyncStatus == 1) {
            mSyncStatus = 2;
        }
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String hash) {
        mHash = hash;
    }

    public boolean isBillable() {
        return mIsBillable;
    }

    public void setIsBillable(boolean isBillable) {
        mIsBillable = isBillable;
    }

    /**
     * Returns the field itself, so changes made through the returned list change this bill.
     */
    public @NonNull List<Violation> getViolations() {
        return mViolations;
    }

    public void setViolations(List<Violation> violations) {
        mViolations = violations;
    }

    public long getExpenseDate() {
        return mExpenseDate;
    }

    public void setExpenseDate(long expenseDate) {
        mExpenseDate = expenseDate;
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

    public boolean isRoundtrip() {
        return mIsRoundtrip;
    }

    public void setRoundtrip(boolean isRoundtrip) {
        mIsRoundtrip = isRoundtrip;
    }

    public int getUnit() {
        return mUnit;
    }

    public void setUnit(int unit) {
        mUnit = unit;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public MileageRate getMileageRate() {
        return mMileageRate;
    }

    public void setMileageRate(MileageRate mileageRate) {
        mMileageRate = mileageRate;
    }

    /**
     * Returns the live list, an ArrayList unless setLocationList was given another kind.
     */
    public @NonNull List<Location> getLocationList() {
        return mLocationList;
    }

    public void setLocationList(List<Location> locationList) {
        mLocationList = locationList;
    }

    public @NonNull List<Resource> getResourceList() {
        return mResourceList;
    }

    public @NonNull List<Vat> getVatList() {
        return mVatList;
    }

    public PaymentMethod getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public double getNumber() {
        return mNumber;
    }

    public void setNumber(double number) {
        mNumber = number;
    }

    public double getCharge() {
        return mCharge;
    }

    public void setCharge(double charge) {
        mCharge = charge;
    }

    public CompensationType getCompensationType() {
        return mCompensationType;
    }

    public void setCompensationType(CompensationType compensationType) {
        mCompensationType = compensationType;
    }

    /**
     * Editable while not filed, approved or processed, i.e. new, draft or rejected bills.
     */
    public boolean canEdit() {
        // mStatus is boxed to an Integer and matched with equals, so statuses compare by value. A
        // status equal to one of the three listed returns false; every other value returns true.
        return !Arrays.asList(NOT_DELETED_STATUSES).contains(mStatus);
    }

    /**
     * For example, at 1000 ms since the epoch the id is -1000.
     */
    public static long createLocalId() {
        // Negative millis, like Report.createLocalId, so the sync can tell local ids apart.
        return System.currentTimeMillis() * -1;
    }

    /**
     * Copies every field of src into dst. The lists are copied into new lists, the objects in them
     * and the other objects are shared. src and dst may be the same bill.
     */
    public static void clone(Bill src, Bill dst) {
        // Each field is assigned directly from src. The new lists are built from src's lists
        // before they are stored in dst, so passing the same bill twice just replaces its lists
        // with equal copies.
        dst.mId = src.mId;
        dst.mReportId = src.mReportId;
        dst.mReport = src.mReport;
        dst.mDescription = src.mDescription;
        dst.mAmount = src.mAmount;
        dst.mCategory = src.mCategory;
        dst.mTag1 = src.mTag1;
        dst.mTag2 = src.mTag2;
        dst.mStatus = src.mStatus;
        dst.mCurrency = src.mCurrency;
        dst.mComment = src.mComment;
        dst.mType = src.mType;
        dst.mSyncStatus = src.mSyncStatus;
        dst.mHash = src.mHash;
        dst.mIsBillable = src.mIsBillable;
        // A new ArrayList, so adding to or removing from dst's list leaves src's list unchanged.
        dst.mViolations = new ArrayList<>(src.mViolations);
        dst.mExpenseDate = src.mExpenseDate;
        dst.mCreationDate = src.mCreationDate;
        dst.mModifiedDate = src.mModifiedDate;
        dst.mIsRoundtrip = src.mIsRoundtrip;
        dst.mUnit = src.mUnit;
        dst.mDistance = src.mDistance;
        dst.mMileageRate = src.mMileageRate;
        dst.mLocationList = new ArrayList<>(src.mLocationList);
        dst.mResourceList = new ArrayList<>(src.mResourceList);
        dst.mVatList = new ArrayList<>(src.mVatList);
        dst.mPaymentMethod = src.mPaymentMethod;
        dst.mNumber = src.mNumber;
        dst.mCharge = src.mCharge;
        dst.mCompensationType = src.mCompensationType;
    }

    /**
     * Collections.sort is stable, so bills with the same expense date keep their relative order.
     */
    public static void sortBillsByExpenseDate(List<Bill> billsList) {
        // Sorts in place, newest first. A null or empty list is left untouched.
        if (billsList != null && !billsList.isEmpty()) {
            //  descending
            Collections.sort(billsList, new Comparator<Bill>() {
                @Override
                public int compare(Bill lhs, Bill rhs) {
                    // The arguments are swapped to get descending order. For lhs 100 and rhs 200
                    // the result is positive, so 200 sorts first. Long.compareTo avoids the
                    // overflow that subtracting the two values could cause.
                    return Long.valueOf(rhs.getExpenseDate()).compareTo(lhs.getExpenseDate());
                }
            });
        }
    }
}
