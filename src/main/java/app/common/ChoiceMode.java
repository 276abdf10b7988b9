package app.common;

/**
 * How the device lists pick channels: one channel at a time, or several with check boxes.
 */
public enum ChoiceMode {
    SINGLE, MULTIPLE
}
