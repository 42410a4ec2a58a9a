/*
 * Declares an empty class that has no fields, methods or behavior.
 */
package net.dalrilin.notification.utils;

public class LocationSender {
}
