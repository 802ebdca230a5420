/*
 * Declares an empty public class with no fields or methods.
 */
package com.valleto.director;

public class Director {

}
