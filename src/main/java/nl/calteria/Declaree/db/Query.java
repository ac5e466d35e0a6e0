/*
 * Work passed to Database's execute methods, which run it and then close the instance.
 */
package nl.calteria.Declaree.db;

public interface Query {

    void run(Database database);

}
