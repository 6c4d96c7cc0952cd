/*
 * Keeps a registry of observers grouped in lists by tag, where a null tag maps to a private
 * default tag object. Notifying calls update() on one tag's list or on every list. All changes and
 * notifications run under the instance lock, so update() callbacks execute while that lock is
 * held, and register or unregister calls from other threads wait until they return.
 */
package com.bokecc.sdk.mobile.push.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Observable {
	private final Map<Object, CopyOnWriteArrayList<Observer>> observersByTag = new ConcurrentHashMap<Object, CopyOnWriteArrayList<Observer>>();
	/**
	 * Stands in for the null tag, since ConcurrentHashMap rejects null keys.
	 */
	private final Object defaultTag = new Object();

	public void register(Observer observer) {
		register(null, observer);
	}

	public void register(Object tag, Observer observer) {
		if (observer == null) {
			throw new NullPointerException("observer == null");
		}
		synchronized (this) {
			tag = tag == null ? defaultTag : tag;
			CopyOnWriteArrayList<Observer> mObservers = observersByTag.get(tag);
			if (mObservers == null) {
				mObservers = new CopyOnWriteArrayList<Observer>();
			}
			// Duplicates are ignored per tag. The same observer may still be registered under
			// several tags, and notifyObservers() then calls it once per tag.
			if (mObservers.contains(observer)) {
				return;
			}
			mObservers.add(observer);
			observersByTag.put(tag, mObservers);
		}
	}
	
	/**
	 * Drops every observer under the tag at once; a null tag clears the default group.
	 */
	public void unregister(Object tag) {
		synchronized (this) {
			tag = tag == null ? defaultTag : tag;
			if (observersByTag.containsKey(tag)) {
				observersByTag.remove(tag);
			}
		}
	}

	/**
	 * Removes only this observer; a list emptied this way stays in the map under its tag.
	 */
	public void unregister(Object tag, Observer observer) {
		if (observer == null) {
			return;
		}
		synchronized (this) {
			tag = tag == null ? defaultTag : tag;
			if (observersByTag.containsKey(tag)) {
				CopyOnWriteArrayList<Observer> mObservers = observersByTag.get(tag);
				if (mObservers.contains(observer)) {
					mObservers.remove(observer);
				}
			}
		}
	}

	public void unregisterAll() {
		synchronized (this) {
			if (observersByTag.size() > 0) {
				observersByTag.clear();
			}
		}
	}

	public void notifyObservers(Object tag) {
		synchronized (this) {
			tag = tag == null ? defaultTag : tag;
			CopyOnWriteArrayList<Observer> mObservers = observersByTag.get(tag);
			// Tags that were never registered, or whose lists were emptied, notify nothing.
			if (mObservers != null && mObservers.size() > 0) {
				for (Observer observer : mObservers) {
					observer.update();
				}
			}
		}
	}

	public void notifyObservers() {
		synchronized (this) {
			// The lists are copy-on-write, so an observer that removes itself from its list inside
			// update() does not disturb the iteration in progress.
			for (Map.Entry<Object, CopyOnWriteArrayList<Observer>> entry : observersByTag.entrySet()) {
				CopyOnWriteArrayList<Observer> mObservers = observersByTag.get(entry.getKey());
				for (Observer observer : mObservers) {
					observer.update();
				}
			}
		}
	}
}
