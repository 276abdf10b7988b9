package app.client.core.common;

/**
 * Smart light modes in the order of the device's reply byte (0 to 3).
 */
public enum LightMode {
    SMARTLIGHT_OFF, SMARTLIGHT_MANUAL, SMARTLIGHT_AUTO, SMARTLIGHT_NUM
}
