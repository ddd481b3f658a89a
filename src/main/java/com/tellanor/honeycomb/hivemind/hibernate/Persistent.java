package com.tellanor.honeycomb.hivemind.hibernate;

/**
 * Marker interface for all Entity Beans of the specific appliation.
 *
 */
public interface Persistent {

}
