package app.pnd.fourg.listeners;

/**
 * Marks the screen that hosts the usage list and its scan prompt.
 */
public interface ScanPromptListener {
}
