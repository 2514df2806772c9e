/*
 * Empty holder class in the fourg package that declares no members.
 */
package app.pnd.fourg;

public class BR {
}
