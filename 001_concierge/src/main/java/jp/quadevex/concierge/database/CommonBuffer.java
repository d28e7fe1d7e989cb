package jp.quadevex.concierge.database;

import java.util.ArrayList;
import java.util.Collection;

/**
 * FIFO buffer shared between threads. Every access locks on the list itself, so a caller can take
 * the same lock to group several calls.
 */
public class CommonBuffer {

	private static final int waitinterval = 10; // msec
	
	ArrayList<Object> objects = new ArrayList<Object>();
	
	public CommonBuffer(){
	}
	
	/**
	 * オブジェクトのセット
	 * 
	 * @param obj
	 * @return boolean
	 */
	public boolean setObject(Object obj){
		synchronized (objects) {
			return objects.add(obj);
		}
	}

	/**
	 * オブジェクト列のセット
	 * 
	 * @param objs
	 * @return boolean
	 */
	public boolean setObjects(Collection<Object> objs){
		synchronized (objects) {
			return objects.addAll(objs);
		}
	}
	
	/**
	 * オブジェクトの取得
	 * 
	 * @return
	 */
	public Object getObject(){
		Object obj = null;
		try{
		// Every read first waits waitinterval ms. If interrupted it keeps the interrupt flag and
		// still reads.
		Thread.sleep(waitinterval);
		}
		catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
		synchronized (objects) {
			if(objects.size() > 0){
				// Takes the oldest object first.
				obj = objects.remove(0);
			}
		}
		return obj;
	}
	
	public ArrayList<Object> getAllOjects(){
		ArrayList<Object> objs = new ArrayList<Object>();
		try{
			Thread.sleep(waitinterval);
			}
			catch(InterruptedException e){
				Thread.currentThread().interrupt();
			}
		// Copying and clearing under one lock means an object added by another thread is neither
		// lost nor returned twice.
		synchronized (objects) {
			for(int i = 0; i < objects.size(); i++){
				objs.add(objects.get(i));
			}
			objects.clear();
		}
		return objs;
	}
	
	/**
	 * 保有しているオブジェクト数の取得
	 * 
	 * @return
	 */
	public int getCount(){
		synchronized (objects) {
			return objects.size();
		}
	}
	
	
	public void clear(){
		synchronized (objects) {
			objects.clear();
		}
	}
	
}
