/*
 * Saves or deletes a business, one business detail, or a list of details on a background thread,
 * then calls the callback with two nulls. The constructor used decides which target field is set,
 * and run checks them in the order business, single detail, detail list.
 */
package com.obromex.businessandme;

import java.util.ArrayList;

public class PersistThread extends Thread
{
	Business business;
	ICallback callback;
	BusinessDetails business_details;
	boolean write_photo;
	boolean recursive;
	boolean force_is_new;
	boolean delete;
	ArrayList<BusinessDetails> details_to_delete;
	
	public PersistThread(ArrayList<BusinessDetails> details_to_delete, boolean recursive, boolean force_is_new, boolean delete, ICallback callback)
	{
		this.details_to_delete = details_to_delete;
		this.recursive = recursive;
		this.force_is_new = force_is_new;
		this.delete = delete;
		this.callback = callback;
	}
	
	public PersistThread(Business business, boolean recursive, boolean force_is_new, boolean delete, ICallback callback)
	{	
		this.business = business;
		this.recursive = recursive;
		this.force_is_new = force_is_new;
		this.delete = delete;
		this.callback = callback;
	}
	
	/**
	 * force_is_new is never set here and stays false.
	 */
	public PersistThread(BusinessDetails details, boolean write_photo, boolean recursive, boolean delete, ICallback callback)
	{
		business_details = details;
		this.recursive = recursive;
		this.write_photo = write_photo;
		this.delete = delete;
		this.callback = callback;
	}
		
	public void run()
    {
		if (business != null)
		{
			if (delete)
			{
				// The details are read before the business is deleted and are then removed on a
				// second thread, built with the list constructor and no callback. This thread's
				// callback fires without waiting for that thread.
				ArrayList<BusinessDetails> details = business.get_details();
				business.delete(null, false);
				PersistThread child_thread = new PersistThread(details, true, false, true, null);
				child_thread.start();
			}
			else
				business.persist(recursive, force_is_new);
		}
		else
			if (business_details != null)
			{
				if (delete)
					business_details.delete();
				else
					business_details.persist(recursive, write_photo);
			}
			else
				if (details_to_delete != null)
					BusinessDetails.delete_recursively(details_to_delete);
			
		
		
		if (callback != null)
			callback.async_operation_completed(null, null);
    }
}
