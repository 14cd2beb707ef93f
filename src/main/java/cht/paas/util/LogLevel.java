/*
 * Severity order from ALL to OFF; CloudLogger compares by declaration order.
 */
package cht.paas.util;

public enum LogLevel {
    ALL, TRACE, DEBUG, INFO, WARN, ERROR, FATAL, OFF
}
