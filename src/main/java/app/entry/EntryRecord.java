package app.entry;

/**
 * An open MEL connection as the script's connection table keeps it (MelFunctions): the address
 * it was opened to, the most bytes one read takes, and whether it may be written.
 */
public class EntryRecord {

  public final String dataIdentifier;
  public final int size;
  public final boolean readOnly;

  public EntryRecord(String dataIdentifier, int size, boolean readOnly) {
    this.dataIdentifier = dataIdentifier;
    this.size = size;
    this.readOnly = readOnly;
  }
}
