package eu.gartario.esub.iuclid.io;

/**
 * How to handle existing records
 */
public enum ImportActionTypes {
  /**
   * Create a new record or replace it
   */
  CREATE_REPLACE,
  /**
   * Merge values
   */
  MERGE,
}
