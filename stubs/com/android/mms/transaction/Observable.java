// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: keeps the observers of a Transaction and tells them it finished.
package com.android.mms.transaction;

import java.util.ArrayList;

public abstract class Observable {

    private final ArrayList<Observer> mObservers = new ArrayList<Observer>();

    public abstract TransactionState getState();

    public void attach(Observer observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void detach(Observer observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * Calls a copy of the observer list, so an observer may detach itself from update().
     */
    public void notifyObservers() {
        ArrayList<Observer> observers;
        synchronized (mObservers) {
            observers = new ArrayList<Observer>(mObservers);
        }
        for (Observer observer : observers) {
            observer.update(this);
        }
    }
}
