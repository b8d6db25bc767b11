/*
 * Base for the records that handlers persist: the data, the last sync time and the first-run flag.
 * Java serialization is routed through the subclass wObject and rObject, so each subclass sets its
 * own field order.
 */
package prireto.google.nexus4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public abstract class UserInfoHolder<D> implements Serializable { 

	private static final long serialVersionUID = 1L;
	public D userData = null;
	protected double timeStampLastSynced = 0;
	protected boolean fetchedOlderValue = false;


	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		try {
			wObject(out);
		}catch(Exception e)
		{

		}
	}

	/**
	 * initData runs first, so any field rObject fails to read keeps its default; exceptions from
	 * either call are swallowed.
	 */
	private void readObject(java.io.ObjectInputStream in) throws IOException,
	ClassNotFoundException {
		try {
			initData();
			rObject(in);
		}catch(Exception e)
		{

		}
	}

	abstract public void initData();	

	abstract public HashMap<String, Object> getInfoMap();

	protected abstract void wObject(ObjectOutputStream out) throws IOException;

	protected abstract void rObject(ObjectInputStream in) throws IOException,
	ClassNotFoundException;

}
