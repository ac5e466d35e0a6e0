/*
 * Enumerates the two language constants, EN and NL.
 */
package nl.calteria.Declaree.model.data;

public enum Language {
    EN, NL;
}
