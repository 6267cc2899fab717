/*
 * Declares an empty public model class with no fields or methods.
 */
package com.cyrilia.microaggr.model;

public class Journey {

}
