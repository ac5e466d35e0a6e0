/*
 * Combines the per-table DAOs: one check for unsynced reports or bills, which skips the bill query
 * once reports already answer true, and one wipe of the bill, path, location and report tables
 * through a single executeQuery callback.
 */
package nl.calteria.Declaree.db.dao;

import nl.calteria.Declaree.db.Database;
import nl.calteria.Declaree.db.Query;

public class DeclareeDao {

    private DeclareeDao() {
    }

    public static boolean hasAsyncData() {
        return ReportDAO.hasAsyncData() || BillDAO.hasAsyncData();
    }

    public static void cleanAll() {
        Database.getInstance().executeQuery(new Query() {
            @Override
            public void run(Database db) {
                BillDAO.deleteAll(db);
                PathDAO.deleteAll(db);
                LocationDAO.deleteAll(db);
                ReportDAO.deleteAll(db);
            }
        });
    }
}
