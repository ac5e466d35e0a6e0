/*
 * Integer codes for bill states; the values skip 2.
 */
package nl.calteria.Declaree.model.data.bill;

public interface Status {
  int NOT_SYNCED = 0;
  int FILLED = 1;
  int APPROVED = 3;
  int NOT_APPROVED = 4;
  int PROCESSED = 5;
  int DRAFT = 6;
}
