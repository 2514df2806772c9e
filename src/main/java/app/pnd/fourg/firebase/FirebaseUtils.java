/*
 * Declares an empty utility class with no fields or methods.
 */
package app.pnd.fourg.firebase;

public class FirebaseUtils {
}
