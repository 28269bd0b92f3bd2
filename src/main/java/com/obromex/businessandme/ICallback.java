/*
 * Single-method callback for asynchronous operations, receiving a result object and a caller-state
 * object.
 */
package com.obromex.businessandme;

public interface ICallback {
	public void async_operation_completed(Object result, Object userstate);
}
