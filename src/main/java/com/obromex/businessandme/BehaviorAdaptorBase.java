/*
 * Declares an empty public class with no fields or methods.
 */
package com.obromex.businessandme;

public class BehaviorAdaptorBase {
	
}
