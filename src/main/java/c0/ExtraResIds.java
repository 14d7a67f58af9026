/*
 * Holds one fixed integer id as a public compile-time constant.
 */
package c0;

public final class ExtraResIds {
	public final static int id = 2131296741;
}
