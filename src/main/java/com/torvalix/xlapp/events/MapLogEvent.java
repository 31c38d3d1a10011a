/*
 * Empty event type with no fields or methods, carrying no data.
 */
package com.torvalix.xlapp.events;

public class MapLogEvent
{
}
