/*
 * Kinds of difference: both sides set but different, or one side empty.
 */
package eu.gartario.esub.iuclid.io.compare;

public enum DocumentCompareResultType {
	UNEQUAL,
	EMPTY_FIRST,
	EMPTY_SECOND;
}
