/*
 * Declares an empty final class with no fields or methods.
 */
package io.dcloud.uniplugin;

public final class BleModule$$ExternalSyntheticBackport0 {
}
