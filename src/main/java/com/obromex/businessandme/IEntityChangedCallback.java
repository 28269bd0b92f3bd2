/*
 * Single-method listener that receives an updated entity as a plain Object.
 */
package com.obromex.businessandme;

public interface IEntityChangedCallback {
	public void entity_updated(Object entity);
}
