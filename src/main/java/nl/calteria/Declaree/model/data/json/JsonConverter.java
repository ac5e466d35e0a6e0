/*
 * Converts between the app's model objects (bills, reports, users, settings, categories, tags, VAT
 * entries, mileage rates, compensation types, locations and groups) and org.json objects, in both
 * directions, and builds request bodies, error logs and parsed route and place-search results.
 * Most types have a reader from JSONObject that returns a default-constructed object for null
 * input, a writer that returns an empty JSONObject for null input, and a String overload that
 * parses and then delegates. Reports differ: their reader and writer return null for null input.
 * Readers use opt* getters, so missing keys become defaults instead of exceptions. A JSONException
 * is logged through L and swallowed, so callers receive partly filled objects rather than errors.
 * A bill's type decides which group of fields is read or written: 1 selects mileage fields, 2
 * selects compensation fields, and any other value selects the payment method.
 */
package nl.calteria.Declaree.model.data.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.model.client.GetDistanceResponse;
import nl.calteria.Declaree.model.data.Approver;
import nl.calteria.Declaree.model.data.Currency;
import nl.calteria.Declaree.model.data.Group;
import nl.calteria.Declaree.model.data.Report;
import nl.calteria.Declaree.model.data.Settings;
import nl.calteria.Declaree.model.data.User;
import nl.calteria.Declaree.model.data.Violation;
import nl.calteria.Declaree.model.data.bill.Bill;
import nl.calteria.Declaree.model.data.bill.Category;
import nl.calteria.Declaree.model.data.bill.CompensationType;
import nl.calteria.Declaree.model.data.bill.Location;
import nl.calteria.Declaree.model.data.bill.MileageRate;
import nl.calteria.Declaree.model.data.bill.PaymentMethod;
import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.model.data.bill.Tag;
import nl.calteria.Declaree.model.data.bill.TagLevel;
import nl.calteria.Declaree.model.data.bill.Vat;
import nl.calteria.Declaree.utils.log.L;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

	/**
	 * SimpleDateFormat keeps mutable state while it parses or formats, and the app converts on the
	 * main thread, in background tasks and in the sync service at once, so this one shared instance
	 * takes its lock for each format and parse. Every date this class reads or writes goes
	 * through this pattern, so changing it changes the wire format of bills, reports, requests and
	 * error logs together.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US) {
		// Format and parse take the same monitor, so a parse on one thread and a format on another
		// cannot interleave over the formatter's shared calendar either.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	};

	/**
	 * Reads the "expenses" array, and a missing array gives an empty list. An entry that is not an
	 * object comes back from optJSONObject as null and still adds a default Bill through
	 * newBill(null); it is not skipped, unlike in newViolationList. rootObject must be non-null.
	 */
	public static List<Bill> newBillList(JSONObject rootObject) {

		List<Bill> billList = new ArrayList<>();

		JSONArray jsonArray = rootObject.optJSONArray("expenses");
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject billJson = jsonArray.optJSONObject(i);
				billList.add(newBill(billJson));
			}
		}

		return billList;
	}

	@NonNull
	public static List<Violation> newViolationList(JSONObject rootObject) {

		List<Violation> violationList = new ArrayList<>();

		JSONArray jsonArray = rootObject.optJSONArray("violations");
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject violationJson = jsonArray.optJSONObject(i);
				if (violationJson != null) {
					violationList.add(newViolation(violationJson));
				}
			}
		}

		return violationList;
	}

	@NonNull
	public static JSONArray newViolationList(@NonNull List<Violation> violations) {

		JSONArray jaViolations = new JSONArray();
		for (int i = 0; i < violations.size(); i++) {
			Violation violation = violations.get(i);
			jaViolations.put(newViolation(violation));
		}

		return jaViolations;
	}

	/**
	 * Reads the flat user-VAT shape under "vat_list", the same shape that newUserVat(List) writes.
	 * Only the JSONObject constructor can throw here, so an unparseable string returns an empty
	 * list.
	 */
	public static List<Vat> newUserVat(String jsonString) {

		List<Vat> userVatList = new ArrayList<>();

		try {
			JSONObject rootObject = new JSONObject(jsonString);
			JSONArray jsonArray = rootObject.optJSONArray("vat_list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject vatJson = jsonArray.optJSONObject(i);
				Vat userVat = newUserVat(vatJson);
				userVatList.add(userVat);
			}
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return userVatList;
	}

	/**
	 * Wraps the VATs under "vat_list" in the flat user shape that newUserVat(String) reads back;
	 * the caller turns the returned object into text itself.
	 */
	public static JSONObject newUserVat(List<Vat> vatList) {

		JSONObject jsonObject = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		for (Vat userVat : vatList) {
			jsonArray.put(newUserVat(userVat));
		}

		try {
			jsonObject.put("vat_list", jsonArray);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return jsonObject;
	}

	/**
	 * Writes the bill-VAT shape: the rate's percentage, id and enabled flag nest under "vat",
	 * while the bill's amount and the id of the bill-to-VAT link sit at the top. For example,
	 * percentage 21, id 3, link id 7 and amount 4.2 give
	 * {"amount":4.2,"id":7,"vat":{"percentage":21,"id":3,"enabled":...}}. A null Vat gives an
	 * empty object.
	 */
	public static JSONObject newVat(Vat resource) {
		JSONObject jsonObject = new JSONObject();
		if (resource != null) {
			try {
				JSONObject jsonVat = new JSONObject();
				jsonVat.put("percentage", resource.getPercentage());
				jsonVat.put("id", resource.getId());
				jsonVat.put("enabled", resource.isEnabled());

				jsonObject.put("amount", resource.getAmount());
				jsonObject.put("id", resource.getBillVatId());
				jsonObject.put("vat", jsonVat);
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Inverse of newVat(Vat). optDouble without a fallback returns NaN, so a missing "amount"
	 * leaves the amount as NaN, not 0. When "vat" is missing, the rate fields keep the Vat
	 * defaults.
	 */
	public static Vat newVat(JSONObject jsonObject) {
		Vat vat = new Vat();
		if (jsonObject != null) {
			vat.setAmount(jsonObject.optDouble("amount"));
			vat.setBillVatId(jsonObject.optInt("id"));

			JSONObject jsonVat = jsonObject.optJSONObject("vat");
			if (jsonVat != null) {
				vat.setPercentage(jsonVat.optInt("percentage"));
				vat.setId(jsonVat.optInt("id"));
				vat.setIsEnabled(jsonVat.optBoolean("enabled"));
			}
		}

		return vat;
	}

	/**
	 * Reads the flat shape used for organisation VAT rates and compensation-type VATs, where the
	 * amount is stored as "value" and falls back to 0 when missing.
	 */
	public static Vat newUserVat(JSONObject jsonObject) {

		Vat userVat = new Vat();
		if (jsonObject != null) {
			userVat.setId(jsonObject.optInt("id"));
			userVat.setPercentage(jsonObject.optInt("percentage"));
			userVat.setIsEnabled(jsonObject.optBoolean("enabled"));
			userVat.setAmount(jsonObject.optDouble("value", 0));
		}

		return userVat;
	}

	/**
	 * Inverse of newUserVat(JSONObject): the amount is written as "value" next to id, percentage
	 * and enabled, with no nesting.
	 */
	public static JSONObject newUserVat(Vat userVat) {

		JSONObject jsonObject = new JSONObject();
		if (userVat != null) {
			try {
				jsonObject.put("id", userVat.getId());
				jsonObject.put("percentage", userVat.getPercentage());
				jsonObject.put("enabled", userVat.isEnabled());
				jsonObject.put("value", userVat.getAmount());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * A missing "rate" becomes NaN because optDouble has no fallback here. A missing "category"
	 * still sets a default Category, because newCategory(null) never returns null.
	 */
	public static MileageRate newMileageRate(JSONObject jsonObject) {

		MileageRate mileageRate = new MileageRate();
		if (jsonObject != null) {

			mileageRate.setId(jsonObject.optInt("id"));
			mileageRate.setName(jsonObject.optString("name"));
			mileageRate.setUnit(jsonObject.optInt("unit"));
			mileageRate.setRate(jsonObject.optDouble("rate"));
			mileageRate.setCategory(newCategory(jsonObject.optJSONObject("category")));
		}

		return mileageRate;
	}

	/**
	 * The category is always written, as an empty object when the rate has none. When read back,
	 * that empty object gives a Category filled with opt defaults.
	 */
	public static JSONObject newMileageRate(MileageRate mileageRate) {

		JSONObject jsonObject = new JSONObject();
		if (mileageRate != null) {
			try {
				jsonObject.put("id", mileageRate.getId());
				jsonObject.put("name", mileageRate.getName());
				jsonObject.put("unit", mileageRate.getUnit());
				jsonObject.put("rate", mileageRate.getRate());
				jsonObject.put("category", newCategory(mileageRate.getCategory()));
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	@NonNull
	public static MileageRate newMileageRate(@Nullable String jsMileageRate) {
		final MileageRate rate;

		if (jsMileageRate == null) {
			rate = new MileageRate();
		} else {
			final JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsMileageRate);
			} catch (JSONException e) {
				L.d(e.toString());
				return new MileageRate();
			}
			rate = newMileageRate(jsonObject);
		}

		return rate;
	}

	@NonNull
	public static List<MileageRate> newMileageRates(@NotNull JSONObject joMileageRate) {
		return newMileageRates(joMileageRate.optJSONArray("mileage_rate"));
	}

	@NonNull
	private static List<MileageRate> newMileageRates(@Nullable JSONArray jaMileageRates) {
		List<MileageRate> result = new ArrayList<>();

		if (jaMileageRates != null) {
			for (int i = 0; i < jaMileageRates.length(); i++) {
				JSONObject joMileageRate = jaMileageRates.optJSONObject(i);
				result.add(newMileageRate(joMileageRate));
			}
		}

		return result;
	}

	@NonNull
	public static List<CompensationType> newCompensationTypes(@NotNull JSONObject joCompensationType) {
		return newCompensationTypes(joCompensationType.optJSONArray("compensationType"));
	}

	@NonNull
	private static List<CompensationType> newCompensationTypes(@Nullable JSONArray jaCompensationTypes) {
		List<CompensationType> result = new ArrayList<>();

		if (jaCompensationTypes != null) {
			for (int i = 0; i < jaCompensationTypes.length(); i++) {
				JSONObject joCompensationType = jaCompensationTypes.optJSONObject(i);
				result.add(newCompensationType(joCompensationType));
			}
		}

		return result;
	}

	@NonNull
	public static List<PaymentMethod> newPaymentMethods(@NotNull JSONObject joPaymentMethod) {
		return newPaymentMethods(joPaymentMethod.optJSONArray("paymentmethod"));
	}

	@NonNull
	private static List<PaymentMethod> newPaymentMethods(@Nullable JSONArray jaPaymentMethod) {
		List<PaymentMethod> result = new ArrayList<>();

		if(jaPaymentMethod!= null) {
			for (int i = 0; i < jaPaymentMethod.length(); i++) {
				JSONObject joPaymentMethod = jaPaymentMethod.optJSONObject(i);
				result.add(newPaymentMethod(joPaymentMethod));
			}
		}

		return result;
	}

	/**
	 * A null or unparseable string leaves jsonObject null, so the result is an empty Bill rather
	 * than null.
	 */
	public static Bill newBill(String jsonString) {

		JSONObject jsonObject = null;
		if (jsonString != null) {
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return newBill(jsonObject);
	}

	/**
	 * Reads the full local bill shape written by newBill(Bill). Defaults come from opt*: id 0,
	 * report id Report.UNKNOWN_ID, type 0, sync status 1, and amount NaN when missing. Only the
	 * fields of the branch chosen by type are read; the others keep the Bill's own defaults.
	 */
	public static Bill newBill(JSONObject jsonObject) {

		Bill bill = new Bill();
		if (jsonObject != null) {

			bill.setId(jsonObject.optLong("id"));
			bill.setReportId(jsonObject.optLong("report_id", Report.UNKNOWN_ID));
			bill.setDescription(jsonObject.optString("description"));
			bill.setAmount(jsonObject.optDouble("amount"));
			bill.setCategory(newCategory(jsonObject.optJSONObject("category")));
			bill.setTag1(newTag(jsonObject.optJSONObject("tag1")));
			bill.setTag2(newTag(jsonObject.optJSONObject("tag2")));
			bill.setStatus(jsonObject.optInt("status"));
			bill.setCurrency(jsonObject.optString("currency"));
			bill.setComment(jsonObject.optString("comment"));
			bill.setType(jsonObject.optInt("type", 0));
			bill.setSyncStatus(jsonObject.optInt("sync_status", 1));
			bill.setHash(jsonObject.optString("hash"));
			bill.setIsBillable(jsonObject.optBoolean("billable"));

			List<Violation> violationList = newViolationList(jsonObject);
			bill.setViolations(violationList);

			// optString returns "" for a missing key, and parseDate turns "" or any unparseable
			// text into 0, so each missing date is stored as 0 milliseconds.
			String modifiedDate = jsonObject.optString("modified_date");
			bill.setModifiedDate(parseDate(modifiedDate));

			String creationDate = jsonObject.optString("creation_date");
			bill.setCreationDate(parseDate(creationDate));

			String expenseDate = jsonObject.optString("expense_date");
			bill.setExpenseDate(parseDate(expenseDate));

			// Type 1 reads the mileage fields and locations. Every other type reads resources and
			// bill VATs, and then either the compensation fields (type 2) or the payment method.
			if (bill.getType() == 1) {
				bill.setRoundtrip(jsonObject.optBoolean("roundtrip", false));
				bill.setUnit(jsonObject.optInt("unit", 0));
				bill.setDistance(jsonObject.optDouble("distance", 0.0));
				bill.setMileageRate(JsonConverter.newMileageRate(jsonObject.optJSONObject("mileage_rate")));

				JSONArray locationsArray = jsonObject.optJSONArray("locations");
				if (locationsArray != null) {
					for (int i = 0; i < locationsArray.length(); i++) {
						// getJSONObject throws for an entry that is not an object. The try sits
						// inside the loop, so that one entry is skipped and the remaining
						// locations are still read.
						try {
							Location location = JsonConverter.newLocation(locationsArray.getJSONObject(i));
							bill.getLocationList().add(location);
						} catch (JSONException e) {
							L.d(e.toString());
						}
					}
				}
			} else {
				JSONArray resourcesArray = jsonObject.optJSONArray("resources");
				if (resourcesArray != null) {
					for (int i = 0; i < resourcesArray.length(); i++) {
						try {
							Resource resource = JsonConverter.newResource(resourcesArray.getJSONObject(i));
							bill.getResourceList().add(resource);
						} catch (JSONException e) {
							L.d(e.toString());
						}
					}
				}

				JSONArray vatArray = jsonObject.optJSONArray("bill_vats");
				if (vatArray != null) {
					for (int i = 0; i < vatArray.length(); i++) {
						try {
							Vat vat = newVat(vatArray.getJSONObject(i));
							bill.getVatList().add(vat);
						} catch (JSONException e) {
							L.d(e.toString());
						}
					}
				}

				// Only type 2 reads number, charge and compensation type. Any other non-mileage
				// type, including the default 0, reads "payment_method" instead.
				if (bill.getType() == 2) {
					bill.setNumber(jsonObject.optDouble("number", 0));
					bill.setCharge(jsonObject.optDouble("charge", 0));
					bill.setCompensationType(newCompensationType(jsonObject.optJSONObject("compensation_type")));
				} else {
					bill.setPaymentMethod(newPaymentMethod(jsonObject.optJSONObject("payment_method")));
				}
			}
		}

		return bill;
	}

	/**
	 * Writes the full local shape that newBill(JSONObject) reads, with category, tags, VATs and
	 * payment data as nested objects. Every put sits in one try, so the first failing put ends the
	 * method with only the keys written before it. One example is a NaN or infinite double, which
	 * JSONObject.put rejects, such as an amount read back as NaN.
	 */
	public static JSONObject newBill(Bill bill) {

		JSONObject jsonObject = new JSONObject();
		if (bill != null) {
			try {
				String expenseDate = DATE_FORMAT.format(bill.getExpenseDate());
				String creationDate = DATE_FORMAT.format(bill.getCreationDate());
				String modifiedDate = DATE_FORMAT.format(bill.getModifiedDate());

				jsonObject.put("id", bill.getId());
				jsonObject.put("report_id", bill.getReportId());
				jsonObject.put("description", bill.getDescription());
				jsonObject.put("expense_date", expenseDate);
				jsonObject.put("creation_date", creationDate);
				jsonObject.put("modified_date", modifiedDate);
				jsonObject.put("status", bill.getStatus());
				jsonObject.put("currency", bill.getCurrency());
				jsonObject.put("amount", bill.getAmount());
				jsonObject.put("category", newCategory(bill.getCategory()));
				jsonObject.put("tag1", newTag(bill.getTag1()));
				jsonObject.put("tag2", newTag(bill.getTag2()));
				jsonObject.put("comment", bill.getComment());
				jsonObject.put("type", bill.getType());
				jsonObject.put("sync_status", bill.getSyncStatus());
				jsonObject.put("violations", newViolationList(bill.getViolations()));
				jsonObject.put("hash", bill.getHash());
				jsonObject.put("billable", bill.isBillable());

				if (bill.getType() == 1) {
					jsonObject.put("roundtrip", bill.isRoundtrip());
					jsonObject.put("unit", bill.getUnit());
					jsonObject.put("distance", bill.getDistance());

					final MileageRate mileageRate = bill.getMileageRate();
					// An empty mileage rate is left out, and reading the bill back then yields a
					// default MileageRate through newMileageRate(null).
					if (!MileageRate.isEmpty(mileageRate)) {
						jsonObject.put("mileage_rate", newMileageRate(mileageRate));
					}

					JSONArray locationsArray = new JSONArray();
					List<Location> locationsList = bill.getLocationList();
					for (Location location : locationsList) {
						locationsArray.put(newLocation(location));
					}
					jsonObject.put("locations", locationsArray);
				} else {
					JSONArray resourcesArray = new JSONArray();
					List<Resource> resourceList = bill.getResourceList();
					for (Resource resource : resourceList) {
						resourcesArray.put(newResource(resource));
					}
					jsonObject.put("resources", resourcesArray);

					JSONArray vatArray = new JSONArray();
					List<Vat> vatList = bill.getVatList();
					for (Vat vat : vatList) {
						vatArray.put(newVat(vat));
					}
					jsonObject.put("bill_vats", vatArray);

					if (bill.getType() == 2) {
						jsonObject.put("number", bill.getNumber());
						jsonObject.put("charge", bill.getCharge());
						jsonObject.put("compensation_type", newCompensationType(bill.getCompensationType()));
					} else {
						jsonObject.put("payment_method", newPaymentMethod(bill.getPaymentMethod()));
					}
				}
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Expects "expenses" to hold a single bill object here, not an array. The result is null when
	 * the key is missing or its value is not an object.
	 */
	public static Bill newBillFromRequest(JSONObject rootObject) {

		JSONObject jsonBill = rootObject.optJSONObject("expenses");
		return jsonBill == null ? null : newBill(jsonBill);
	}

	/**
	 * Unparseable text is logged and leaves jsonObject null, which the JSONObject overload turns
	 * into an empty Bill.
	 */
	public static Bill newBillWithReport(String jsonString) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return newBillWithReport(jsonObject);
	}

	/**
	 * The nested "report" object, when present, replaces the bill's own "report_id" with the
	 * report's id, so the two stay consistent. When it is absent, the report_id read by newBill is
	 * kept.
	 */
	public static Bill newBillWithReport(JSONObject jsonObject) {

		Bill bill;
		if (jsonObject == null) {
			bill = new Bill();
		}
		else {
			bill = newBill(jsonObject);
			Report report = newReport(jsonObject.optJSONObject("report"));
			if (report != null) {
				bill.setReport(report);
				bill.setReportId(report.getId());
			}
		}

		return bill;
	}

	/**
	 * Adds the nested report only when the bill has one. newReport(Report) returns null only for a
	 * null report, so the guard keeps a null value away from put.
	 */
	public static JSONObject newBillWithReport(Bill bill) {

		JSONObject jsonBill;
		if (bill == null) jsonBill = new JSONObject();
		else {
			jsonBill = newBill(bill);
			if (bill.getReport() != null) {
				try {
					jsonBill.put("report", newReport(bill.getReport()));
				} catch (JSONException e) {
					L.v("" + e);
				}
			}
		}
		return jsonBill;
	}

	/**
	 * Unparseable text gives an empty list; only the JSONObject constructor can throw here.
	 */
	public static List<Bill> newBillWithReportList(String jsonBills) {

		List<Bill> result = new ArrayList<>();
		try {
			JSONObject jsonObject = new JSONObject(jsonBills);
			result = newBillWithReportList(jsonObject);
		} catch (JSONException e) {
			L.v("" + e);
		}
		return result;
	}

	/**
	 * Wraps the bills under "expenses", the key that both newBillWithReportList(JSONObject) and
	 * newBillList read, so the output can be read back by either; newBillList ignores the nested
	 * reports.
	 */
	public static JSONObject newBillWithReportList(List<Bill> bills) {

		JSONObject result = new JSONObject();

		JSONArray arrBill = new JSONArray();
		for (Bill bill : bills) {
			arrBill.put(newBillWithReport(bill));
		}

		try {
			result.put("expenses", arrBill);
		} catch (JSONException e) {
			L.v("" + e);
		}

		return result;
	}

	/**
	 * Same loop as newBillList, but each entry also gets its nested report. An entry that is not
	 * an object becomes an empty Bill.
	 */
	public static List<Bill> newBillWithReportList(JSONObject rootObject) {

		List<Bill> billList = new ArrayList<>();

		JSONArray jsonArray = rootObject.optJSONArray("expenses");
		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject billJson = jsonArray.optJSONObject(i);
				billList.add(newBillWithReport(billJson));
			}
		}

		return billList;
	}

	/**
	 * Builds the request body under "expense", where category, tags, mileage rate, resources and
	 * payment method are sent as ids instead of nested objects. A missing category, tag or payment
	 * method is sent as an explicit JSON null rather than omitted. The id is included only when
	 * the sync status is not 0. A null bill gives an empty object.
	 */
	public static JSONObject newNewBillForRequest(Bill newBill) {
		JSONObject jsonObject = new JSONObject();

		if (newBill != null) {

			JSONObject billsObject = new JSONObject();
			try {
				if (!Category.isEmpty(newBill.getCategory())){
					billsObject.put("category", newBill.getCategory().getId());
				} else {
					billsObject.put("category", JSONObject.NULL);
				}
				if (!Tag.isEmpty(newBill.getTag1())){
					billsObject.put("tag1", newBill.getTag1().getId());
				} else {
					billsObject.put("tag1", JSONObject.NULL);
				}
				if (!Tag.isEmpty(newBill.getTag2())){
					billsObject.put("tag2", newBill.getTag2().getId());
				} else {
					billsObject.put("tag2", JSONObject.NULL);
				}
				billsObject.put("description", newBill.getDescription());
				billsObject.put("expense_date", DATE_FORMAT.format(newBill.getExpenseDate()));

				if (newBill.getSyncStatus() != 0) {
					billsObject.put("id", newBill.getId());
				}
				billsObject.put("type", newBill.getType());

				if (newBill.getType() == 1) {
					billsObject.put("roundtrip", newBill.isRoundtrip());
					billsObject.put("unit", newBill.getUnit());
					billsObject.put("distance", newBill.getDistance());

					MileageRate mileageRate = newBill.getMileageRate();
					if (!MileageRate.isEmpty(mileageRate)) {
						billsObject.put("mileage_rate", mileageRate.getId());
					}

					JSONArray locationsArray = new JSONArray();
					List<Location> locationsList = newBill.getLocationList();
					for (Location location : locationsList) {
						locationsArray.put(JsonConverter.newLocation(location));
					}
					billsObject.put("locations", locationsArray);
				} else {
					// The amount is sent as text from String.valueOf. For example, 12.5 becomes
					// "12.5", while 10000000.0 becomes "1.0E7", because Double.toString switches
					// to exponent form at ten million.
					billsObject.put("amount", String.valueOf(newBill.getAmount()));
					billsObject.put("currency", newBill.getCurrency());

					JSONArray resourceArr = new JSONArray();

					List<Resource> resourceList = newBill.getResourceList();
					for (Resource resource : resourceList) {
						resourceArr.put(resource.getId());
					}
					billsObject.put("resources", resourceArr);

					JSONArray vatArr = new JSONArray();

					List<Vat> newVatList = newBill.getVatList();
					// Here "vat" carries the rate's id, and "id" carries the bill-to-VAT link id
					// only when it is non-zero, so a link not yet created is sent without an id.
					for (Vat newVat : newVatList) {
						JSONObject vatObject = new JSONObject();
						vatObject.put("amount", newVat.getAmount());
						vatObject.put("vat", newVat.getId());
						if (newVat.getBillVatId() != 0) {
							vatObject.put("id", newVat.getBillVatId());
						}
						vatArr.put(vatObject);
					}
					billsObject.put("bill_vats", vatArr);

					if (newBill.getType() == 2) {
						billsObject.put("number", newBill.getNumber());
						billsObject.put("charge", newBill.getCharge());
						billsObject.put("compensation_type", newBill.getCompensationType().getId());
					} else {
						if (!PaymentMethod.isEmpty(newBill.getPaymentMethod())) {
							billsObject.put("payment_method", newBill.getPaymentMethod().getId());
						} else {
							billsObject.put("payment_method", JSONObject.NULL);
						}
					}
				}
				// Hash and billable flag are sent for every type, after the type-specific fields.
				billsObject.put("hash", newBill.getHash());
				billsObject.put("billable", newBill.isBillable());

				jsonObject.put("expense", billsObject);
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}
		return jsonObject;
	}

	/**
	 * Unparseable text is logged and the JSONObject overload receives null, which yields an empty
	 * User.
	 */
	public static User newUser(String jsonObjectString) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonObjectString);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return newUser(jsonObject);
	}

	/**
	 * Reads the user from "user" and the organisation data from "user.selected_organization". A
	 * missing object is replaced by an empty one, so each field still gets its opt default. Lists
	 * are appended to the User's own lists. Defaults for category, tags and payment method are set
	 * only when present, so the User keeps its own values otherwise. The default currency is null,
	 * not "", when it is missing.
	 */
	public static User newUser(JSONObject jsonObject) {

		User user = new User();
		if (jsonObject != null) {

			JSONObject userObject = jsonObject.optJSONObject("user");
			if (userObject == null) {
				userObject = new JSONObject();
			}

			user.setId(userObject.optInt("id"));
			user.setUsername(userObject.optString("username"));
			user.setFullName(userObject.optString("full_name"));
			user.setFirstName(userObject.optString("first_name"));
			user.setLastName(userObject.optString("last_name"));

			JSONArray jaGroups = userObject.optJSONArray("groups");
			user.getGroups().addAll(newGroups(jaGroups));

			JSONObject selectedOrgObject = userObject.optJSONObject("selected_organization");
			if (selectedOrgObject == null) {
				selectedOrgObject = new JSONObject();
			}

			user.setExpired(selectedOrgObject.optBoolean("is_expired"));
			user.setOrganizationId(selectedOrgObject.optLong("id"));
			user.setOrganizationName(selectedOrgObject.optString("name"));
			user.setTagsCount(selectedOrgObject.optInt("tags_count"));

			Approver submitTo = newApprover(userObject.optJSONObject("submits_to"));
			user.setSubmitTo(submitTo);

			JSONArray categoriesArr = selectedOrgObject.optJSONArray("categories");
			user.getCategoryList().addAll(newCategories(categoriesArr));

			JSONArray paymentsArr = selectedOrgObject.optJSONArray("payment_methods");
			user.getPaymentMethodList().addAll(newPaymentMethods(paymentsArr));

			JSONArray jaTagLevels = selectedOrgObject.optJSONArray("tag_levels");
			user.getTagLevelList().addAll(newTagLevels(jaTagLevels));

			JSONArray jaTags = selectedOrgObject.optJSONArray("tags");
			user.getTagList().addAll(newTags(jaTags));

			JSONArray jaCompensationTypes = selectedOrgObject.optJSONArray("compensation_types");
			user.getCompensationTypes().addAll(newCompensationTypes(jaCompensationTypes));

			JSONArray jaMileageRates = selectedOrgObject.optJSONArray("mileage_rates");
			user.getMileageRates().addAll(newMileageRates(jaMileageRates));

			JSONArray vatArr = selectedOrgObject.optJSONArray("vats");
			if (vatArr == null) {
				vatArr = new JSONArray();
			}

			// getJSONObject throws for an entry that is not an object, and the try is inside the
			// loop, so only that VAT is skipped.
			for (int i = 0; i < vatArr.length(); i++) {
				try {
					JSONObject vatObject = vatArr.getJSONObject(i);
					Vat userVat = newUserVat(vatObject);
					user.getVatList().add(userVat);
				} catch (JSONException e) {
					L.d(e.toString());
				}
			}

			// newSettings(JSONObject) returns null for a missing "settings" object, so the user's
			// settings can be null after this.
			Settings settings = newSettings(selectedOrgObject.optJSONObject("settings"));
			user.setSettings(settings);

			user.setDefaultCurrency(userObject.optString("default_currency", null));

			JSONObject joDefaultCategory = userObject.optJSONObject("default_category");
			if (joDefaultCategory != null) {
				Category defaultCategory = newCategory(joDefaultCategory);
				user.setDefaultCategory(defaultCategory);
			}

			JSONObject joDefaultTag1 = userObject.optJSONObject("default_tag1");
			if (joDefaultTag1 != null) {
				Tag defaultTag = newTag(joDefaultTag1);
				user.setDefaultTag1(defaultTag);
			}

			JSONObject joDefaultTag2 = userObject.optJSONObject("default_tag2");
			if (joDefaultTag2 != null) {
				Tag defaultTag = newTag(joDefaultTag2);
				user.setDefaultTag2(defaultTag);
			}

			JSONObject joPaymentMethod = userObject.optJSONObject("default_payment_method");
			if (joPaymentMethod != null) {
				PaymentMethod defaultPaymentMethod = newPaymentMethod(joPaymentMethod);
				user.setDefaultPaymentMethod(defaultPaymentMethod);
			}
		}
		return user;
	}

	/**
	 * Mirrors newUser(JSONObject): user fields go under "user" and organisation lists and flags go
	 * under "selected_organization". Default currency, category, tags and payment method are
	 * written only when non-empty, and settings only when non-null, so reading back leaves those
	 * at their defaults. A failing put ends the method with a partial "user".
	 */
	public static JSONObject newUser(User user) {

		JSONObject jsonObject = new JSONObject();
		if (user != null) {

			JSONObject userObject = new JSONObject();
			try {
				userObject.put("id", user.getId());
				userObject.put("username", user.getUsername());
				userObject.put("full_name", user.getFullName());
				userObject.put("first_name", user.getFirstName());
				userObject.put("last_name", user.getLastName());
				userObject.put("submits_to", newApprover(user.getSubmitTo()));

				JSONObject selectedOrgObject = new JSONObject();

				JSONArray categoriesArr = new JSONArray();
				List<Category> categoryList = user.getCategoryList();
				for (Category category : categoryList) {
					categoriesArr.put(newCategory(category));
				}

				JSONArray jaTagLevels = new JSONArray();
				List<TagLevel> tagLevelsList = user.getTagLevelList();
				for (TagLevel tagLevel : tagLevelsList) {
					jaTagLevels.put(JsonConverter.newTagLevel(tagLevel));
				}

				JSONArray jaTags = new JSONArray();
				List<Tag> tagsList = user.getTagList();
				for (Tag tag : tagsList) {
					jaTags.put(JsonConverter.newTag(tag));
				}

				JSONArray paymentMethodArr = new JSONArray();
				List<PaymentMethod> paymentMethodsList = user.getPaymentMethodList();
				for (PaymentMethod paymentMethod : paymentMethodsList) {
					paymentMethodArr.put(newPaymentMethod(paymentMethod));
				}

				JSONArray jaCompensationTypes = new JSONArray();
				List<CompensationType> compensationTypes = user.getCompensationTypes();
				for (CompensationType type : compensationTypes) {
					jaCompensationTypes.put(newCompensationType(type));
				}

				JSONArray jaMileageRates = new JSONArray();
				List<MileageRate> mileageRates = user.getMileageRates();
				for (MileageRate rate : mileageRates) {
					jaMileageRates.put(newMileageRate(rate));
				}

				JSONArray vatArr = new JSONArray();
				List<Vat> vatList = user.getVatList();
				for (Vat userVat : vatList) {
					vatArr.put(newUserVat(userVat));
				}

				selectedOrgObject.put("categories", categoriesArr);
				selectedOrgObject.put("tag_levels", jaTagLevels);
				selectedOrgObject.put("tags", jaTags);
				selectedOrgObject.put("payment_methods", paymentMethodArr);
				selectedOrgObject.put("compensation_types", jaCompensationTypes);
				selectedOrgObject.put("mileage_rates", jaMileageRates);
				selectedOrgObject.put("vats", vatArr);
				selectedOrgObject.put("is_expired", user.isExpired());
				selectedOrgObject.put("id", user.getOrganizationId());
				selectedOrgObject.put("name", user.getOrganizationName());
				selectedOrgObject.put("tags_count", user.getTagsCount());

				Settings settings = user.getSettings();
				if (settings != null) {
					JSONObject settingsJSON = newSettings(settings);
					selectedOrgObject.put("settings", settingsJSON);
				}

				userObject.put("selected_organization", selectedOrgObject);

				final String defaultCurrency = user.getDefaultCurrency();
				if (!TextUtils.isEmpty(defaultCurrency)) {
					userObject.put("default_currency", defaultCurrency);
				}

				final Category defaultCategory = user.getDefaultCategory();
				if (!Category.isEmpty(defaultCategory)) {
					userObject.put("default_category", newCategory(defaultCategory));
				}

				final Tag defaultTag1 = user.getDefaultTag1();
				if (!Tag.isEmpty(defaultTag1)) {
					userObject.put("default_tag1", newTag(defaultTag1));
				}

				final Tag defaultTag2 = user.getDefaultTag2();
				if (!Tag.isEmpty(defaultTag2)) {
					userObject.put("default_tag2", newTag(defaultTag2));
				}

				final PaymentMethod defaultPaymentMethod = user.getDefaultPaymentMethod();
				if (!PaymentMethod.isEmpty(defaultPaymentMethod)) {
					userObject.put("default_payment_method", newPaymentMethod(defaultPaymentMethod));
				}

				userObject.put("groups", newGroups(user.getGroups()));

				jsonObject.put("user", userObject);
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}
		return jsonObject;
	}

	/**
	 * Unlike the JSONObject overload, which returns null for null input, this returns a fresh
	 * Settings when the text cannot be parsed.
	 */
	public static Settings newSettings(String settingsStringJSON) {
		Settings settings = new Settings();
		try {
			final JSONObject settingsJSON = new JSONObject(settingsStringJSON);
			settings = newSettings(settingsJSON);
		} catch (JSONException e) {
			L.d("" + e);
		}
		return settings;
	}

	/**
	 * Reads each flag with optBoolean, so a missing flag is false; the three rates default to 0. A
	 * null input returns null instead of a default Settings, so callers such as newUser must
	 * handle a null result.
	 */
	public static Settings newSettings(JSONObject settingsJSON) {

		final Settings settings;

		if (settingsJSON == null) {
			settings = null;
		} else {

			settings = new Settings();

			settings.setCurrency(settingsJSON.optString("currency"));
			settings.setResourceRequired(settingsJSON.optBoolean("resource_required"));
			settings.setDescriptionRequired(settingsJSON.optBoolean("description_required"));
			settings.setCategoryRequired(settingsJSON.optBoolean("category_required"));
			settings.setTagRequired(settingsJSON.optBoolean("tag_required"));
			settings.setAppInputVat(settingsJSON.optBoolean("app_input_vat"));
			settings.setPaymentMethodRequired(settingsJSON.optBoolean("payment_method_required"));
			settings.setIsTagEnabled(settingsJSON.optBoolean("tag_enabled"));
			settings.setPaymentMethodEnabled(settingsJSON.optBoolean("payment_method_enabled"));
			settings.setDefaultMileageUnit(settingsJSON.optInt("default_mileage_unit"));
			settings.setRatePerMile(settingsJSON.optDouble("rate_per_mile", 0d));
			settings.setRatePerKm(settingsJSON.optDouble("rate_per_kilometer", 0d));
			final double defaultHourlyCharge = settingsJSON.optDouble("default_hourly_charge", 0);
			settings.setDefaultHourlyCharge(defaultHourlyCharge);
			final boolean legacyModeEnabled = settingsJSON.optBoolean("legacy_mode");
			settings.setLegacyModeEnabled(legacyModeEnabled);
			final boolean isManagerFixed = settingsJSON.optBoolean("manager_fixed");
			settings.setManagerFixed(isManagerFixed);
			settings.setMileageEnabled(settingsJSON.optBoolean("mileage_enabled"));
			final boolean compensationEnabled = settingsJSON.optBoolean("compensation_enabled");
			settings.setCompensationEnabled(compensationEnabled);
			settings.setSignatureRequired(settingsJSON.optBoolean("signature_required"));
			settings.setMileageDistanceFixed(settingsJSON.optBoolean("mileage_distance_fixed"));
			settings.setOneTagPerReport(settingsJSON.optBoolean("one_tag_per_report"));

			// optString returns the JSON text when the value is a nested object, so both a nested
			// object and a string holding JSON text are parsed here. A missing, empty or
			// unparseable value leaves the default mileage category null.
			final String defaultCategoryJSON = settingsJSON.optString("default_mileage_category", null);
			Category category = null;
			if (defaultCategoryJSON != null && !defaultCategoryJSON.isEmpty()) {
				try {
					final JSONObject categoryJSON = new JSONObject(defaultCategoryJSON);
					category = newCategory(categoryJSON);
				} catch (JSONException e) {
					L.v(e.toString());
				}
			}
			settings.setDefaultMileageCategory(category);

			final boolean trackBillable = settingsJSON.optBoolean("track_billable");
			settings.setTrackBillable(trackBillable);
			final String billableLabel = settingsJSON.optString("billable_label");
			settings.setBillableLabel(billableLabel);

			// Billable groups are appended to the list already held by the new Settings, one Group
			// per array slot.
			final JSONArray jaGroups = settingsJSON.optJSONArray("billable_groups");
			settings.getBillableGroups().addAll(newGroups(jaGroups));
		}

		return settings;
	}

	/**
	 * settings must be non-null, since every put dereferences it. newUser checks this before
	 * calling. A failing put leaves only the keys written so far.
	 */
	public static JSONObject newSettings(Settings settings) {
		JSONObject settingsJSON = new JSONObject();

		try {
			settingsJSON.put("currency", settings.getCurrency());
			settingsJSON.put("resource_required", settings.isResourceRequired());
			settingsJSON.put("description_required", settings.isDescriptionRequired());
			settingsJSON.put("category_required", settings.isCategoryRequired());
			settingsJSON.put("tag_required", settings.isTagRequired());
			settingsJSON.put("app_input_vat", settings.isAppInputVat());
			settingsJSON.put("payment_method_required", settings.isPaymentMethodRequired());
			settingsJSON.put("default_mileage_unit", settings.getDefaultMileageUnit());
			settingsJSON.put("default_mileage_category", settings.getDefaultMileageCategory());
			settingsJSON.put("rate_per_mile", settings.getRatePerMile());
			settingsJSON.put("rate_per_kilometer", settings.getRatePerKm());
			settingsJSON.put("compensation_enabled", settings.isCompensationEnabled());
			settingsJSON.put("default_hourly_charge", settings.getDefaultHourlyCharge());
			settingsJSON.put("tag_enabled", settings.isTagEnabled());
			settingsJSON.put("payment_method_enabled", settings.isPaymentMethodEnabled());
			settingsJSON.put("legacy_mode", settings.isLegacyModeEnabled());
			settingsJSON.put("manager_fixed", settings.isManagerFixed());
			settingsJSON.put("mileage_enabled", settings.isMileageEnabled());
			settingsJSON.put("track_billable", settings.isTrackBillable());
			settingsJSON.put("billable_label", settings.getBillableLabel());
			settingsJSON.put("signature_required", settings.isSignatureRequired());
			settingsJSON.put("mileage_distance_fixed", settings.isMileageDistanceFixed());
			settingsJSON.put("one_tag_per_report", settings.isOneTagPerReport());

			JSONArray jaGroups = new JSONArray();
			List<Group> groups = settings.getBillableGroups();
			for (Group group : groups) {
				jaGroups.put(newGroup(group));
			}

			settingsJSON.put("billable_groups", jaGroups);
		} catch (JSONException e) {
			L.d("" + e);
		}
		return settingsJSON;
	}

	@NonNull
	private static List<Group> newGroups(@Nullable JSONArray jaGroups) {

		List<Group> result = new ArrayList<>();
		if (jaGroups != null) {
			for (int i = 0; i < jaGroups.length(); i++) {
				JSONObject joGroup = jaGroups.optJSONObject(i);
				result.add(newGroup(joGroup));
			}
		}
		return result;
	}

	/**
	 * Inverse of the array reader above: each group becomes an {"id","name"} object through
	 * newGroup(Group).
	 */
	@NonNull private static JSONArray newGroups(@Nullable List<Group> groups) {

		JSONArray jaGroups = new JSONArray();
		for (Group group : groups) {
			jaGroups.put(newGroup(group));
		}

		return jaGroups;
	}

	@NonNull
	public static Group newGroup(@NonNull String jsonObjectString) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonObjectString);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return newGroup(jsonObject);
	}

	/**
	 * A missing id is 0 and a missing name is "", following optLong and optString.
	 */
	@NonNull
	public static Group newGroup(JSONObject jsonObject) {

		Group group = new Group();
		if (jsonObject != null) {
			group.setId(jsonObject.optLong("id"));
			group.setName(jsonObject.optString("name"));
		}

		return group;
	}

	@NonNull
	public static JSONObject newGroup(@Nullable Group group) {

		JSONObject jsonObject = new JSONObject();
		if (group != null) {
			try {
				jsonObject.put("id", group.getId());
				jsonObject.put("name", group.getName());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * The types list goes through createIntegersJA, which iterates it directly, so the category's
	 * types must be non-null.
	 */
	public static JSONObject newCategory(Category category) {

		JSONObject jsonObject = new JSONObject();
		if (category != null) {
			try {
				jsonObject.put("id", category.getId());
				jsonObject.put("name", category.getName());
				jsonObject.put("types", createIntegersJA(category.getTypes()));
				jsonObject.put("enabled", category.isEnabled());
				jsonObject.put("explanation", category.getExplanation());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	@NonNull
	public static Category newCategory(@Nullable String jsCategory) {
		final Category category;

		if (jsCategory == null) {
			category = new Category();
		} else {
			final JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsCategory);
			} catch (JSONException e) {
				L.d(e.toString());
				return new Category();
			}
			category = newCategory(jsonObject);
		}

		return category;
	}

	/**
	 * Types are read by createIntegersFromJA, which stops at the first entry that is not a number
	 * and keeps the ones before it.
	 */
	public static Category newCategory(JSONObject jsonObject) {

		Category category = new Category();
		if (jsonObject != null) {
			category.setId(jsonObject.optInt("id"));
			category.setName(jsonObject.optString("name"));
			category.setTypes(createIntegersFromJA(jsonObject.optJSONArray("types")));
			category.setIsEnabled(jsonObject.optBoolean("enabled"));
			category.setExplanation(jsonObject.optString("explanation"));
		}

		return category;
	}

	@NonNull
	public static List<Category> newCategories(@NotNull final JSONObject joCategories) {
		return newCategories(joCategories.optJSONArray("categories"));
	}

	@NonNull
	private static List<Category> newCategories(@Nullable JSONArray jaCategories) {
		List<Category> result = new ArrayList<>();

		if (jaCategories != null) {
			for (int i = 0; i < jaCategories.length(); i++) {
				JSONObject joCategory = jaCategories.optJSONObject(i);
				result.add(newCategory(joCategory));
			}
		}

		return result;
	}

	public static JSONObject newCurrency(Currency currency) {

		JSONObject jsonObject = new JSONObject();
		if (currency != null) {

			try {
				jsonObject.put("order", currency.getOrder());
				jsonObject.put("country", currency.getCountry());
				jsonObject.put("currency", currency.getCurrency());
				jsonObject.put("short_code", currency.getShortCode());
				jsonObject.put("symbol", currency.getSymbol());
				jsonObject.put("is_favorite", currency.isFavorite());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Unlike most readers here, every field has an explicit fallback, so missing strings become ""
	 * rather than the opt* defaults, and the order becomes 0.
	 */
	public static Currency newCurrency(JSONObject jsonObject) {

		Currency currency = new Currency();

		if (jsonObject != null) {
			currency.setOrder(jsonObject.optInt("order", 0));
			currency.setCountry(jsonObject.optString("country", ""));
			currency.setCurrency(jsonObject.optString("currency", ""));
			currency.setShortCode(jsonObject.optString("short_code", ""));
			currency.setSymbol(jsonObject.optString("symbol", ""));
			currency.setFavorite(jsonObject.optBoolean("is_favorite", false));
		}

		return currency;
	}

	public static JSONObject newPaymentMethod(PaymentMethod paymentMethod) {

		JSONObject jsonObject = new JSONObject();
		if (paymentMethod != null) {
			try {
				jsonObject.put("id", paymentMethod.getId());
				jsonObject.put("name", paymentMethod.getName());
				jsonObject.put("enabled", paymentMethod.isEnabled());
				jsonObject.put("type", paymentMethod.getType());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Missing keys give id 0, name "", enabled false and type 0.
	 */
	public static PaymentMethod newPaymentMethod(JSONObject jsonObject) {

		PaymentMethod payment = new PaymentMethod();
		if (jsonObject != null) {
			payment.setId(jsonObject.optInt("id"));
			payment.setName(jsonObject.optString("name"));
			payment.setEnabled(jsonObject.optBoolean("enabled"));
			payment.setType(jsonObject.optInt("type"));
		}

		return payment;
	}

	@NonNull
	public static CompensationType newCompensationType(@Nullable final String jsCompensationType) {
		final CompensationType type;

		if (jsCompensationType == null) {
			type = new CompensationType();
		} else {
			final JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(jsCompensationType);
			} catch (JSONException e) {
				L.d(e.toString());
				return new CompensationType();
			}
			type = newCompensationType(jsonObject);
		}

		return type;
	}

	@NonNull
	public static CompensationType newCompensationType(@Nullable JSONObject joCompensationType) {
		CompensationType type = new CompensationType();

		if (joCompensationType != null) {

			final long id = joCompensationType.optLong("id");
			type.setId(id);

			final String name = joCompensationType.optString("name");
			type.setName(name);

			type.setNumberFixed(joCompensationType.optBoolean("number_fixed"));

			type.setMin(joCompensationType.optDouble("min", 0));
			type.setMax(joCompensationType.optDouble("max", 0));
			type.setStep(joCompensationType.optDouble("step", 0));
			type.setUnit(joCompensationType.optInt("unit"));

			final double rate = joCompensationType.optDouble("rate", 0);
			type.setRate(rate);
			type.setRateFixed(joCompensationType.optBoolean("rate_fixed"));

			type.setVatFixed(joCompensationType.optBoolean("vat_fixed"));

			final JSONObject joVat = joCompensationType.optJSONObject("vat");
			if (joVat != null) {
				final Vat usedVat = newUserVat(joVat);
				type.setVat(usedVat);
			}

			final JSONObject joCat = joCompensationType.optJSONObject("category");
			if (joCat != null) {
				final Category usedCategory = newCategory(joCat);
				type.setCategory(usedCategory);
			}

			final JSONObject joTag1 = joCompensationType.optJSONObject("tag1");
			if (joTag1 != null) {
				final Tag tag1 = newTag(joTag1);
				type.setTag1(tag1);
			}

			final JSONObject joTag2 = joCompensationType.optJSONObject("tag2");
			if (joTag2 != null) {
				final Tag tag2 = newTag(joTag2);
				type.setTag2(tag2);
			}

			type.setCategoryEnabled(joCompensationType.optBoolean("category_enabled"));

			type.setCategoryRequired(joCompensationType.optBoolean("category_required"));

			type.setCategoryFixed(joCompensationType.optBoolean("category_fixed"));

			type.setTagEnabled(joCompensationType.optBoolean("tag_enabled"));

			type.setTagRequired(joCompensationType.optBoolean("tag_required"));

			type.setTagFixed(joCompensationType.optBoolean("tag_fixed"));

			type.setFilesEnabled(joCompensationType.optBoolean("files_enabled"));

			type.setFilesRequired(joCompensationType.optBoolean("files_required"));

			type.setDescriptionEnabled(joCompensationType.optBoolean("description_enabled"));

			type.setDescriptionRequired(joCompensationType.optBoolean("description_required"));

			type.setIsEnabled(joCompensationType.optBoolean("enabled"));

		}
		return type;
	}

	@NonNull
	public static JSONObject newCompensationType(@Nullable CompensationType type) {
		final JSONObject jo = new JSONObject();

		if (type != null) {
			try {
				jo.put("id", type.getId());
				jo.put("name", type.getName());
				jo.put("number_fixed", type.isNumberFixed());
				jo.put("min", type.getMin());
				jo.put("max", type.getMax());
				jo.put("step", type.getStep());
				jo.put("unit", type.getUnit());
				jo.put("rate", type.getRate());
				jo.put("rate_fixed", type.isRateFixed());
				jo.put("vat_fixed", type.isVatFixed());

				final Vat vat = type.getVat();
				if (vat != null) {
					final JSONObject joVat = newUserVat(vat);
					jo.put("vat", joVat);
				}

				jo.put("category_enabled", type.isCategoryEnabled());
				jo.put("category_required", type.isCategoryRequired());
				jo.put("category_fixed", type.isCategoryFixed());

				final JSONObject joCat = newCategory(type.getCategory());
				jo.put("category", joCat);

				jo.put("tag_enabled", type.isTagEnabled());
				jo.put("tag_required", type.isTagRequired());
				jo.put("tag_fixed", type.isTagFixed());

				final JSONObject joTag1 = newTag(type.getTag1());
				jo.put("tag1", joTag1);
				final JSONObject joTag2 = newTag(type.getTag2());
				jo.put("tag2", joTag2);

				jo.put("files_enabled", type.isFilesEnabled());
				jo.put("files_required", type.isFilesRequired());

				jo.put("description_enabled", type.isDescriptionEnabled());
				jo.put("description_required", type.isDescriptionRequired());

				jo.put("enabled", type.isEnabled());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}
		return jo;
	}

	/**
	 * A missing id gives 0 and a missing description gives "".
	 */
	public static Violation newViolation(JSONObject jsonObject) {

		Violation violation = new Violation();
		if (jsonObject != null) {
			violation.setId(jsonObject.optInt("id"));
			violation.setDescription(jsonObject.optString("description"));
		}

		return violation;
	}

	public static JSONObject newViolation(Violation violation) {

		JSONObject jsonObject = new JSONObject();
		if (violation != null) {
			try {
				jsonObject.put("id", violation.getId());
				jsonObject.put("description", violation.getDescription());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Unparseable text is logged and yields an empty Resource through newResource(null).
	 */
	public static Resource newResource(String jsonObjectString) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonObjectString);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return newResource(jsonObject);
	}

	public static Resource newResource(JSONObject jsonObject) {

		Resource resource = new Resource();
		if (jsonObject != null) {
			resource.setId(jsonObject.optInt("id"));
			resource.setName(jsonObject.optString("name"));
		}

		return resource;
	}

	/**
	 * Writes the nested {"id","name"} form used in the local bill shape; newNewBillForRequest
	 * sends only the id instead.
	 */
	public static JSONObject newResource(Resource resource) {

		JSONObject jsonObject = new JSONObject();
		if (resource != null) {
			try {
				jsonObject.put("id", resource.getId());
				jsonObject.put("name", resource.getName());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Unparseable text is logged and the freshly created Tag is returned instead.
	 */
	public static Tag newTag(String tagStr) {
		Tag tag = new Tag();

		try {
			JSONObject tagJO = new JSONObject(tagStr);
			tag = newTag(tagJO);
		} catch (JSONException e) {
			L.d("" + e);

		}
		return tag;
	}

	/**
	 * Reads the top-level key "tag", with one Tag per array slot.
	 */
	@NonNull public static List<Tag> newTags(@NotNull final JSONObject joTags) {
		return newTags(joTags.optJSONArray("tag"));
	}

	@NonNull
	private static List<Tag> newTags(@Nullable JSONArray jaTags) {
		List<Tag> result = new ArrayList<>();

		if (jaTags != null) {
			for (int i = 0; i < jaTags.length(); i++) {
				JSONObject joTag = jaTags.optJSONObject(i);
				result.add(newTag(joTag));
			}
		}

		return result;
	}

	@NonNull
	public static Tag newTag(JSONObject jsonObject) {

		Tag tag = new Tag();

		if (jsonObject != null) {

			tag.setHasChildren(jsonObject.optBoolean("has_children"));
			tag.setId(jsonObject.optLong("id"));

			final JSONObject parentJo = jsonObject.optJSONObject("parent");
			if (parentJo != null) {
				final long parentId = parentJo.optLong("id");
				tag.setParentId(parentId);
			}

			final JSONObject managerJo = jsonObject.optJSONObject("manager");
			if (managerJo != null) {
				final long managerId = managerJo.optLong("id");
				tag.setManagerId(managerId);
			}

			tag.setName(jsonObject.optString("name"));

			tag.setIsEnabled(jsonObject.optBoolean("enabled"));

			tag.setIndex(jsonObject.optInt("index"));

			JSONArray jaGroups = jsonObject.optJSONArray("groups");
			tag.getGroups().addAll(newGroups(jaGroups));

			tag.getTypes().addAll(createIntegersFromJA(jsonObject.optJSONArray("types")));
		}

		return tag;
	}

	@NonNull
	public static JSONObject newTag(@Nullable Tag tag) {

		JSONObject jsonObject = new JSONObject();
		if (tag != null) {

			try {

				jsonObject.put("has_children", tag.isHasChildren());

				jsonObject.put("id", tag.getId());

				JSONObject parentJo = new JSONObject();
				parentJo.put("id", tag.getParentId());
				jsonObject.put("parent", parentJo);

				JSONObject managerJo = new JSONObject();
				managerJo.put("id", tag.getManagerId());
				jsonObject.put("manager", managerJo);

				jsonObject.put("name", tag.getName());

				jsonObject.put("enabled", tag.isEnabled());

				jsonObject.put("index", tag.getIndex());

				jsonObject.put("groups", newGroups(tag.getGroups()));

				jsonObject.put("types", createIntegersJA(tag.getTypes()));

			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	@NonNull
	public static TagLevel newTagLevel(JSONObject jsonObject) {

		TagLevel tagLevel = new TagLevel();
		if (jsonObject != null) {
			tagLevel.setId(jsonObject.optLong("id"));
			tagLevel.setIndex(jsonObject.optInt("index"));
			tagLevel.setName(jsonObject.optString("name"));
		}

		return tagLevel;
	}

	@NonNull
	public static JSONObject newTagLevel(@Nullable TagLevel tagLevel) {

		JSONObject jsonObject = new JSONObject();
		if (tagLevel != null) {

			try {
				jsonObject.put("id", tagLevel.getId());
				jsonObject.put("index", tagLevel.getIndex());
				jsonObject.put("name", tagLevel.getName());

			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	@NonNull
	private static List<TagLevel> newTagLevels(@Nullable JSONArray jaTagLevels) {

		List<TagLevel> result = new ArrayList<>();

		if (jaTagLevels != null) {

			for (int i = 0; i < jaTagLevels.length(); i++) {
				JSONObject joTagLevel = jaTagLevels.optJSONObject(i);
				result.add(newTagLevel(joTagLevel));
			}
		}

		return result;
	}

	/**
	 * Unparseable text is logged and yields an empty Location through newLocation(null).
	 */
	public static Location newLocation(String jsonObjectString) {

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonObjectString);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return newLocation(jsonObject);
	}

	/**
	 * Latitude and longitude become NaN when missing, because optDouble has no fallback here.
	 */
	public static Location newLocation(JSONObject jsonObject) {

		Location location = new Location();
		if (jsonObject != null) {
			location.setId(jsonObject.optInt("id"));
			location.setCity(jsonObject.optString("city"));
			location.setOrder(jsonObject.optInt("order"));
			location.setAddress(jsonObject.optString("address"));
			location.setQuery(jsonObject.optString("query"));
			location.setLatitude(jsonObject.optDouble("latitude"));
			location.setLongitude(jsonObject.optDouble("longitude"));
			location.setLabel(jsonObject.optString("label"));
		}

		return location;
	}

	/**
	 * A NaN or infinite coordinate makes put throw, which ends the method with only id, city,
	 * order, address and query written.
	 */
	public static JSONObject newLocation(Location location) {

		JSONObject jsonObject = new JSONObject();
		if (location != null) {
			try {
				jsonObject.put("id", location.getId());
				jsonObject.put("city", location.getCity());
				jsonObject.put("order", location.getOrder());
				jsonObject.put("address", location.getAddress());
				jsonObject.put("query", location.getQuery());
				jsonObject.put("latitude", location.getLatitude());
				jsonObject.put("longitude", location.getLongitude());
				jsonObject.put("label", location.getLabel());
			} catch (JSONException e) {
				L.d(e.toString());
			}
		}

		return jsonObject;
	}

	/**
	 * Reads the "predictions" array of a place search response. Each prediction's "description"
	 * becomes a Location address tagged with the query that produced it. A null or empty response,
	 * unparseable text or a missing array gives an empty list. Entries that are not objects are
	 * skipped, because newLocation(JSONObject, String) returns null for them.
	 */
	public static List<Location> newLocations(String response, String query) {

		List<Location> locationList = new ArrayList<>();
		if ((response != null) && (!response.isEmpty())) {
			JSONObject rootJson = null;
			try {
				rootJson = new JSONObject(response);
			} catch (JSONException e) {
				L.d(e.toString());
			}

			if (rootJson != null) {
				JSONArray resultArray = rootJson.optJSONArray("predictions");

				if ((resultArray != null) && (resultArray.length() != 0)) {

					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject locationJson = resultArray.optJSONObject(i);
						Location location = newLocation(locationJson, query);
						if (location != null) {
							locationList.add(location);
						}
					}
				}
			}
		}

		return locationList;
	}

	/**
	 * Builds a Location with only an address and the search query; id, order and coordinates keep
	 * the Location defaults. It returns null for null input so newLocations can skip that entry.
	 */
	public static Location newLocation(JSONObject locationJson, String query) {

		final Location location;
		if (locationJson == null) {
			location = null;
		} else {
			location = new Location();
			location.setAddress(locationJson.optString("description", ""));
			location.setQuery(query);

			// Defaultvalues
			location.setCity("");
			location.setLabel("");
		}

		return location;
	}

	/**
	 * Returns null rather than an empty list both for a null response and for a response without a
	 * "reports" array, so callers must check the result for null.
	 */
	public static List<Report> newReports(JSONObject jsonResponse) {

		final List<Report> list;

		if (jsonResponse == null) {
			list = null;
		} else {
			JSONArray jsonArrReports = jsonResponse.optJSONArray("reports");
			list = newReports(jsonArrReports);
		}

		return list;
	}

	/**
	 * Entries that are not objects make newReport return null and are skipped, so the list can be
	 * shorter than the array.
	 */
	public static List<Report> newReports(JSONArray jsonArrReports) {

		final List<Report> reports;

		if (jsonArrReports == null) {
			reports = null;
		} else {
			reports = new ArrayList<>();
			for (int i = 0; i < jsonArrReports.length(); i++) {
				JSONObject jsonReport = jsonArrReports.optJSONObject(i);
				Report report = newReport(jsonReport);
				if (report != null) {
					reports.add(report);
				}
			}
		}

		return reports;
	}

	@Nullable
	public static Report newReportFromSendResponse(@Nullable final JSONObject json) {
		final Report result;
		if (json == null) {
			result = null;
		} else {
			result = newReport(json.optJSONObject("reports"));
		}

		return result;
	}

	/**
	 * Returns null when the text cannot be parsed, unlike most String overloads here, which return
	 * an empty object.
	 */
	public static Report newReport(final String jsonString) {

		Report result = null;
		try {
			JSONObject jsonReport = new JSONObject(jsonString);
			result = JsonConverter.newReport(jsonReport);
		} catch (JSONException e) {
			L.i("" + e);
		}

		return result;
	}

	/**
	 * The status is read from "state" and the count from "billCount", the keys newReport(Report)
	 * writes. A missing sync status counts as SYNCED. The approver is always set, as an empty
	 * Approver when absent. The three id lists are replaced only when their arrays are non-empty,
	 * so an empty array leaves the Report's own lists.
	 */
	public static Report newReport(JSONObject jsonReport) {

		final Report report;

		if (jsonReport == null) {
			report = null;
		} else {
			report = new Report();

			report.setId(jsonReport.optLong("id", 0));
			report.setValue(jsonReport.optDouble("value", 0));
			report.setVat(jsonReport.optDouble("vat", 0));
			report.setHash(jsonReport.optString("hash"));
			report.setBillCount(jsonReport.optInt("billCount", 0));
			report.setStatus(jsonReport.optInt("state", 0));
			report.setName(jsonReport.optString("name", ""));
			report.setSyncStatus(jsonReport.optInt("sync_status", Report.SyncStatus.SYNCED));

			final JSONObject approverJo = jsonReport.optJSONObject("approver");
			final Approver approver = newApprover(approverJo);
			report.setApprover(approver);

			String creationDate = jsonReport.optString("creation_date", "");
			// Dates are parsed only when non-empty; a parse failure is logged and leaves the
			// Report's default date instead of 0.
			if (creationDate.length() > 0) {
				try {
					Date date = DATE_FORMAT.parse(creationDate);
					report.setCreationDate(date.getTime());
				} catch (ParseException e) {
					L.v("" + e);
				}
			}

			String modifiedDate = jsonReport.optString("modified_date", "");
			if (modifiedDate.length() > 0) {
				try {
					Date date = DATE_FORMAT.parse(modifiedDate);
					report.setModifiedDate(date.getTime());
				} catch (ParseException e) {
					L.v("" + e);
				}
			}

			final List<Violation> violationList = newViolationList(jsonReport);
			report.setViolations(violationList);

			JSONArray arrBillIds = jsonReport.optJSONArray("bills");
			if (arrBillIds != null && arrBillIds.length() > 0) {
				List<Long> billIds = new ArrayList<>();
				for (int i = 0; i < arrBillIds.length(); i++) {
					// optLong gives 0 for an entry that is not a number, so such an entry adds a 0
					// id to the list instead of being dropped.
					long id = arrBillIds.optLong(i);
					billIds.add(id);
				}
				report.setBillIds(billIds);
			}

			JSONArray arrExpensesToAddIds = jsonReport.optJSONArray("expensesToAddIds");
			if (arrExpensesToAddIds != null && arrExpensesToAddIds.length() > 0) {
				List<Long> expensesToAddIds = new ArrayList<>();
				for (int i = 0; i < arrExpensesToAddIds.length(); i++) {
					long id = arrExpensesToAddIds.optLong(i);
					expensesToAddIds.add(id);
				}
				report.setExpensesToAddIds(expensesToAddIds);
			}

			JSONArray arrExpensesToDeleteIds = jsonReport.optJSONArray("expensesToDeleteIds");
			if (arrExpensesToDeleteIds != null && arrExpensesToDeleteIds.length() > 0) {
				List<Long> expensesToDeleteIds = new ArrayList<>();
				for (int i = 0; i < arrExpensesToDeleteIds.length(); i++) {
					long id = arrExpensesToDeleteIds.optLong(i);
					expensesToDeleteIds.add(id);
				}
				report.setExpensesToDeleteIds(expensesToDeleteIds);
			}
		}

		return report;
	}

	@NonNull
	private static Approver newApprover(final JSONObject approverJo) {
		final Approver approver = new Approver();
		if (approverJo != null) {
			approver.setId(approverJo.optLong("id"));
			approver.setUsername(approverJo.optString("username"));
			approver.setFullName(approverJo.optString("fullName"));
			approver.setEmail(approverJo.optString("email"));
		}
		return approver;
	}

	/**
	 * Returns null for a null report, unlike the other writers here. Id lists are written only
	 * when non-null, so an empty list still produces an empty array. A failing put ends the method
	 * with a partial object.
	 */
	public static JSONObject newReport(final Report report) {

		final JSONObject result;

		if (report == null) {
			result = null;
		} else {
			result = new JSONObject();
			try {
				result.put("id", report.getId());
				result.put("value", report.getValue());
				result.put("vat", report.getVat());
				result.put("hash", report.getHash());
				result.put("billCount", report.getBillCount());
				result.put("state", report.getStatus());
				result.put("name", report.getName());
				result.put("creation_date", DATE_FORMAT.format(report.getCreationDate()));
				result.put("modified_date", DATE_FORMAT.format(report.getModifiedDate()));
				result.put("sync_status", report.getSyncStatus());
				final JSONObject approverJo = newApprover(report.getApprover());
				result.put("approver", approverJo);

				List<Long> billIds = report.getBillIds();
				if (billIds != null) {
					JSONArray arrBillIds = new JSONArray();
					for (int i = 0; i < billIds.size(); i++) {
						final long id = billIds.get(i);
						arrBillIds.put(id);
					}
					result.put("bills", arrBillIds);
				}

				List<Long> expensesToAddIds = report.getExpensesToAddIds();
				if (expensesToAddIds != null) {
					JSONArray arrExpensesToAddIds = new JSONArray();
					for (int i = 0; i < expensesToAddIds.size(); i++) {
						final long id = expensesToAddIds.get(i);
						arrExpensesToAddIds.put(id);
					}
					result.put("expensesToAddIds", arrExpensesToAddIds);
				}

				List<Long> expensesToDeleteIds = report.getExpensesToDeleteIds();
				if (expensesToDeleteIds != null) {
					JSONArray arrExpensesToDeleteIds = new JSONArray();
					for (int i = 0; i < expensesToDeleteIds.size(); i++) {
						final long id = expensesToDeleteIds.get(i);
						arrExpensesToDeleteIds.put(id);
					}
					result.put("expensesToDeleteIds", arrExpensesToDeleteIds);
				}
				final List<Violation> violationList = report.getViolations();
				result.put("violations", newViolationList(violationList));
			} catch (JSONException e) {
				L.v("" + e);
			}
		}

		return result;
	}

	@NonNull
	private static JSONObject newApprover(final Approver approver) throws JSONException {
		final JSONObject approverJo = new JSONObject();
		if (approver != null) {
			approverJo.put("id", approver.getId());
			approverJo.put("username", approver.getUsername());
			approverJo.put("fullName", approver.getFullName());
			approverJo.put("email", approver.getEmail());
		}
		return approverJo;
	}

	/**
	 * Wraps the output of newReportForRequest under "report"; that method dereferences both
	 * arguments, so the report and the user must be non-null.
	 */
	public static JSONObject newReportRequest(final Report newReport, final User user) {

		JSONObject result = new JSONObject();

		try {
				result.put("report", JsonConverter.newReportForRequest(newReport, user));
		} catch (JSONException e) {
			L.i("" + e);
		}

		return result;
	}

	public static JSONObject newTokenRequest(final String username, final String password) {

		JSONObject result = new JSONObject();

		try {
			result.put("username", username);
			result.put("password", password);
		} catch (JSONException e) {
			L.i("" + e);
		}

		return result;
	}

	/**
	 * A report whose sync status is LOCAL is sent with only creation date, name, hash and the
	 * user's id. Any other report also carries its id and a "bills" array, which is empty when it
	 * has no bill ids. Only the user's id is used.
	 */
	public static JSONObject newReportForRequest(Report newReport, User user) {

		JSONObject result = new JSONObject();

		try {
			if (newReport.getSyncStatus() != Report.SyncStatus.LOCAL) {
				result.put("id", newReport.getId());

				JSONArray arrBillsId = new JSONArray();
				List<Long> billsId = newReport.getBillIds();
				if (billsId != null) {
					if (!billsId.isEmpty()) {
						for (int i = 0; i < billsId.size(); i++) {
							long id = billsId.get(i);
							arrBillsId.put(id);
						}
					}
				}
				result.put("bills", arrBillsId);
			}
			result.put("creation_date", DATE_FORMAT.format(newReport.getCreationDate()));
			result.put("name", newReport.getName());
			result.put("hash", newReport.getHash());
			result.put("user", user.getId());
		} catch (JSONException e) {
			L.v("" + e);
		}

		return result;
	}

	/**
	 * Reads a route response: it sums the leg distances of the first route entry that is an object
	 * with a "legs" array, then takes that route's bounds corners and overview polyline. For
	 * example, legs of 1200 and 3400 add 4600 to the distance. Unparseable text or a missing
	 * "routes" array returns the response untouched.
	 */
	public static GetDistanceResponse newGetDistanceResponse(final String response) {

		// Always return a newGetDistanceResponse response
		final GetDistanceResponse distanceResponse = new GetDistanceResponse();

		JSONObject responseObj = null;
		try {
			responseObj = new JSONObject(response);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		if (responseObj == null) return distanceResponse;

		final JSONArray routesArray = responseObj.optJSONArray("routes");
		if (routesArray == null) return distanceResponse;

		for (int i = 0; i < routesArray.length(); i++) {

			final JSONObject jsonDirection = routesArray.optJSONObject(i);
			if (jsonDirection == null) continue;

			final JSONArray legsArray = jsonDirection.optJSONArray("legs");
			if (legsArray == null) continue;

			for (int j = 0; j < legsArray.length(); j++) {

				final JSONObject legObj = legsArray.optJSONObject(j);
				if (legObj == null) continue;

				final JSONObject distanceObj = legObj.optJSONObject("distance");
				if (distanceObj == null) continue;

				// A leg whose distance object has no "value" gives NaN, and adding NaN makes the
				// summed distance NaN.
				final double value = distanceObj.optDouble("value");
				distanceResponse.distance += value;
			}

			final JSONObject jsonBounds = jsonDirection.optJSONObject("bounds");
			if (jsonBounds != null) {

				final JSONObject jsonNortheast = jsonBounds.optJSONObject("northeast");
				if (jsonNortheast != null) {
					final double lat = jsonNortheast.optDouble("lat");
					final double lng = jsonNortheast.optDouble("lng");
					final LatLng northeast = new LatLng(lat, lng);
					distanceResponse.northeast = northeast;
				}

				final JSONObject jsonSouthwest = jsonBounds.optJSONObject("southwest");
				if (jsonSouthwest != null) {
					final double lat = jsonSouthwest.optDouble("lat");
					final double lng = jsonSouthwest.optDouble("lng");
					final LatLng southwest = new LatLng(lat, lng);
					distanceResponse.southwest = southwest;
				}
			}

			final JSONObject polylineJSON = jsonDirection.optJSONObject("overview_polyline");
			if (polylineJSON != null) {
				final String points = polylineJSON.optString("points", "");
				distanceResponse.polyline = points;
			}

			// Only the first usable route is read. Routes skipped by continue above let a later
			// route be used, but once a route with legs has been handled, the loop ends here.
			break;
		}

		return distanceResponse;
	}

	/**
	 * Flattens every field into one "key:value, " string stored at log.message. The timestamp is
	 * formatted with DATE_FORMAT, and null strings are appended as the text "null" by
	 * StringBuilder.
	 */
	public static JSONObject createErrorLog(long date, long userID, long objectID, String objectType, String error,
											String systemVersion, String model, String brand, String appVersion, String log) {

		JSONObject rootJson = new JSONObject();
		JSONObject messageJson = new JSONObject();
		StringBuilder message = new StringBuilder();

		message.append("date:").append(DATE_FORMAT.format(new Date(date))).append(", ");
		message.append("userID:").append(userID).append(", ");
		message.append("objectID:").append(objectID).append(", ");
		message.append("objectType:").append(objectType).append(", ");
		message.append("error:").append(error).append(", ");
		message.append("systemVersion:").append(systemVersion).append(", ");
		message.append("model:").append(model).append(", ");
		message.append("brand:").append(brand).append(", ");
		message.append("appVersion:").append(appVersion).append(", ");
		message.append("log:").append(log);

		try {
			messageJson.put("message", message.toString());
			rootJson.put("log", messageJson);
		} catch (JSONException e) {
			L.d(e.toString());
		}

		return rootJson;
	}

	/**
	 * The signature flag is always true. org.json removes a key when put receives a null value, so
	 * a null to, cc or message is left out of "form" rather than written as null.
	 */
	public static JSONObject newSubmitBody(String to, String cc, String message) {

		JSONObject result = new JSONObject();
		JSONObject jsonForm = new JSONObject();

		try {
			jsonForm.put("to", to);
			jsonForm.put("cc", cc);
			jsonForm.put("message", message);
			jsonForm.put("signature", true);
			result.put("form", jsonForm);
		} catch (JSONException e) {
			L.d("" + e);
		}

		return result;
	}

	/**
	 * Returns 0 for a null string and for any text DATE_FORMAT cannot parse. The "" that optString
	 * gives for a missing key counts as unparseable, so a missing date becomes 0 milliseconds.
	 */
	private static long parseDate(String dateToParse) {

		long result = 0;
		if (dateToParse != null) {
			try {
				final Date parsedDate = DATE_FORMAT.parse(dateToParse);
				if (parsedDate != null) {
					result = parsedDate.getTime();
				}
			} catch (ParseException e) {
				L.d(e.toString());
			}
		}

		return result;
	}

	/**
	 * Copies the list into a JSON array in order; the list must be non-null, since it is iterated
	 * directly.
	 */
	private static JSONArray createIntegersJA(@NotNull List<Integer> list) {
		JSONArray result = new JSONArray();
		for (Integer item : list) {
			result.put(item);
		}
		return result;
	}

	/**
	 * getInt turns numeric strings into ints, so "3" reads as 3, and throws for anything else. The
	 * try wraps the whole loop, so reading stops at the first bad entry: [1,"x",3] gives [1]. A
	 * null array gives an empty list.
	 */
	private static List<Integer> createIntegersFromJA(@Nullable JSONArray ja) {

		List<Integer> result = new ArrayList<>();

		if (ja != null) {
			try {
				for (int i = 0; i < ja.length(); i++) {
					result.add(ja.getInt(i));
				}
			} catch (JSONException e) {
				L.d("" + e.toString());
			}
		}

		return result;
	}
}
