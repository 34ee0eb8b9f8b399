/*
 * Marks a conflict choice cancelled; onSnapshotOpened then resolves the conflict automatically.
 */
package app.zenvadex;

public class ConflictCancelledException extends Exception {}
